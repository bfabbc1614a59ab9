/*
 * Mutable chat party whose identity is the pair of id and type; name and member count are display
 * data, and a counter property lets observable lists refresh it.
 */
package norvivex.plugins.chat2.contact;

import java.util.Objects;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * A chat party: a user or a channel, identified by its id.
 */
public class Contact {

    private int id;
    private String name;
    /**
     * Defaults to USER until setType says otherwise.
     */
    private ContactType type = ContactType.USER;
    private int membersCount;
    private final IntegerProperty shown = new SimpleIntegerProperty();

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

    /** Tells the lists showing this contact to show it anew (its name or members changed). */
    public void visibilityUpdate() {
        // Only the change matters, not the value: each call bumps the counter so the property
        // fires.
        shown.set(shown.get() + 1);
    }

    /** Changes whenever {@link #visibilityUpdate()} is called; lists observe it. */
    public IntegerProperty shownProperty() {
        return shown;
    }

    @Override
    public boolean equals(Object other) {
        // Name and member count are ignored, so user 5 and channel 5 are different contacts while
        // two user-5 objects are equal.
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
