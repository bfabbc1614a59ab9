package norvivex.plugins.chat2.message;

import java.util.Date;

import norvivex.plugins.chat2.contact.Contact;
import norvivex.plugins.lwp.event.EmergencyEventType;

/**
 * One chat message. Emergency and event messages also carry the type of the emergency event they
 * report.
 */
public class Message {

    private final Contact sender;
    private final String text;
    private final Date date;
    private final PriorityLevel priorityLevel;
    private EmergencyEventType emergencyEventType;

    public Message(Contact sender, String text, Date date, PriorityLevel priorityLevel) {
        this.sender = sender;
        this.text = text;
        this.date = date;
        this.priorityLevel = priorityLevel;
    }

    public Contact getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public PriorityLevel getPriorityLevel() {
        return priorityLevel;
    }

    public EmergencyEventType getEmergencyEventType() {
        return emergencyEventType;
    }

    public void setEmergencyEventType(EmergencyEventType emergencyEventType) {
        this.emergencyEventType = emergencyEventType;
    }
}
