/*
 * Holds a server record's channel id and name, which the class only exposes through getters.
 */
package norvivex.plugins.server_record.record;

/**
 * The channel of a server record.
 */
public class ServerRecordChannel {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
