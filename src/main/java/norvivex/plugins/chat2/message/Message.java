/*
 * Chat message model in which sender, text, date and priority are fixed at construction, while id,
 * receiver, kind, attachment, new flag and emergency type are filled in afterwards. The
 * acknowledge state and the delete selection are JavaFX properties, so views can bind to them.
 */
package norvivex.plugins.chat2.message;

import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import de.vontis.vontis.NorvivexProto;

import norvivex.plugins.chat2.contact.Contact;
import norvivex.plugins.lwp.event.EmergencyEventType;

/**
 * One chat message. Emergency and event messages also carry the type of the emergency event they
 * report.
 */
public class Message {

    /**
     * Zero until setId is called; for received messages it holds the message id from the link.
     */
    private int id;
    private Contact receiver;
    /**
     * Defaults to Text; received messages get the event type from the link.
     */
    private NorvivexProto.TAMessage.Type type = NorvivexProto.TAMessage.Type.Text;
    /**
     * The file name and fileId stay null for plain text messages.
     */
    private String fileName;
    private String fileId;
    /**
     * After the read info listeners have run, false counts as read when READ acknowledgements are
     * decided.
     */
    private boolean isNew;
    /**
     * Null until a state is set; an unknown state id from the link also leaves it null.
     */
    private final ObjectProperty<AcknowledgeState> acknowledgeState = new SimpleObjectProperty<>();
    /**
     * Starts false; views can bind the delete selection to it.
     */
    private final BooleanProperty selectToDelete = new SimpleBooleanProperty(false);
    private final Contact sender;
    private final String text;
    private final Date date;
    private final PriorityLevel priorityLevel;
    /**
     * Null for messages that carry no emergency event.
     */
    private EmergencyEventType emergencyEventType;

    public Message(Contact sender, String text, Date date, PriorityLevel priorityLevel) {
        this.sender = sender;
        this.text = text;
        this.date = date;
        this.priorityLevel = priorityLevel;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Contact getReceiver() {
        return receiver;
    }

    public void setReceiver(Contact receiver) {
        this.receiver = receiver;
    }

    public NorvivexProto.TAMessage.Type getType() {
        return type;
    }

    public void setType(NorvivexProto.TAMessage.Type type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The id of the attachment in the server's file store. */
    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public AcknowledgeState getAcknowledgeState() {
        return acknowledgeState.get();
    }

    public ObjectProperty<AcknowledgeState> acknowledgeStateProperty() {
        return acknowledgeState;
    }

    public BooleanProperty getSelectToDeleteProperty() {
        return selectToDelete;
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
