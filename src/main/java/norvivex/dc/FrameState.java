/*
 * Saves and restores a JavaFX window's maximized state, screen bounds, window bounds and
 * always-on-top flag as one semicolon-separated string in WindowSettings, keyed by the window id.
 * restore() parses the stored string, applies whatever still fits the current screens, and only
 * then attaches listeners on position and size. Each later change restarts a 1.5-second pause, and
 * save() runs once the window stops changing. stop() cancels any pending save and removes the
 * listeners. The code casts the window to Stage, so the window must be one.
 */
package norvivex.dc;

import java.text.ParseException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.PluginWindow;
import norvivex.service.WindowSettings;
import norvivex.ui.utils.WindowResizeTransition;

/**
 * Stores state of the frame/stage
 */
public class FrameState {
	
	/**
	 * Debounce delay, in milliseconds, before a moved or resized window is saved.
	 */
	private static final double DELAY = 1500;
	
	private final Window window;
	private final String id;
	
	private static final Point2D mainWH = new Point2D(1255, 695);
    private static final Point2D loginWH = new Point2D(760, 760);
	
	private final ChangeListener<Number> listener;
	
	private boolean maxed;
	private boolean alwaysTop;
	private Rectangle2D screenBounds;
	private Rectangle2D windowBounds;
	private PauseTransition saveTimeline;
	
	public FrameState(Window window, String id) {
		this.window = window;
		this.id = id;
		// A single listener instance, so the same reference can be added to and removed from all
		// four properties.
		this.listener = (obs, old, newVal) -> scheduleSave();
	}
	
	/**
	 * Accepts a value that has a boolean and then eight numbers separated by ";"; extra tokens
	 * such as the always-on-top flag are not checked. Boolean.parseBoolean never throws, so only
	 * the count and format of the numbers decide the result. A null value fails through the
	 * tokenizer's NullPointerException.
	 */
	public static boolean isValid(String value) {
		try {
			StringTokenizer st = new StringTokenizer(value, ";");
			Boolean.parseBoolean(st.nextToken());
			Double.parseDouble(st.nextToken());
			Double.parseDouble(st.nextToken());
			Double.parseDouble(st.nextToken());
			Double.parseDouble(st.nextToken());
			Double.parseDouble(st.nextToken());
			Double.parseDouble(st.nextToken());
			Double.parseDouble(st.nextToken());
			Double.parseDouble(st.nextToken());
			return true;
		} catch (NoSuchElementException | NullPointerException | NumberFormatException e) {
			return false;
		}
	}
	
	public void start() {}
	
	public void stop() {
		if (saveTimeline != null)
			saveTimeline.stop();
		removeListeners();
	}
	
	public String getId() {
		return id;
	}



/**
 * Parses the stored state, applies the maximized and always-on-top flags to plugin windows, then
 * decides whether to place the window. On a ParseException the window is left as it is and no
 * listeners are attached, so later changes are not auto-saved.
 */
public void restore(final boolean resize, final Runnable callback) {
    
    WindowSettings windowSettings 
        = NorvivexDC.SETTINGS.getSettings(WindowSettings.class);

    // Reset min and max size of the stage.
    resetMinMax();
    
    // Restore state.
    try {
        parseState(windowSettings.getApplicationSetting(0, id));
        
        if(window instanceof PluginWindow){
            ((Stage)window).setMaximized(maxed);
            ((PluginWindow) window).setAlwaysOnTop(this.alwaysTop);
        }
    } catch (ParseException ex) {
        return;
    }
    
    
    // The saved screen bounds must equal a current screen exactly; after a monitor is removed or
    // its resolution changes, no screen matches.
    boolean found = false;
    List<Screen> screens = Screen.getScreens();
    for(Screen screen : screens){
        if(screen.getBounds().equals(getScreenBounds())){
            found = true;
            break;
        }
    }
    // The login window is always placed and is never kept maximized.
    if (id.equals("LoginStage"))
    {
        found = true;
        maxed = false;
    }
    // If the saved screen is gone or the window was maximized, bounds are not restored. Only
    // MainStage gets its maximized state, callback and listeners here; other windows return
    // without either.
    if(!found || isMaxed()){
        if(id.equals("MainStage")){
            ((Stage)window).setMaximized(maxed);
            if (callback != null)
                callback.run();
            setupListeners();
        }
        return;
    }
    
    // Restore bounds.
    Rectangle2D bounds = getWindowBounds();
    double w = windowBounds.getWidth();
    double h = windowBounds.getHeight();
    double x = bounds.getMinX();
    double y = bounds.getMinY();
    
    if(resize){
        w = bounds.getWidth();
        h = bounds.getHeight();
    }

     // Both stages are centered on the saved screen size; for example, a 1920×1080 screen and the
     // 760×760 login size give x = 580 and y = 160.
     if (id.equals("MainStage")) {
        x = (getScreenBounds().getWidth() - w) / 2;
        y = (getScreenBounds().getHeight() - h) / 2;
    }else if (id.equals("LoginStage")) {
        w = loginWH.getX();
        h = loginWH.getY();
        x = (getScreenBounds().getWidth() - w) / 2;
        y = (getScreenBounds().getHeight() - h) / 2;
    }

    // On both paths the callback runs and the listeners are attached only after the bounds are
    // applied, so the restore itself does not trigger a save.
    if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
        // On non-Windows systems the bounds are applied directly instead of animated.
        final double fx = x;
        final double fy = y;
        final double fw = w;
        final double fh = h;
        Platform.runLater(() -> {
            window.setX(fx);
            window.setY(fy);
            window.setWidth(fw);
            window.setHeight(fh);
            if (callback != null)
                callback.run();
            setupListeners();
        });
        return;
    }

