/*
 * Table cell showing the actions for the row's request, built by a ButtonCellBox that the card
 * list can also use. Every update clears the box and rebuilds its children from the current entry.
 * Each control calls the matching method of the plugin's CallQueueEntryService when clicked.
 */
package norvivex.plugins.call_queue.view.list.cell;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;
import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.CallQueueEntryService;

/**
 * TableCell with the answers to an open request: the accept button, and a menu with individual
 * call, direct call, new dynamic group call and close.
 */
public class CallQueueEntryButtonCell extends TableCell<CallQueueEntry, CallQueueEntry> {

    /** How a request is answered by a new call. */
    public enum AnswerModeSet {
        /**
         * Passed to dynamicCallRequest; the menu here only ever uses GROUP.
         */
        GROUP, FDX
    }

    /**
     * One box per cell, reused across updates; false selects the table's style class.
     */
    private final ButtonCellBox buttonCellBox = new ButtonCellBox(false);

    @Override
    public void updateItem(CallQueueEntry callQueueEntry, boolean empty) {
        super.updateItem(callQueueEntry, empty);
        // The text is always cleared; only the graphic carries content.
        setText("");
        // Empty rows get no graphic, so a recycled cell shows no buttons from an earlier entry.
        setGraphic(!empty && callQueueEntry != null ? buttonCellBox.updateItem(callQueueEntry) : null);
    }

    /**
     * The buttons for one request; a closed request gets none. The auxiliary list's box shows them
     * on a card.
     */
    public static class ButtonCellBox {
        private final HBox box = new HBox(4);

        public ButtonCellBox(boolean auxiliary) {
            box.getStyleClass().add(auxiliary ? "call-queue-aux-buttons" : "call-queue-buttons");
        }

        /**
         * Looked up at click time rather than stored, so whichever service the plugin holds then
         * handles the action.
         */
        private static CallQueueEntryService service() {
            return Globals.SERVICE.getPluginManager().getPlugin(CallQueuePlugin.class).getCallQueueEntryService();
        }

        /** The accept button: its icon, the text as tooltip. */
        private static Button acceptButton(CallQueueEntry entry) {
            SVGPath icon = new SVGPath();
            icon.setContent(Globals.SVG_BUNDLE.getString("CQELV_accept"));
            icon.setFill(Color.web("#D9E4A6"));
            Button button = new Button("", icon);
            button.setTooltip(new Tooltip(CallQueuePlugin.getResourceByName("accept")));
            // The user data carries the action name, matching the key that item() stores on menu
            // items.
            button.setUserData("accept");
            button.getStyleClass().add("call-queue-button");
            // The lambda captures this entry, so the button acts on the request it was built for
            // even after the cell shows another.
            button.setOnAction(event -> service().acceptCallRequest(entry));
            return button;
        }

        private static MenuItem item(String key, Runnable action) {
            MenuItem item = new MenuItem(CallQueuePlugin.getResourceByName(key));
            item.setUserData(key);
            item.setOnAction(event -> action.run());
            return item;
        }

        public Node updateItem(CallQueueEntry entry) {
            // Clearing first drops the controls of the entry shown before, since the same box
            // serves every update.
            box.getChildren().clear();
            // A null status is not "closed", so such a request still gets its controls.
            if (!"closed".equalsIgnoreCase(entry.getStatus())) {
                // The other answers are in the menu next to the accept button.
                MenuButton answers = new MenuButton("\u2026");
                answers.getStyleClass().add("call-queue-button");
                // Type 2 requests get only close in the menu; the three call answers are left out.
                if (entry.getType() != 2) {
                    answers.getItems().addAll(
                            item("individual_call", () -> service().individualCallRequest(entry)),
                            item("direct_call", () -> service().directCallRequest(entry)),
                            item("dynamic_call", () -> service().dynamicCallRequest(entry, AnswerModeSet.GROUP)));
                }
                answers.getItems().add(item("close", () -> service().closeCallRequest(entry)));
                // Accept comes first, then the menu, giving a fixed left-to-right order.
                box.getChildren().addAll(acceptButton(entry), answers);
            }
            // The box is returned even when it is empty, so a closed row shows a blank box.
            return box;
        }
    }
}
