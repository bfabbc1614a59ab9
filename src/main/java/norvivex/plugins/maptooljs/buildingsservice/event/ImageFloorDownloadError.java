/*
 * Immutable event with the same two fields as the other floor image events, file id and floor
 * name; only its type sets it apart, as it holds no error detail such as an exception or a
 * message.
 */
package norvivex.plugins.maptooljs.buildingsservice.event;

/**
 * Posted on the event bus by the floor plans service for a floor image (its file id and floor name).
 */
public class ImageFloorDownloadError {
    private final String fileId;
    private final String name;

    public ImageFloorDownloadError(String fileId, String name) {
        this.fileId = fileId;
        this.name = name;
    }

    public String getFileId() {
        return fileId;
    }

    public String getName() {
        return name;
    }
}