    final WindowResizeTransition tr = new WindowResizeTransition(window, w, h, x, y);
    tr.setOnFinished(event -> {
        if (callback != null)
            callback.run();
        setupListeners();
    });
    javafx.application.Platform.runLater(tr::play);
}
	
	/**
	 * Because the stored value is parsed first, a write happens only when a parseable entry
	 * already exists under this id; otherwise the ParseException skips it. The fields are then
	 * overwritten from the live window and written back through toString().
	 */
	public void save() {
		WindowSettings ws 
			= NorvivexDC.SETTINGS.getSettings(WindowSettings.class);
		try {
			Screen scr = getDominantScreen();
			if (scr != null) {
				parseState(ws.getApplicationSetting(0, id));
				setWindowBounds(new Rectangle2D(
						window.getX(), 
						window.getY(), 
						window.getWidth(), 
						window.getHeight()));
				setScreenBounds(scr.getBounds());
				maxed = ((Stage)window).isMaximized();
				
				if(window instanceof PluginWindow)
					this.alwaysTop = ((PluginWindow)window).isAlwaysOnTop();
				
				ws.putApplicationSetting(0, id, toString());
			}
		} catch (ParseException e) {
			/*
			 *  Cannot do anything - ignore exception, 
			 *  state will be not saved.
			 */
		}
	}
	
	private void setupListeners() {
		window.widthProperty().addListener(listener);
		window.heightProperty().addListener(listener);
		window.xProperty().addListener(listener);
		window.yProperty().addListener(listener);
	}
	
	private void removeListeners() {
		window.widthProperty().removeListener(listener);
		window.heightProperty().removeListener(listener);
		window.xProperty().removeListener(listener);
		window.yProperty().removeListener(listener);
	}
	
	/**
	 * Each change stops the pending pause and starts a new one, so a drag that fires many events
	 * produces a single save 1.5 s after the last event.
	 */
	private void scheduleSave() {
		if (saveTimeline != null)
			saveTimeline.stop();
		saveTimeline = new PauseTransition(Duration.millis(DELAY));
		saveTimeline.setOnFinished(event -> save());
		saveTimeline.play();
	}

  /**
   * Clears the size limits so the restored bounds are not clamped by earlier minimum or maximum
   * sizes.
   */
  private void resetMinMax() {
     Stage st = (Stage) window;
        st.setMinWidth(0);
        st.setMinHeight(0);
        st.setMaxWidth(Double.MAX_VALUE);
        st.setMaxHeight(Double.MAX_VALUE);
    }
	/**
	 * Reads nine fields in toString() order. The tenth field, always-on-top, is optional and
	 * defaults to false, so strings saved without it still parse. Any missing or malformed field
	 * becomes a ParseException.
	 */
	private void parseState(String s) throws ParseException {
		try {
			StringTokenizer st = new StringTokenizer(s, ";");
			maxed = Boolean.parseBoolean(st.nextToken());
			screenBounds = new Rectangle2D(
					Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()));
			windowBounds = new Rectangle2D(
					Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()));
			// we save always on top property to keep track
			// of this property after restart
			if(st.hasMoreTokens())
				this.alwaysTop = Boolean.parseBoolean(st.nextToken());
			else
				this.alwaysTop = false;
					
		} catch (NoSuchElementException | NullPointerException | NumberFormatException e) {
			throw new ParseException("s", 0);
		}
	}
	
	/**
	 * Picks the screen that holds the window's top-left pixel, or the first listed screen if no
	 * screen contains that point.
	 */
	private Screen getDominantScreen() {
		List<Screen> screens = Screen.getScreensForRectangle(
				window.getX(), window.getY(), 1, 1);
		return screens.isEmpty() ? Screen.getScreens().get(0) : screens.get(0);
	}
	
	@Override
	public String toString() {
		// Produces, for example, "false;0.0;0.0;1920.0;1080.0;100.0;50.0;1255.0;695.0;true"
		// (maximized, screen x y w h, window x y w h, always-on-top); screenBounds and
		// windowBounds must be set first.
		return	maxed + ";" +
				screenBounds.getMinX() + ";" +
				screenBounds.getMinY() + ";" +
				screenBounds.getWidth() + ";" +
				screenBounds.getHeight() + ";" +
				windowBounds.getMinX() + ";" +
				windowBounds.getMinY() + ";" +
				windowBounds.getWidth() + ";" +
				windowBounds.getHeight() + ";" +
				this.alwaysTop;
	}
	
	private boolean isMaxed() {
		return maxed;
	}
	
	private void setMaxed(boolean maxed) {
		this.maxed = maxed;
	}
	
	private Rectangle2D getScreenBounds() {
		return screenBounds;
	}

	private void setScreenBounds(Rectangle2D screenBounds) {
		this.screenBounds = screenBounds;
	}

	private Rectangle2D getWindowBounds() {
		return windowBounds;
	}

	private void setWindowBounds(Rectangle2D windowBounds) {
		this.windowBounds = windowBounds;
	}
}
