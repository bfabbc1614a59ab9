/*
 * Tracks the current user's floor request and grant as two volatile flags, plus a bitmask of which
 * flags the last update changed. A caller sets the flags through update or setGranted, then calls
 * notifyChanged so that listeners can ask isChanged which flags moved. Listeners sit in a
 * copy-on-write list, so adding or removing one while a notification is running does not disturb
 * the loop.
 */
package norvivex.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The floor (push-to-talk) state of the current user: requested, then granted by the server.
 * {@link #isChanged(int)} tells which of the two changed in the last update (0 granted,
 * 1 requested).
 */
public class Ptt {
    public static final int FIELD_GRANTED = 0;
    public static final int FIELD_REQUESTED = 1;

    public interface OnPttChangeListener {
        void onPttChange(Ptt ptt);
    }

    /**
     * Volatile, so a flag written on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile boolean granted;
    private volatile boolean requested;
    private volatile int changedFields;
    private final List<OnPttChangeListener> listeners = new CopyOnWriteArrayList<>();

    public boolean isGranted() {
        return granted;
    }

    public boolean isRequested() {
        return requested;
    }

    /** Sets the granted flag alone (the caller then has the host apply it). */
    public void setGranted(boolean granted) {
        // The mask is overwritten, not OR-ed, so a requested bit left by an earlier update is
        // dropped; for example, granted going from false to true gives mask 1.
        changedFields = this.granted != granted ? 1 << FIELD_GRANTED : 0;
        this.granted = granted;
    }

    /** Sets both flags and records which changed. */
    public void update(boolean granted, boolean requested) {
        int changed = 0;
        if (this.granted != granted) {
            changed |= 1 << FIELD_GRANTED;
        }
        if (this.requested != requested) {
            changed |= 1 << FIELD_REQUESTED;
        }
        this.granted = granted;
        this.requested = requested;
        // Example: granted stays true and requested goes from false to true, which gives mask 2,
        // so isChanged(FIELD_REQUESTED) is true and isChanged(FIELD_GRANTED) is false.
        changedFields = changed;
    }

    public boolean isChanged(int field) {
        return (changedFields & (1 << field)) != 0;
    }

    public void addOnPttChangeListener(OnPttChangeListener listener) {
        // The contains check keeps one registration per listener, so notifyChanged calls each
        // listener once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnPttChangeListener(OnPttChangeListener listener) {
        listeners.remove(listener);
    }

    public void notifyChanged() {
        // Runs on the caller's thread over a snapshot of the listener list.
        for (OnPttChangeListener listener : listeners) {
            listener.onPttChange(this);
        }
    }
}
