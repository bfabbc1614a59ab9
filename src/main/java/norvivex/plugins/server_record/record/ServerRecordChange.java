/*
 * Holds one change of a server record as a user id and its begin text, read through getters.
 */
package norvivex.plugins.server_record.record;

/**
 * A change within a server record: a user starting to talk or listen at a time.
 */
public class ServerRecordChange {
    private int userId;
    private String begin;

    public int getUserId() {
        return userId;
    }

    public String getBegin() {
        return begin;
    }
}
