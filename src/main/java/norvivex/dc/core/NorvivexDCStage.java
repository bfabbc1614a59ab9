/*
 * JavaFX window for the application: extended style, localised title, app icons, close requests
 * routed through a confirmation dialog, and a position kept on a visible screen. A static scale
 * factor, loaded from and saved to OptionalSettings by initScaleFunctional, sets the minimum
 * window size through changeMinMaxSize. When the window is shown, putWindowVisible asks
 * partialImpact whether enough of it lies on one screen. If not, stageShow clamps the window into
 * the chosen screen's visual bounds. Only a stage marked isMainWindow hands the dialog an extra
 * callback that stops the plugin's external program and disconnects the service.
 */
package norvivex.dc.core;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.HeaderBar;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import norvivex.Globals;
import norvivex.dc.common.Callback;
import norvivex.dc.window.Frame;
import norvivex.kotlin.CommonUtilsKt;
import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.service.OptionalSettings;
import norvivex.ui.dialogs.CloseRodoDialog;
import norvivex.ui.dialogs.StaticDialogsNames;

public class NorvivexDCStage extends Stage {
    /**
     * Static, so every instance shares one scale value, and listeners added to it affect all of
     * them.
     */
    public static DoubleProperty scaleFactorProperty = new SimpleDoubleProperty(1d);
    /**
     * Set by the creator of the stage; confirmAndClose reads it to decide whether to build the
     * disconnect callback.
     */
    public boolean isMainWindow = false;

    public NorvivexDCStage() {
        setTitle(Globals.getLocalisedString("main_window_title"));
        initStyle(StageStyle.EXTENDED);
        HeaderBar.setPrefButtonHeight(this, 0);

        getIcons().add(new Image("img/norvivex-app-icon-57x57.png"));
        getIcons().add(new Image("img/norvivex-app-icon-72x72.png"));
        getIcons().add(new Image("img/norvivex-app-icon-114x114.png"));
        getIcons().add(new Image("img/norvivex-app-icon-144x144.png"));

        // Consuming the event keeps the window open; closing then depends on the dialog's choice.
        setOnCloseRequest(we ->{
            we.consume();
            confirmAndClose(we, false);
        });

        iconifiedProperty().addListener((InvalidationListener) ob -> {
            if (!isIconified()) {
                // toggling resizable twice forces a re-layout of the restored window
                getScene().getRoot().requestLayout();
                setResizable(!isResizable());
                setResizable(!isResizable());
                // Passes the scene's native window handle, built from CommonUtilsKt.getPointer, to
                // refreshWindow after the window is restored.
                CommonUtilsKt.refreshWindow(new WinDef.HWND(new Pointer(CommonUtilsKt.getPointer(getScene()))));
            }
        });

        // move the window back onto a visible screen if needed
        setOnShown(we -> putWindowVisible(this));
    }

    /**
     * The stored value is set before the listener is attached, so loading the saved value does not
     * write it back or resize the window. Each call adds one more listener.
     */
    public void initScaleFunctional() {
        scaleFactorProperty.set(NorvivexDC.SETTINGS.getSettings(OptionalSettings.class).getScaleSetting());
        scaleFactorProperty.addListener((InvalidationListener) obj -> {
            // Saves the new factor as a string under the SCALE key, then recomputes the minimum
            // size.
            NorvivexDC.SETTINGS.getSettings(OptionalSettings.class)
                    .putApplicationSetting(OptionalSettings.SettingsKeys.SCALE.getKey(), String.valueOf(scaleFactorProperty.getValue()));
            changeMinMaxSize();
        });
    }

    /**
     * The base minimum is 1255 × 695. It shrinks only when the window is resizable and the factor
     * is at most 1. For example, 0.8 gives 1004 × 556; 1.5 or a non-resizable window keeps the
     * base size.
     */
    public void changeMinMaxSize() {
        double h = 695;
        double w = 1255;
        if(isResizable() && scaleFactorProperty.getValue() <= 1) {
            h *= scaleFactorProperty.getValue();
            w *= scaleFactorProperty.getValue();
        }
        setMinWidth(w);
        setMinHeight(h);
    }

