/*
 * Carries no data; each constant alone names the kind of change.
 */
package norvivex.plugins.contact_book;

/**
 * A change to a contact book: put the contact in, or take it out.
 */
public enum ContactBookAction {
    ADD,
    REMOVE
}
