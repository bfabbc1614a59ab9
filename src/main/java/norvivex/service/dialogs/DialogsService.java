/*
 * Shows and closes named dialogs, each laid as an extra layer over a window's root pane without
 * blocking the window. Both operations move themselves onto the JavaFX application thread, so the
 * name-to-layer map is only touched there. A new dialog with an existing name first removes the
 * old one, and the layer goes onto the plugin's open window or else onto the root container.
 */
package norvivex.service.dialogs;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.dc.window.WindowController;
import norvivex.plugins.Plugin;

/**
 * Non-blocking dialogs: a named layer laid over a window's root, holding a message, a content
 * node and buttons. The window keeps running; the dialog stays until closed by name.
 */
public class DialogsService {

    /**
     * Maps each dialog name to the StackPane layer added to a container; there is at most one
     * layer per name.
     */
    private final Map<String, Node> dialogs = new HashMap<>();

    private Parent rootContainer;

    /**
     * The root dialogs are shown over when no plugin window is given.
     */
    public void setRootContainer(Parent rootContainer) {
        this.rootContainer = rootContainer;
    }

    public void showNonBlockingDialog(String name, Plugin plugin, Node content, Consumer<Integer> onResult,
                                      String... buttons) {
        showNonBlockingDialog(name, plugin, null, content, onResult, buttons);
    }

    /**
     * Shows the dialog, replacing an open one of the same name. Over the plugin's own window when
     * it has one open, otherwise over the root container. A button press passes its position
     * (1 for the first button) to onResult; without onResult the press closes the dialog. Empty
     * button texts make no button.
     */
    public void showNonBlockingDialog(String name, Plugin plugin, String message, Node content,
                                      Consumer<Integer> onResult, String... buttons) {
        // Re-posted to the FX thread with the same arguments, so calls from any thread are
        // allowed; the dialog then appears later, not before this method returns.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showNonBlockingDialog(name, plugin, message, content, onResult, buttons));
            return;
        }
        closeMessageDialog(name);

        VBox dialog = new VBox();
        dialog.getStyleClass().add("non-blocking-dialog");
        // Keeps the dialog box at its preferred size instead of stretching it over the whole
        // layer.
        dialog.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        if (message != null) {
            Label text = new Label(message);
            text.setWrapText(true);
            text.getStyleClass().add("non-blocking-dialog-message");
            dialog.getChildren().add(text);
        }
        if (content != null) {
            dialog.getChildren().add(content);
        }
        if (buttons != null) {
            HBox buttonBar = new HBox();
            buttonBar.getStyleClass().add("non-blocking-dialog-buttons");
            buttonBar.setAlignment(Pos.CENTER_RIGHT);
            // The result is the button's position in the array, counting skipped entries: buttons
            // {"", "OK"} make one button that reports 2.
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] == null || buttons[i].isEmpty()) {
                    continue;
                }
                final int result = i + 1;
                Button button = new Button(buttons[i]);
                // With onResult set, a press does not close the dialog; the callback must call
                // closeMessageDialog with the name.
                button.setOnAction(event -> {
                    if (onResult != null) {
                        onResult.accept(result);
                    } else {
                        closeMessageDialog(name);
                    }
                });
                buttonBar.getChildren().add(button);
            }
            // A bar with no buttons is left out, so an empty or all-blank button list shows no
            // bar.
            if (!buttonBar.getChildren().isEmpty()) {
                dialog.getChildren().add(buttonBar);
            }
        }

        StackPane layer = new StackPane(dialog);
        layer.getStyleClass().add("non-blocking-dialog-layer");
        containerFor(plugin).getChildren().add(layer);
        dialogs.put(name, layer);
    }

    public void closeMessageDialog(String name) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> closeMessageDialog(name));
            return;
        }
        Node layer = dialogs.remove(name);
        // An unknown name or a layer that is already detached is ignored.
        if (layer != null && layer.getParent() instanceof Pane parent) {
            parent.getChildren().remove(layer);
        }
    }

    /**
     * The plugin window is looked up by the plugin's class name and used only while showing; the
     * root found must be a Pane, since the layer is added to its children.
     */
    private Pane containerFor(Plugin plugin) {
        if (plugin != null) {
            WindowController pluginWindow = Globals.WINDOWS_MANAGER.getWindowById(plugin.getClass().getName());
            if (pluginWindow != null && pluginWindow.getWindow().isShowing()) {
                return (Pane) pluginWindow.getWindow().getScene().getRoot();
            }
        }
        Parent root = rootContainer != null ? rootContainer : Globals.APP.getStage().getScene().getRoot();
        return (Pane) root;
    }
}
