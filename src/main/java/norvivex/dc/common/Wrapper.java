/*
 * A mutable holder for one value that one thread sets and another reads.
 */
package norvivex.dc.common;

/**
 * Holds a value that is filled in later, for example by code that runs on another thread after
 * the holder was handed back to the caller.
 */
public class Wrapper<T> {

    /**
     * volatile makes a value set on one thread visible to get on any other thread; until set is
     * called, get returns null.
     */
    private volatile T value;

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
