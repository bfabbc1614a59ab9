/*
 * The two ways a call can begin: from the other user or from this dispatcher.
 */
package norvivex.plugins.idividualcall;

public enum IndividualCallDirection {
    Incomming,
    Outgoing
}
