/*
 * Opens the settings window and owns its lifetime: show() builds the window, its controller and a
 * SettingsView, then hands the controller to the window manager and returns the view to the
 * caller. While open, the controller watches the service's connection state and closes the window
 * when that state reaches 4. It registers with the service in show() and unregisters in
 * beforeClose. getId returns ID, the id that SettingsView uses to find and close this window.
 */
package norvivex.dc.window.settings;

import java.util.ResourceBundle;

import norvivex.Globals;
import norvivex.dc.window.NorvivexWindow;
import norvivex.dc.window.WindowController;
import norvivex.service.NorvivexService;

public class SettingsWindowController extends WindowController implements NorvivexService.ConnectionObserver {
    public static final String ID = "menu_settings";

    private final SettingsWindow window;

    private SettingsWindowController(SettingsWindow window) {
        super();

        this.window = window;
    }

    /**
     * Creates and shows the settings window.
     */
    public static SettingsView show() {

        // The title comes from the lang.norvivex bundle for the current locale.
        String title = ResourceBundle.getBundle("lang.norvivex", Globals.getLocale()).getString("menu_settings");
        SettingsWindow window = new SettingsWindow(title);
        SettingsWindowController controller = new SettingsWindowController(window);

        controller.setAlwaysOnTop(true);
        // Stays registered until beforeClose removes it, so connection changes reach the
        // controller only while the window is open.
        Globals.SERVICE.registerObserver(controller);
        SettingsView settingsView = new SettingsView(window);
        window.setContent(settingsView);
        Globals.WINDOWS_MANAGER.show(controller);

        return settingsView;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public NorvivexWindow getWindow() {
        return window;
    }

    @Override
    public void beforeClose() {
        super.beforeClose();
        Globals.SERVICE.unregisterObserver(this);
    }

    @Override
    public void onConnectionStateChanged(int state) {
        // A state value of 4 closes the window; every other state is ignored.
        if (state == 4) {
            Globals.WINDOWS_MANAGER.closeWindow(this);
        }
    }

    @Override
    public void onError(int error, String description) {
        /* do nothing */
    }

}
