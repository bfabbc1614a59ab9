package norvivex.plugins.chat2.contact;

/**
 * A chat party: a user or a channel, identified by its id.
 */
public class Contact {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
