/*
 * Sends the close command for one queued request; the entry goes as the JSON body and
 * CallQueueEntryRequest handles the reply.
 */
package norvivex.plugins.call_queue.entry.request;

import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.service.request.Method;

/**
 * PUT {host}:{port}/api/calls/request_queue/{id}/close: the server closes the call request.
 */
public class CloseCallQueueEntryRequest extends CallQueueEntryRequest {
    public CloseCallQueueEntryRequest(String host, int port, String token, CallQueueEntry callQueueEntry) {
        // For example, host "h", port 80 and id 7 yield "h:80/api/calls/request_queue/7/close".
        super(Method.PUT, String.format(PATH + "/%d/close", host, port, callQueueEntry.getId()), token, callQueueEntry);
    }
}
