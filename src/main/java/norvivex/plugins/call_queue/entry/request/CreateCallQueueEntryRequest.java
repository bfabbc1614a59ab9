/*
 * Posts a new entry to the queue root path, with no id segment; the entry is the JSON body and
 * CallQueueEntryRequest parses the reply.
 */
package norvivex.plugins.call_queue.entry.request;

import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.service.request.Method;

/**
 * POST {host}:{port}/api/calls/request_queue: a new call request (201).
 */
public class CreateCallQueueEntryRequest extends CallQueueEntryRequest {
    public CreateCallQueueEntryRequest(String host, int port, String token, CallQueueEntry callQueueEntry) {
        super(Method.POST, String.format(PATH, host, port), token, callQueueEntry);
    }
}
