package norvivex.plugins.call_queue.view.list.cell;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

import norvivex.Globals;
import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.CallQueueEntryService;

/**
 * TableCell with the answers to an open request: accept, individual call, direct call, new
 * dynamic group call, close.
 */
public class CallQueueEntryButtonCell extends TableCell<CallQueueEntry, CallQueueEntry> {

    /** How a request is answered by a new call. */
    public enum AnswerModeSet {
        GROUP, FDX
    }

    private final ButtonCellBox buttonCellBox = new ButtonCellBox(false);

    @Override
    public void updateItem(CallQueueEntry callQueueEntry, boolean empty) {
        super.updateItem(callQueueEntry, empty);
        setText("");
        setGraphic(!empty && callQueueEntry != null ? buttonCellBox.updateItem(callQueueEntry) : null);
    }

    /**
     * The buttons for one request; a closed request gets none. The auxiliary list's box shows them
     * on a card.
     */
    public static class ButtonCellBox {
        private final HBox box = new HBox(4);
        private final boolean auxiliary;

        public ButtonCellBox(boolean auxiliary) {
            this.auxiliary = auxiliary;
            box.getStyleClass().add(auxiliary ? "call-queue-aux-buttons" : "call-queue-buttons");
        }

        private static CallQueueEntryService service() {
            return Globals.SERVICE.getPluginManager().getPlugin(CallQueuePlugin.class).getCallQueueEntryService();
        }

        private static Button button(String key, Runnable action) {
            Button button = new Button(CallQueuePlugin.getResourceByName(key));
            button.getStyleClass().add("call-queue-button");
            button.setOnAction(event -> action.run());
            return button;
        }

        public Node updateItem(CallQueueEntry entry) {
            box.getChildren().clear();
            if (!"closed".equalsIgnoreCase(entry.getStatus())) {
                box.getChildren().add(button("accept", () -> service().acceptCallRequest(entry)));
                if (entry.getType() != 2) {
                    box.getChildren().addAll(
                            button("individual_call", () -> service().individualCallRequest(entry)),
                            button("direct_call", () -> service().directCallRequest(entry)),
                            button("dynamic_call", () -> service().dynamicCallRequest(entry, AnswerModeSet.GROUP)));
                }
                box.getChildren().add(button("close", () -> service().closeCallRequest(entry)));
            }
            return box;
        }
    }
}
