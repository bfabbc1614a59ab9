package norvivex.plugins.chat2.contact;

import java.util.Objects;

/**
 * A chat party: a user or a channel, identified by its id.
 */
public class Contact {

    private int id;
    private String name;
    private ContactType type = ContactType.USER;
    private int membersCount;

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

    public ContactType getType() {
        return type;
    }

    public void setType(ContactType type) {
        this.type = type;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Contact contact && contact.id == id && contact.type == type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public String toString() {
        return name;
    }
}
