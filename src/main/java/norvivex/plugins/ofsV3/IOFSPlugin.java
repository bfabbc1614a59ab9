/*
 * Contract for a view that attaches its listeners while shown: OfsV3Plugin calls registerObservers
 * on enable and unregisterObservers on disable.
 */
package norvivex.plugins.ofsV3;

/**
 * A view of the issue tracker that follows the console's users and connection while it is shown.
 */
public interface IOFSPlugin {
    void registerObservers();

    void unregisterObservers();
}
