/*
 * A TreeView with a hidden root whose children are the settings pages. Callers add pages with
 * addItem, listen for selection changes to swap in the selected page's view, and pick the start
 * page with selectFirst or by presenter class name.
 */
package norvivex.dc.window.settings;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import norvivex.settings.SettingsPresenter;

/**
 * Tree of settings pages. The root is hidden, so every added page is a top-level entry, in the
 * order it was added.
 */
public class SettingsTreeView extends TreeView<SettingsTreeCell> {

    /**
     * The root never holds a value of its own; only its children carry SettingsTreeCell values.
     */
    private final TreeItem<SettingsTreeCell> root = new TreeItem<>();

    public SettingsTreeView() {
        setRoot(root);
        setShowRoot(false);
    }

    public void addOnSelectChangeListener(ChangeListener<TreeItem<SettingsTreeCell>> listener) {
        // The listener receives the old and new TreeItem; the new one's value gives the page view
        // to show.
        getSelectionModel().selectedItemProperty().addListener(listener);
    }

    public void addItem(String title, Node view, SettingsPresenter presenter) {
        root.getChildren().add(new TreeItem<>(new SettingsTreeCell(title, view, presenter)));
    }

    public void selectFirst() {
        // Because the root is hidden, the first row is the first page that was added.
        getSelectionModel().selectFirst();
    }

    /**
     * Selects the page whose presenter has the given class name. An unknown name leaves the
     * selection as it is.
     */
    public void select(String presenterClassName) {
        // Only the root's direct children are searched, and the first match wins.
        for (TreeItem<SettingsTreeCell> item : root.getChildren()) {
            // getName is the fully qualified class name, so the argument must be the presenter's
            // qualified name, not its simple name.
            if (item.getValue().getSettingsPresenter().getClass().getName().equals(presenterClassName)) {
                getSelectionModel().select(item);
                return;
            }
        }
    }
}
