/*
 * A data holder for one map overlay. id and name have only getters here, while fileId and filepath
 * can also be set.
 */
package norvivex.plugins_common.local_map.model;

/**
 * A detailed (raster) map laid over the map: its server id, name, the id of its image in the
 * server's file store and the corners it covers. The local file it was added from is not sent.
 */
public class DetailedMap {

    /**
     * Boxed, so the id can be null.
     */
    private Long id;
    private String name;
    private String fileId;
    private double north;
    private double south;
    private double east;
    private double west;
    /**
     * Transient, so Java serialization leaves it out and a deserialized object has a null path.
     */
    private transient String filepath;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
}
