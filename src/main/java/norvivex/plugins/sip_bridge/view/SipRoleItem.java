/*
 * Wraps a VCard as an editable row backed by JavaFX properties that views can bind to.
 * Construction copies the formatted name and the first telephone number into the properties. Edits
 * stay in the properties until fieldsToVCard writes them back into the same VCard, so callers must
 * invoke it before reading getVcard for saved data. Role state and selection exist only as
 * properties and are never copied into the VCard.
 */
package norvivex.plugins.sip_bridge.view;

import java.io.Serializable;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import norvivex.plugins.sip_bridge.model.VCard;

/**
 * Model class for a SIP role entry.
 * Holds a device's name, number, role state and selection state.
 */
public class SipRoleItem implements Serializable
{
    /**
     * Role states: Off, Passive, Active.
     */
    public enum RoleState implements Serializable
    {
        OFF("Off"),
        PASSIVE("Passive"),
        ACTIVE("Active");

        private final String displayName;

        RoleState(String displayName)
        {
            this.displayName = displayName;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * Returning the display name lets lists and combo boxes that render the enum show "Off",
         * "Passive" or "Active" rather than the constant name.
         */
        @Override
        public String toString()
        {
            return displayName;
        }
    }

    // *************************************
	//   Members (private & protected)
	// *************************************

    private VCard           vCard   = null;
    private final StringProperty  name    = new SimpleStringProperty();     //!< Device name (FN)
    private final StringProperty  number  = new SimpleStringProperty();     //!< Device number (TEL)
    /**
     * A new item starts with role OFF and is unselected, whichever constructor builds it.
     */
    private final ObjectProperty<RoleState> roleState = new SimpleObjectProperty<>(RoleState.OFF);
    private final BooleanProperty selected   = new SimpleBooleanProperty(false);  //!< Selection state

    // *************************************
	//   Constructors
	// *************************************

    /**
     * Constructor with vCard.
     * @param vCard The vCard containing device information
     */
    public SipRoleItem(VCard vCard)
    {
        // The vCard is dereferenced at once, so a null argument throws NullPointerException here.
        this.vCard = vCard;
        this.setName(this.vCard.fn);
        // Only the first telephone entry is shown, and an empty number string stands in when the
        // vCard has no telephone entries.
        this.setNumber(vCard.tels.isEmpty() ? "" : vCard.tels.get(0).value());
    }

    /**
     * Constructor with name and number; creates an empty vCard.
     * @param name Device name
     * @param number Device number
     */
    public SipRoleItem(String name, String number)
    {
        this.setName(name);
        this.setNumber(number);
        // This fresh VCard does not yet contain the given name or number; they reach it only after
        // fieldsToVCard runs.
        this.vCard = new VCard();
    }

    // *************************************
	//   Operations (private & public)
	// *************************************

    /**
     * Get the underlying vCard.
     * @return VCard object
     */
    public VCard getVcard()
    {
        return this.vCard;
    }

    /**
     * Update vCard fields from properties.
     */
    public void fieldsToVCard()
    {
        // With no vCard there is nothing to write to, so the method returns with no change.
        if(this.vCard == null)
        {
            return;
        }

        this.vCard.fn = this.name.getValue();
        // The same name is written to both fn and title.
        this.vCard.title = this.name.getValue();
        // Only index 0 is written, so other numbers survive. With tels [A, B], the list becomes
        // [Tel("", number), B]. With an empty list, one new entry is added.
        if(this.vCard.tels.isEmpty())
        {
            this.vCard.tels.add(new VCard.Tel("", this.number.getValue()));
        }
        else
        {
            this.vCard.tels.set(0, new VCard.Tel("", this.number.getValue()));
        }
    }

    // *************************************
	//   Getters/Setters
	// *************************************

    public String getName()
    {
        return this.name.get();
    }

    public void setName(String name)
    {
        this.name.set(name);
    }

    public StringProperty nameProperty()
    {
        return this.name;
    }

    public String getNumber()
    {
        return this.number.get();
    }

    public void setNumber(String number)
    {
        this.number.set(number);
    }

    public StringProperty numberProperty()
    {
        return this.number;
    }

    public RoleState getRoleState()
    {
        return this.roleState.get();
    }

    public void setRoleState(RoleState state)
    {
        this.roleState.set(state);
    }

    public ObjectProperty<RoleState> roleStateProperty()
    {
        return this.roleState;
    }

    public boolean isSelected()
    {
        return this.selected.get();
    }

    public void setSelected(boolean selected)
    {
        this.selected.set(selected);
    }

    public BooleanProperty selectedProperty()
    {
        return this.selected;
    }
}
