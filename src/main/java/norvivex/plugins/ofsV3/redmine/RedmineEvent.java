/*
 * A JavaFX event for a Redmine outcome. It carries one of four subtypes of ANY and an optional
 * parsed model, which the receiver reads back cast to the type it expects.
 */
package norvivex.plugins.ofsV3.redmine;

import javafx.event.Event;
import javafx.event.EventType;

import norvivex.plugins.ofsV3.redmine.bean.RedmineAbstractModel;

/**
 * The outcome of a Redmine request or of the manager's start: the parsed answer for OK_RESULT.
 */
public class RedmineEvent extends Event {
    /**
     * ANY is the parent of the four types below, so a handler on ANY sees every outcome.
     */
    public static final EventType<RedmineEvent> ANY = new EventType<>(Event.ANY, "REDMINE");
    public static final EventType<RedmineEvent> OK_RESULT = new EventType<>(ANY, "OK_RESULT");
    public static final EventType<RedmineEvent> OK_INIT = new EventType<>(ANY, "OK_INIT");
    public static final EventType<RedmineEvent> SERVICE_ERROR = new EventType<>(ANY, "SERVICE_ERROR");
    public static final EventType<RedmineEvent> FAULT_INIT = new EventType<>(ANY, "FAULT_INIT");

    /**
     * Null when built with the one-argument constructor.
     */
    private final RedmineAbstractModel result;

    public RedmineEvent(EventType<RedmineEvent> eventType) {
        this(eventType, null);
    }

    public RedmineEvent(EventType<RedmineEvent> eventType, RedmineAbstractModel result) {
        super(eventType);
        this.result = result;
    }

    /** The answer as the type the caller expects (bounded, so it is never taken as a varargs array). */
    @SuppressWarnings("unchecked")
    public <T extends RedmineAbstractModel> T getResult() {
        // The cast is unchecked: a caller expecting the wrong subtype gets a ClassCastException
        // where it uses the value, not here.
        return (T) result;
    }

    @Override
    public String toString() {
        // E.g. "RedmineEvent[OK_INIT, null]" for a start event without an answer.
        return String.format("RedmineEvent[%s, %s]", getEventType(), result);
    }
}
