/*
 * Bundles a settings page's title, its view and its presenter into one value that a TreeItem
 * holds.
 */
package norvivex.dc.window.settings;

import javafx.scene.Node;

import norvivex.settings.SettingsPresenter;

/**
 * Value of one entry in the settings tree: the page title shown in the tree, the page view shown
 * in the centre when the entry is selected, and the presenter behind it.
 */
public class SettingsTreeCell {

    /**
     * The title is returned by toString, which is the text the tree shows for this entry.
     */
    private final String title;
    /**
     * This node is returned as it is, so the tree entry and the presenter's getView share the same
     * node.
     */
    private final Node settingsView;
    private final SettingsPresenter settingsPresenter;

    public SettingsTreeCell(String title, Node settingsView, SettingsPresenter settingsPresenter) {
        this.title = title;
        this.settingsView = settingsView;
        this.settingsPresenter = settingsPresenter;
    }

    public Node getSettingsView() {
        return settingsView;
    }

    public SettingsPresenter getSettingsPresenter() {
        return settingsPresenter;
    }

    /**
     * The tree's default cell shows this text.
     */
    @Override
    public String toString() {
        return title;
    }
}