    public NorvivexDCStage getView() {
        return this;
    }

    public void confirmAndClose(final WindowEvent we, boolean logOut) {
        Callback r = null;
        // The callback r is built only for the main window; other windows pass null for it to the
        // dialog.
        if (isMainWindow) {
            r = () -> {
                MapToolJSPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(MapToolJSPlugin.class);
                // The external program is stopped only when the plugin is enabled, before the
                // service disconnects.
                if (plugin.isEnabled()) {
                    plugin.getExternalProgramController().stop();
                }

                Globals.SERVICE.disconnect();
            };
        }

        // dialog window
        Globals.APP.forceOpenRodon(true);

        // The dialog receives three actions: one closes the dialog, one notifies plugins and exits
        // the JavaFX platform, and the third is r.
        Globals.DIALOGS_SERVICE.showNonBlockingDialog(StaticDialogsNames.CLOSE_RODON_DIALOG, null, new CloseRodoDialog(
                ()->Globals.DIALOGS_SERVICE.closeMessageDialog(StaticDialogsNames.CLOSE_RODON_DIALOG), () -> {
            Globals.SERVICE.getPluginManager().onDisconnected();
            Platform.exit();
        }, r), null, null);
    }

    /**
     * The AtomicReference works as an out-parameter that partialImpact fills with the screen to
     * move onto. The window is moved only when partialImpact returns false.
     */
    public static void putWindowVisible(final Stage stage) {
        Rectangle2D rectangle = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        AtomicReference<Screen> screen = new AtomicReference<>(null);
        boolean partialImpact = partialImpact(rectangle, screen);
        if(!partialImpact) stageShow(stage, screen.get());
    }

    /**
     * Returns true as soon as one screen's visual bounds contain the window's central region,
     * which is inset 30% from each side. For example, a window at 0,0 of size 1000 × 500 tests the
     * points 300,150 and 700,350. Otherwise the reference keeps the last screen that intersects
     * the window, since later screens overwrite earlier ones. If none intersects, the primary
     * screen is used.
     */
    public static boolean partialImpact(final Rectangle2D rectangle, AtomicReference<Screen> atomicReference) {
        Rectangle2D bounds;
        for(Screen screen : Screen.getScreens()) {
            bounds = screen.getVisualBounds();
            double dw = rectangle.getWidth() * 0.3d;        // 30% inset
            double dh = rectangle.getHeight() * 0.3d;

            if(bounds.contains(rectangle.getMinX()+dw, rectangle.getMinY()+dh) &&
                    bounds.contains(rectangle.getMaxX()-dw, rectangle.getMaxY()-dh)) {
                return true;
            }

            if(bounds.intersects(rectangle.getMinX(), rectangle.getMinY(), rectangle.getWidth(), rectangle.getHeight())) {
                atomicReference.set(screen);
            }
        }

        if(atomicReference.get() == null) {
            atomicReference.set(Screen.getPrimary());
        }
        return false;
    }

    /**
     * Clamps each axis to the screen's visual bounds. For example, with bounds 0..1920, width 1000
     * and x 1500, min(1500, 920) gives 920. A window wider than the screen gets its left edge at
     * minX, because max is applied last.
     */
    public static void stageShow(final Stage stage, final Screen screen) {
        Rectangle2D bounds = screen.getVisualBounds();
        stage.setX(Math.max(bounds.getMinX(), Math.min(stage.getX(), bounds.getMaxX() - stage.getWidth())));
        stage.setY(Math.max(bounds.getMinY(), Math.min(stage.getY(), bounds.getMaxY() - stage.getHeight())));
    }

    /**
     * Returns null when there is no scene or the root is not a Frame.
     */
    public Frame getFrame() {
        Scene scene = getScene();
        Parent root = scene == null ? null : scene.getRoot();
        return root instanceof Frame frame ? frame : null;
    }
}
