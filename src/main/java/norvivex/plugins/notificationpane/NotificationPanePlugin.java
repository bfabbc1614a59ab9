/*
 * Shows notification cards in a single popup owned by the main window. showNotify moves to the
 * JavaFX thread, builds a card for the entity, adds it to the shared VBox and starts a timer that
 * removes the card again. show creates the popup lazily, and place pins it to the lower right of
 * the owner's screen. removeCard hides the popup when the last card goes and otherwise places it
 * again. The class also supplies localized strings from its resource bundle to the notification
 * entities.
 */
package norvivex.plugins.notificationpane;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.plugins.notificationpane.entityes.CallQueueEntity;
import norvivex.plugins.notificationpane.entityes.NotifyEntity;
import norvivex.settings.SettingsPresenter;
import norvivex.ui.components.traynotifications.panes.CallQueuePane;

/**
 * Tray notifications: small cards stacked in the bottom right corner of the screen the main window
 * is on. A card closes on click or after {@link #DISPLAY_MS}.
 */
public class NotificationPanePlugin extends Plugin {

    /**
     * 8000 ms, so each card stays up to eight seconds unless it is clicked away first.
     */
    static final long DISPLAY_MS = 8000;
    private static final double MARGIN = 12;
    /**
     * The same constant sets the stack's preferred width and the popup's x position, so the right
     * edge of the cards sits MARGIN pixels from the screen edge.
     */
    private static final double WIDTH = 340;
    /**
     * Loaded once at class initialisation; it stays null when no bundle exists for the locale, and
     * lookups then return the key.
     */
    private static final ResourceBundle BUNDLE = loadBundle();

    /**
     * A single VBox holds every visible card, 6 pixels apart; it lasts for the plugin's lifetime
     * and becomes the popup's content on first show.
     */
    private final VBox cards = new VBox(6);
    /**
     * Created on first show and reused afterwards; every method that touches it runs on the JavaFX
     * thread.
     */
    private Popup popup;

    public NotificationPanePlugin() {
        mWeight = 1000;
        // The popup has a scene of its own: the cards carry the theme and its colours themselves.
        cards.getStylesheets().add(Globals.class.getResource(Globals.PATH_CSS_NORVIVEX).toExternalForm());
        cards.getStyleClass().addAll("root", "tray-notifications");
        cards.setPrefWidth(WIDTH);
    }

    private static ResourceBundle loadBundle() {
        try {
            // The bundle's base name is this class's fully qualified name, and the locale comes
            // from Globals.
            return ResourceBundle.getBundle(NotificationPanePlugin.class.getName(), Globals.getLocale());
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * The text of the key, or the key itself when there is none.
     */
    public static String getResourceByName(String name) {
        try {
            // getString throws for an unknown key, and the catch returns the key itself, so
            // notify_title_call_queue shows as is when missing.
            return BUNDLE != null ? BUNDLE.getString(name) : name;
        } catch (Exception e) {
            return name;
        }
    }

    /**
     * Shows the notification; may be called on any thread. Nothing is shown while the main window is
     * not.
     */
    public void showNotify(NotifyEntity entity) {
        if (entity == null) {
            return;
        }
        // All UI work is posted to the JavaFX thread, which keeps the card list and the popup on
        // one thread.
        Platform.runLater(() -> {
            Window owner = Globals.APP != null ? Globals.APP.getStage() : null;
            // With no main window, or a hidden one, the notification is dropped, not queued.
            if (owner == null || !owner.isShowing()) {
                return;
            }
            Node card = createCard(entity);
            cards.getChildren().add(card);
            // Each card has its own timer; when a clicked card's timer fires, the list removal
            // finds nothing and removeCard only hides or places the popup again.
            PauseTransition timeout = new PauseTransition(Duration.millis(DISPLAY_MS));
            timeout.setOnFinished(e -> removeCard(card));
            timeout.play();
            show(owner);
        });
    }

    private Node createCard(NotifyEntity entity) {
        // A CallQueueEntity gets its own pane, whose click posts the pane's CLICK_EVENT property
        // on the event bus; every other entity gets a plain title and text card.
        if (entity instanceof CallQueueEntity callQueueEntity) {
            CallQueuePane pane = new CallQueuePane(callQueueEntity);
            pane.setOnMouseClicked(e -> {
                removeCard(pane);
                Globals.EVENT_BUS.post(pane.getProperties().get("CLICK_EVENT"));
            });
            // A sound starts when the pane is built: the path is a format string from the pane's
            // properties filled with the working directory, and its output type comes from the
            // same properties.
            Globals.SERVICE.getAudioEngine().playSampleInLoop(String.format((String) pane.getProperties().get("NOTIFY_SOUND"),
                    System.getProperty("user.dir")), false, (OutputSoundType) pane.getProperties().get("NOTIFY_TYPE_SOUND"));
            return pane;
        }
        Label title = new Label(entity.getTitle());
        title.getStyleClass().add("notify-title");
        // defaultString turns a null text into an empty label, while the title is shown exactly as
        // getTitle returns it.
        Label text = new Label(StringUtils.defaultString(entity.getText()));
        text.getStyleClass().add("notify-text");
        text.setWrapText(true);
        VBox card = new VBox(4, title, text);
        card.getStyleClass().add("tray-notification");
        card.setOnMouseClicked(e -> removeCard(card));
        return card;
    }

    private void removeCard(Node card) {
        cards.getChildren().remove(card);
        // After the last card the popup is hidden but kept for reuse; otherwise it is placed again
        // because the stack's height changed.
        if (cards.getChildren().isEmpty() && popup != null) {
            popup.hide();
        } else if (popup != null && popup.getOwnerWindow() != null) {
            place(popup.getOwnerWindow());
        }
    }

    private void show(Window owner) {
        // The cards VBox becomes the popup's content only when the popup is first created.
        if (popup == null) {
            popup = new Popup();
            popup.getContent().add(cards);
        }
        // Showing an already visible popup is skipped, but place runs every time, so the stack
        // grows upward from the bottom edge.
        if (!popup.isShowing()) {
            popup.show(owner);
        }
        place(owner);
    }

    private void place(Window owner) {
        // applyCss and layout run first, so prefHeight reflects the card just added or removed.
        cards.applyCss();
        cards.layout();
        List<Screen> screens = Screen.getScreensForRectangle(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
        // Takes the first screen the owner's rectangle touches, or the primary screen when none
        // does, and its visual bounds, which leave out areas such as a taskbar.
        Rectangle2D bounds = (screens.isEmpty() ? Screen.getPrimary() : screens.get(0)).getVisualBounds();
        popup.setX(bounds.getMaxX() - WIDTH - MARGIN);
        // Example: visual bounds ending at 1920 by 1040 and a stack 200 high give x 1920 - 340 -
        // 12 = 1568 and y 1040 - 200 - 12 = 828.
        popup.setY(bounds.getMaxY() - cards.prefHeight(WIDTH) - MARGIN);
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        // The flag changes at once, but the cards are cleared and the popup hidden later, on the
        // JavaFX thread.
        Platform.runLater(() -> {
            cards.getChildren().clear();
            if (popup != null) {
                popup.hide();
            }
        });
    }

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
