/*
 * Each page supplies its title and view and answers the window's calls in the order given below. A
 * page can therefore reject its inputs before anything is written. It can also report, before
 * saving, whether its change needs a restart.
 */
package norvivex.settings;

import javafx.scene.Node;

/**
 * One page of the Settings window. The window calls onInitialize once after all pages are added,
 * onOpened when the page is shown, onValidate on every page before saving (a non-null message
 * stops the save), then isNeedRestartApplication and onSave; onCancel when the window is
 * cancelled and onClose when it closes.
 */
public interface SettingsPresenter {

    /** The page title in the page tree. */
    String getTitle();

    /** The page content. */
    Node getView();

    void onInitialize();

    void onOpened();

    /** @return an error message, or {@code null} when the page's values can be saved */
    String onValidate();

    /** Writes the page's values to its settings. */
    boolean onSave();

    void onCancel();

    /** Whether a saved change takes effect only after a restart; read before onSave. */
    boolean isNeedRestartApplication();

    /** The window is closing. */
    default void onClose() {
    }
}
