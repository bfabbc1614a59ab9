/*
 * Builds and shows the About window and keeps at most one open. show first asks the windows
 * manager for a controller registered under ID and, if it finds one, only brings that window to
 * the front. Otherwise it builds a non-resizable NorvivexWindow with the app icon, the name and
 * the formatted version stacked in a VBox. It then registers the new controller with the manager,
 * which finds it again later through getId.
 */
package norvivex.dc.window.about;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import norvivex.GeneratedConfig;
import norvivex.Globals;
import norvivex.dc.window.Frame;
import norvivex.dc.window.NorvivexWindow;
import norvivex.dc.window.WindowController;

/**
 * The About window: application name and version.
 */
public class AboutWindowController extends WindowController {

    /**
     * Lookup key shared by show and getId, so no second controller is built while one with this
     * key stays registered.
     */
    private static final String ID = "menu_about";

    private final NorvivexWindow window;

    private AboutWindowController(NorvivexWindow window) {
        this.window = window;
    }

    /**
     * Opens the window, or brings the open one to the front.
     */
    public static void show() {
        WindowController open = Globals.WINDOWS_MANAGER.getWindowById(ID);
        if (open != null) {
            open.getWindow().toFront();
            return;
        }

        String title = Globals.mBundle.getString("about_title");
        NorvivexWindow window = new NorvivexWindow();
        Frame frame = new Frame(false, true);
        window.setScene(new Scene(frame));
        window.setTitle(title);
        frame.setStageTitle(title);
        window.setResizable(false);
        window.setupIcons();

        ImageView logo = new ImageView(new Image("img/norvivex-app-icon-114x114.png"));
        Label name = new Label(Globals.NAME);
        name.getStyleClass().add("about-name");
        // The bundle pattern receives VERSION first and APP_RELEASE second, so its placeholders
        // must follow that order.
        Label version = new Label(String.format(Globals.mBundle.getString("about_version"),
                GeneratedConfig.VERSION, GeneratedConfig.APP_RELEASE));
        version.getStyleClass().add("about-version");

        VBox view = new VBox(12, logo, name, version);
        view.getStyleClass().add("about-view");
        view.setAlignment(Pos.CENTER);
        // Insets run top, right, bottom, left, so the content gets 24 pixels above and below and
        // 48 on each side.
        view.setPadding(new Insets(24, 48, 24, 48));
        window.setContent(view);

        Globals.WINDOWS_MANAGER.show(new AboutWindowController(window));
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public NorvivexWindow getWindow() {
        return window;
    }
}
