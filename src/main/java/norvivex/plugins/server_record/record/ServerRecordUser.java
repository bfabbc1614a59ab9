/*
 * Holds a participant's id, name and alias, set once in the constructor; the class has no setters,
 * so a user stays as built.
 */
package norvivex.plugins.server_record.record;

/**
 * A user taking part in a server record.
 */
public class ServerRecordUser {
    private int id;
    private String name;
    private String nameAlias;

    public ServerRecordUser(int id, String name, String nameAlias) {
        this.id = id;
        this.name = name;
        this.nameAlias = nameAlias;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameAlias() {
        return nameAlias;
    }
}
