// Stand-in for the dispatcher server (stubs/): not part of the console. The server's file store: POST
// /api/files stores the body as a new file and answers {"id": ...}; GET /api/files/{id} gives it back, DELETE removes it.
package norvivex.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The files the consoles stored, in memory by id (chat attachments and other uploads).
 */
final class FileStore {
    static final String PATH = "/api/files";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    /** Stores the content; returns its new id. */
    String put(byte[] content) {
        String id = "f" + lastId.incrementAndGet();
        files.put(id, content);
        return id;
    }

    /** Removes the file at {@code /api/files/{id}}; false when there is none. */
    boolean remove(String path) {
        return path.startsWith(PATH + "/") && files.remove(path.substring(PATH.length() + 1)) != null;
    }

    /** The file at {@code /api/files/{id}}, or null. */
    byte[] get(String path) {
        return path.startsWith(PATH + "/") ? files.get(path.substring(PATH.length() + 1)) : null;
    }
}
