/*
 * JavaFX application entry point that sets up process-wide state before the toolkit starts, then
 * moves one window between a login view and a main view loaded from FXML. main() parses arguments,
 * locks the working directory to one instance, runs migrations and loads settings before launch().
 * init() wires service observers, audio settings and an optional control server, and start() shows
 * a splash that then calls showLoginStage to build the window. displayLogin and displayMainWindow
 * skip redundant swaps by checking frameState and the Frame's "currentStage" property, then call
 * replaceSceneContent. Both stop() and restart() end in Runtime.halt(0).
 */
package norvivex.dc.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.GeneratedConfig;
import norvivex.Globals;
import norvivex.WorkingDirectoryManager;
import norvivex.dc.Activity;
import norvivex.dc.ApplicationContext;
import norvivex.dc.FrameState;
import norvivex.dc.MainWindowController;
import norvivex.dc.common.Callback;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.OsUtils;
import norvivex.dc.common.PathUtils;
import norvivex.dc.common.ThreadUtil;
import norvivex.dc.component.splashscreen.SplashScreenManager;
import norvivex.dc.component.splashscreen.SplashScreenView;
import norvivex.dc.control.ControlServer;
import norvivex.dc.database.PersistenceHolder;
import norvivex.dc.window.Frame;
import norvivex.dc.window.WindowController;
import norvivex.dc.window.about.AboutWindowController;
import norvivex.dc.window.server_checker.ServerCheckerController;
import norvivex.dc.window.settings.SettingsWindowController;
import norvivex.dc.window.tls.TlsTrustDialog;
import norvivex.kotlin.ColorHelper;
import norvivex.kotlin.CommonUtilsKt;
import norvivex.kotlin.KContext;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.plugins.Plugin;
import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.plugins.maptooljs.externalcontrollers.program.ExternalProgramController;
import norvivex.profiles.ProfileManager;
import norvivex.profiles.ProfileMigration;
import norvivex.service.AudioVideoSettings;
import norvivex.service.ConnectionSettings;
import norvivex.service.LicenseErrorListener;
import norvivex.service.NorvivexService;
import norvivex.settings.SettingsManager;
import norvivex.ui.utils.Animations;

/**
 * Globals.APP is pointed at the instance the toolkit creates, in init(), and the rest of the
 * program reaches the window through it.
 */
@SuppressWarnings({"Duplicates", "WeakerAccess"})
public class NorvivexDC extends Application {

    // Holds the parsed launch parameters, filled either in main() or in init() from the JavaFX
    // Parameters; the startup log line and the control server setup both read it.
    public static final ApplicationContext APPLICATION_CONTEXT = new ApplicationContext();

    // Must be initialised before init() reads AudioVideoSettings and showLoginStage reads
    // ConnectionSettings; within this class only main() calls SETTINGS.init().
    public static final SettingsManager SETTINGS = new SettingsManager();
    protected static final int TMANAGE_PORT = 64999;

    // Single-instance lock for the working directory, kept for the
    // lifetime of the JVM once acquired.
    private static SingleInstanceGuard singleInstanceGuard;

    // Assigned in init(), so every method that logs through it, including the liveConsole and
    // stopApplication paths, relies on init() having run first.
    private Logger logger;
    // Stays null unless a control port was given and the server was created without an
    // IOException; stop() shuts it down and clears it.
    private ControlServer controlServer;

    // Set when the application was started through main(); init() uses it
    // to decide whether the parameters still have to be parsed.
    private static volatile boolean mainInvoked = false;

    // Controller of the FXML view now shown; replaceSceneContent stops and destroys it before
    // installing the next one, and a MainWindowController here short-circuits a repeat request for
    // the main FXML.
    private Activity mCurrentControler;

    // Scene root built in showLoginStage; setNode swaps the view inside it, and its "currentStage"
    // property records which view id was last installed.
    private Frame mFrame;

    // Window built in showLoginStage; stays null until the splash callback runs, so getStage() and
    // the forceOpen methods return early or see null before then.
    private NorvivexDCStage stage;

    // Tracks window geometry for the active view and carries its stage id; a non-null value with a
    // matching id is what makes the display methods and replaceSceneContent refuse to swap again.
    private FrameState frameState;

    // Native handle taken from the scene on each replaceSceneContent call; null until the first
    // view is installed.
    private WinDef.HWND hWnd = null;

    /**
     * Coalesces the burst of renderScaleX changes that fire when the stage
     * moves between monitors with different DPIs, so the saved size
     * constraints are restored once, 180 ms after the last change.
     */
    private final PauseTransition dpiRelaxPause = new PauseTransition(Duration.millis(180));

    // Runs before the JavaFX toolkit exists; launch() at the end does not return until the
    // application has exited, so every step above it is one-time process setup.
    public static void main(final String[] args) {
        mainInvoked = true;

        // Parse the parameters first; the startup diagnostics in init()
        // read the parsed APPLICATION_CONTEXT.
        APPLICATION_CONTEXT.setParameters(args);

        // Resolve the working directory and take the single-instance lock;
        // a second launch on the same working directory just exits.
        WorkingDirectoryManager.getInstance();
        // A second launch on an already locked working directory exits with status 0 after the
        // warning dialog has been dismissed.
        if (!NorvivexDC.takeSingleInstanceLock()) {
            System.exit(0);
        }
        // Heap dump configuration happens only after the lock is held, so a rejected second
        // instance exits before reaching it.
        JvmDiagnostics.configureHeapDumps();

        // Migrations run before launch, while nothing else holds the
        // working directory.
        ProfileMigration.run();

        WorkingDirectoryManager.getInstance().migrateToNewStructureIfNeeded();

        // Load the profile registry before the settings are initialised.
        ProfileManager.getInstance();
        SETTINGS.init();

        TlsTrustDialog.register();

        launch(args);
    }

    /**
     * Acquires the single-instance lock for the current working
     * directory. If another instance already holds it, shows a warning
     * and returns {@code false} so {@link #main} exits this JVM.
     *
     * <p>On success the guard object is kept in {@link #singleInstanceGuard}
     * and {@code true} is returned.
     */
    private static boolean takeSingleInstanceLock() {
        // tryAcquire yields null when another process holds the lock; keeping the guard in a
        // static field keeps it reachable for the life of the JVM.
        singleInstanceGuard = SingleInstanceGuard.tryAcquire(WorkingDirectoryManager.getInstance().getPath());
        if (singleInstanceGuard != null) {
            return true;
        }
        LoggerFactory.getLogger(NorvivexDC.class)
                .error("Another instance is already running on this working directory - exiting");
        showAlreadyRunningMessage();
        return false;
    }

    /**
     * Shows the "another copy is already running" warning. Runs before
     * the JavaFX toolkit is started, so it uses the Swing {@link JOptionPane}.
     * The strings come from the resource bundle directly because
     * {@code Globals.mBundle} cannot be relied on this early.
     */
    private static void showAlreadyRunningMessage() {
        // English defaults stay in force when the bundle or either key is missing.
        String title = "Application already running";
        String message = "Another copy of the application is already running on this computer.";
        try {
            // getBundle and getString both throw MissingResourceException; if the title key exists
            // but the message key does not, the title is already localised while the message keeps
            // the English default.
            ResourceBundle bundle = ResourceBundle.getBundle("lang.norvivex");
            title = bundle.getString("app_already_running_title");
            message = bundle.getString("app_already_running");
        } catch (MissingResourceException ignored) {
            // Keep the English fallback.
        }
        try {
            // A null parent centres the modal dialog on screen, and the call blocks until it is
            // closed; a HeadlessException is a RuntimeException, so it falls into the catch below.
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
        } catch (RuntimeException noDisplay) {
            // No display available (e.g. headless) - log instead.
            LoggerFactory.getLogger(NorvivexDC.class)
                    .warn("Could not show the already-running message: {}", noDisplay.getMessage());
        }
    }

    @Override
    public void init() {
        // Created here rather than at field initialisation, so the logger exists only once the
        // toolkit has called init().
        logger = LoggerFactory.getLogger(NorvivexDC.class);
        // Also called in main(); registering here covers launches where main() did not run.
        TlsTrustDialog.register();
        // When main() did not run, APPLICATION_CONTEXT is still empty, so the raw JavaFX
        // parameters are parsed instead.
        if (!NorvivexDC.mainInvoked) {
            // init() ran without main() - take the parameters from the
            // JavaFX-managed Parameters instead.
            APPLICATION_CONTEXT.setParameters(getParameters().getRaw());
        }
        // Single startup line describing the launch parameters.
        logger.warn(
                "Startup parameters: server={} serverPort={} user={} passwordSet={} autoLogin={} homeDir={} liveLog={} noServices={} controlEnabled={} controlPort={}",
                APPLICATION_CONTEXT.getServer(),
                APPLICATION_CONTEXT.getServerPort(),
                APPLICATION_CONTEXT.getUser(),
                APPLICATION_CONTEXT.getPassword() != null,
                APPLICATION_CONTEXT.getAutoLogin(),
                APPLICATION_CONTEXT.getHomeDir(),
                APPLICATION_CONTEXT.getLiveLogging(),
                APPLICATION_CONTEXT.isNoServices(),
                APPLICATION_CONTEXT.isControlEnabled(),
                APPLICATION_CONTEXT.isControlEnabled() ? APPLICATION_CONTEXT.getControlPort() : "-");

        // The observer keeps a reference to this instance and is registered before Globals.APP is
        // set.
        final CoreConnectionObserver connectionObserver = new CoreConnectionObserver(this);
        Globals.SERVICE.registerObserver(connectionObserver);
        Globals.SERVICE
                .getServerNotificationManager()
                .registerServerNotificationListener(new LicenseErrorListener());
        // From here on Globals.APP is this instance; onFocusTakenByNotification and showLoginStage
        // reach the window through it.
        Globals.APP = this;
        // The audio/video setting is stored as a JSON string and deserialised with a default Gson
        // into AudioSettings before being handed to Globals.
        final Gson gson = new GsonBuilder().create();
        Globals.setAudioVideoSettings(gson.fromJson(
                SETTINGS
                        .getSettings(AudioVideoSettings.class)
                        .getApplicationSetting(AudioVideoSettings.SettingsKeys.AUDIO_VIDEO_CAM_JSON_SETTING.getKey()),
                AudioSettings.class));
        // Copies the alternative output from the audio/video settings now held in Globals, so the
        // setting must have been set on the line above.
        Globals.alternateAudioOutputFromSetting = Globals.AUDIO_VIDEO_SETTING.getAlternativeOutput();

        // Sync the debug mode with the persisted setting.
        Globals.refreshDebugMode();

        // The control interface is only started when a control port was given.
        if (APPLICATION_CONTEXT.isControlEnabled()) {
            try {
                // An IOException only logs the failure; startup continues and controlServer stays
                // null, which stop() checks.
                controlServer = new ControlServer(APPLICATION_CONTEXT.getControlPort());
                logger.warn("Control interface STARTED on 127.0.0.1:{}", controlServer.getListeningPort());
            } catch (IOException e) {
                logger.error(
                        "Control interface FAILED to start on port {}: {}",
                        APPLICATION_CONTEXT.getControlPort(),
                        e.getMessage());
            }
        } else {
            logger.warn("Control interface NOT started (no -ctl <port> specified)");
        }
    }

    @Override
    public void start(Stage stage) throws Exception {
        // Opens the live log window before the icon, splash or version check.
        if (APPLICATION_CONTEXT.getLiveLogging()) liveConsole();
        stage.getIcons().add(new Image("img/norvivex-app-icon-57x57.png"));
        SplashScreenView splashScreenView = new SplashScreenView();
        SplashScreenManager splashScreenManager = new SplashScreenManager(splashScreenView);
        // Fonts are loaded and the splash shown only when the version check passes; otherwise
        // start() returns after the alert without building the login window.
        if (checkJavaVersion()) {
            Font.loadFont(
                    getClass()
                            .getResource("/fonts/Roboto-Regular.ttf")
                            .toExternalForm(),
                    12);
            Font.loadFont(
                    getClass().getResource("/fonts/Roboto-Bold.ttf").toExternalForm(), 12);
            Font.loadFont(
                    getClass().getResource("/fonts/Roboto-Light.ttf").toExternalForm(),
                    12);
            Font.loadFont(
                    getClass().getResource("/fonts/Roboto-Thin.ttf").toExternalForm(),
                    12);
            // showLoginStage runs as the splash callback, so the main window is created only after
            // the splash finishes.
            splashScreenManager.showSplashWithCallBack(stage, this::showLoginStage);
        }
    }

    // Opens a separate console window that follows the log file, so log output can be watched
    // live.
    private void liveConsole() {

        // The console launch runs on a separate single-thread executor, off the JavaFX thread.
        Executors.newSingleThreadExecutor()
                .execute(() -> {
                    String logPath = WorkingDirectoryManager.getInstance().getLogPath();
                    // Get-Content with -Wait and -Tail 10 prints the last ten lines of the log and
                    // then keeps printing new ones; the path is embedded inside single quotes.
                    String command = "PowerShell -Command \"Get-Content -Path '" + logPath + "' -Wait -Tail 10\"";
                    try {
                        logger.error("Start CONSOLE");
                        // cmd /c start opens a new console window, and /k keeps that window open
                        // after the PowerShell command is handed to it.
                        ProcessBuilder builder = new ProcessBuilder("cmd", "/c", "start", "cmd.exe", "/k", command);
                        builder.start();
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                    }
                });
    }

    // Returns true when the runtime passes the version test; on failure it shows a blocking,
    // themed alert and returns false.
    private boolean checkJavaVersion() {
        // Show an information dialog and stop if the Java version is older than 1.8.
        String versionString = System.getProperty("java.version");
        // The comparison is lexicographic: "1.7.0_80" sorts below "1.8" and fails, "1.8.0_292"
        // sorts above it as a longer string with the same prefix, and "11.0.2" passes because '1'
        // sorts after '.'.
        if (versionString.compareTo("1.8") < 0) {
            String title = Globals.mBundle.getString("java_update_needed");
            String header = Globals.mBundle.getString("java_version_out");
            String content = Globals.mBundle.getString("needed_java_version");
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(header);
            alert.setContentText(content);
            alert.getDialogPane().getStylesheets().add(getClass().getResource("/css/NorvivexTheme.css").toExternalForm());
            // The dialog's window is a Stage, which is what allows the tab icon to be added to it.
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons()
                    .add(new javafx.scene.image.Image(
                            getClass()
                                    .getResource("/img/norvivex-tab-icon-30x30.png")
                                    .toString()));
            // Blocks until the user closes the alert, and only then does start() return.
            alert.showAndWait();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void stop() throws Exception {
        // The control server is shut down here because stopApplication ends in halt, after which
        // nothing else runs.
        if (controlServer != null) {
            controlServer.shutdown();
            controlServer = null;
        }
        // An empty callback, so a normal stop launches nothing before the halt.
        stopApplication(() -> {});
    }

    // Cleanup runs in a fixed order: the map tool's external program, windows, server connection,
    // executor, persistence, the callback, the config reader, the Kotlin context, then
    // super.stop(). Any Throwable skips the remaining steps and is logged, and the finally block
    // halts the JVM in every case, so no caller ever gets control back.
    private void stopApplication(Callback beforeHaltCallback) throws Exception {
        try {
            // stop the map tool's external program
            try {
                // This has its own try/catch so that a failing plugin shutdown still lets windows,
                // connection and persistence be closed.
                MapToolJSPlugin mapToolPlugin = Globals.SERVICE.getPluginManager().getPlugin(MapToolJSPlugin.class);
                ExternalProgramController mapToolExternalController = mapToolPlugin != null ? mapToolPlugin.getExternalProgramController() : null;
                if (mapToolExternalController != null) {
                    mapToolExternalController.stop();
                }
            } catch (Throwable t) {
                logger.warn("stopApplication: map tool shutdown failed, continuing", t);
            }
            // force to close all windows
            Globals.WINDOWS_MANAGER.closeAllWindows();
            // disconnect from server
            Globals.SERVICE.disconnect();
            // The executor is shut down only after the server disconnect, while persistence is
            // still open for tasks that finish during shutdown.
            ThreadUtil.shutdownExecutorService(Globals.EXECUTOR_SERVICE, 10);
            PersistenceHolder.closeEntityManagerFactory();
            // The callback runs after persistence is closed but before the config reader is
            // closed; restart() uses this slot to start the new process.
            if (beforeHaltCallback != null) {
                beforeHaltCallback.call();
            }
            GeneratedConfig.closeReader();
            KContext.Companion.cancelation();
            super.stop();
        } catch (Throwable t) {
            logger.warn("stopApplication: cleanup failed, halting anyway", t);
            return;
        } finally {
            // halt(0) skips shutdown hooks and still exits with status 0 when cleanup failed.
            Runtime.getRuntime().halt(0);
        }
    }

    // Returns null until showLoginStage has built the window.
    public Stage getStage() {
        return this.stage;
    }

    public void showAbout() {
        AboutWindowController.show();
    }

    public void showSettings() {
        SettingsWindowController.show();
    }

    public void showPortChecker() {
        ServerCheckerController.show();
    }

    // The new process is started from inside stopApplication's callback, just before the old JVM
    // halts; on non-Windows systems nothing is started, so this only shuts the application down.
    public void restart() {
        // If we are on windows, we simply execute the EXE in the current
        // installation path
        final Callback beforeHaltCallback = () -> {
            try {
                if (OsUtils.isWindows()) {
                    String directory = PathUtils.getInstallPath();
                    // The executable name is the theme name plus ".exe"; for a theme "X" the check
                    // looks for "X.exe" in the install directory.
                    String executableName = GeneratedConfig.THEME.concat(".exe");
                    // Falls back to NorvivexDC.exe when no executable named after the theme exists
                    // in the install directory.
                    if (!(new File(directory + "/" + executableName).exists())) {
                        executableName = "NorvivexDC.exe";
                    }
                    // The new process gets the install directory as its working directory and
                    // inherits no environment overrides.
                    Runtime.getRuntime().exec(new String[] {directory + "/" + executableName}, null, new File(directory));
                }
            } catch (Exception exception) {
                logger.error(ExceptionUtils.buildStackTrace(exception));
            }
        };
        try {
            stopApplication(beforeHaltCallback);
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
        }
    }

    // Deferred with runLater so a notification can call this from any thread; focus goes to the
    // main window through Globals.APP.
    public void onFocusTakenByNotification() {
        Platform.runLater(() -> {
            Globals.APP.getStage().requestFocus();
        });
    }

    // Package-level accessor that hands back the shared service from Globals.
    NorvivexService getService() {
        return Globals.SERVICE;
    }

    // Lifts the size limits before loading the main FXML, because the login view pins the window
    // at 760 by 760.
    private void showStepM() {
        stage.setMaxWidth(Double.MAX_VALUE);
        stage.setMaxHeight(Double.MAX_VALUE);
        try {
            replaceSceneContent("/fxml/MainWindow.fxml");
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    // Returns when the active frameState already belongs to MainStage; otherwise it saves and
    // stops the current frameState and clears it, so the id check in replaceSceneContent lets the
    // swap through.
    public void displayMainWindow() {
        if (stageAlreadyCurrentOrInFlight("MainStage")) return;

        if (frameState != null) {
            frameState.save();
            frameState.stop();
            frameState = null;
        }
        // The fade-out is used only when leaving the login view; on the first show, or from any
        // other view, the swap is immediate.
        if (currentStageIsLogin()) {
            // Login → Main: fade out the Login body, then hand off to showStepM().
            fadeOutCurrentContent(this::showStepM);
        } else {
            showStepM();
        }
    }

    // True only for a non-null frameState whose id equals the requested one; a cleared frameState
    // always yields false.
    private boolean stageAlreadyCurrentOrInFlight(String stageId) {
        // True if the frame state already belongs to the requested stage.
        return frameState != null && stageId.equals(frameState.getId());
    }

    // The content node is captured before next replaces it; once the fade finishes it is hidden
    // and unmanaged so it takes no layout space, and only then does next run.
    private void fadeOutCurrentContent(Runnable next) {
        // Capture the current content before it gets replaced.
        Node content = mFrame.getContent();
        Animations.opacityOutNode(content, 100, () -> {
            content.setVisible(false);
            content.setManaged(false);
            next.run();
        });
    }

    // Un-maximises the window and shows it on the first call, since the window stays hidden until
    // this point; the 760-pixel size is applied later by replaceSceneContent.
    private void showStepL() {
        try {
            stage.setMaximized(false);
            if (!stage.isShowing()) stage.show();
            replaceSceneContent("/fxml/Login.fxml");
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    // Checks the Frame property first, then frameState, so a login view that is already shown or
    // still being installed is left alone.
    public void displayLogin() {
        // Already on the Login scene: nothing to swap.
        if (currentStageIsLogin()) return;

        if (stageAlreadyCurrentOrInFlight("LoginStage")) return;

        if (frameState != null) {
            frameState.save();
            frameState.stop();
            frameState = null;
        }
        if (currentStageIsMain()) {
            // Main → Login: fade out the MainWindow content before swapping in showStepL().
            fadeOutCurrentContent(this::showStepL);
        } else {
            showStepL();
        }
    }

    // Overload with no callback to run after the window geometry is restored.
    private void replaceSceneContent(String fxml) throws Exception {
        replaceSceneContent(fxml, null);
    }

    // Returns false unless the frame exists, holds content and its "currentStage" property is
    // "LoginStage"; between setNode(null) and the restore callback the content is null, so during
    // a swap it returns false.
    private boolean currentStageIsLogin() {
        if (mFrame == null) return false;
        if (mFrame.getContent() == null) return false;
        Object st = mFrame.getProperties().get("currentStage");
        if (st == null) return false;
        if (st.equals("LoginStage")) return true;
        return false;
    }

    private boolean currentStageIsMain() {
        if (mFrame == null) return false;
        if (mFrame.getContent() == null) return false;
        Object st = mFrame.getProperties().get("currentStage");
        if (st == null) return false;
        if (st.equals("MainStage")) return true;
        return false;
    }

    // Loads the FXML hidden, stops the old controller, creates a FrameState for the target id, and
    // only inside the restore callback shows the new node, starts its controller, sizes the window
    // and fades the node in.
    private void replaceSceneContent(String fxml, Runnable runnable) throws Exception {
        // Only return when we want the MainWindow and are currently on the MainWindow
        if (fxml.equals("/fxml/MainWindow.fxml") && mCurrentControler instanceof MainWindowController) return;

        // Map the requested fxml to its frameState stage id and refuse to
        // start a swap that targets the currently active stage.
        String stageId = fxml.equals("/fxml/MainWindow.fxml") ? "MainStage" : "LoginStage";
        if (frameState != null && frameState.getId().equals(stageId)) return;

        // The location lets relative references in the FXML resolve, and the bundle supplies its
        // localised strings.
        FXMLLoader loader = new FXMLLoader();
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        loader.setLocation(NorvivexDC.class.getResource(fxml));
        loader.setResources(Globals.mBundle);

        final Node node;
        // Close the fxml stream as soon as load() returns.
        try (final InputStream in = NorvivexDC.class.getResourceAsStream(fxml)) {
            // Loading from the stream still uses the location set above, and try-with-resources
            // closes the stream once load() returns.
            node = (Node) loader.load(in);
        }
        // The new node stays hidden and unmanaged until the restore callback installs it at zero
        // opacity and fades it in.
        node.setManaged(false);
        node.setVisible(false);

        // The old controller is stopped and destroyed before the new one is created; on the first
        // swap there is none.
        if (mCurrentControler != null) {
            mCurrentControler.onStop();
            mCurrentControler.onDestroy();
        }

        // The native handle is read from the scene, which stays the same across swaps, so the
        // frame's scene must already exist.
        hWnd = new WinDef.HWND(new Pointer(CommonUtilsKt.getPointer(mFrame.getScene())));

        // The property is updated before restore so that currentStageIsLogin and
        // currentStageIsMain already report the target view during the transition.
        frameState = new FrameState(mFrame.getScene().getWindow(), stageId);
        mFrame.getProperties().put("currentStage", stageId);
        // The two branches order the controller calls differently: the main view runs onCreate and
        // onStart before its node is inserted, while the login view runs onStart after insertion.
        if (stageId.equals("MainStage")) {
            // Main window
            mFrame.setNode(null);
            stage.isMainWindow = true;
            // The root is cached with a speed hint while the geometry is restored, and caching is
            // turned off again once the new content is installed.
            stage.getScene().getRoot().setCache(true);
            stage.getScene().getRoot().setCacheHint(CacheHint.SPEED);
            frameState.restore(true, () -> {
                if (runnable != null) runnable.run();
                stage.initScaleFunctional();
                frameState.start();
                node.setOpacity(0);
                node.setVisible(true);
                node.setManaged(true);
                // The controller is read from the loader only now, after the FXML has been loaded.
                mCurrentControler = loader.getController();
                mCurrentControler.onCreate();
                mCurrentControler.onStart();
                mFrame.scaleable = true;
                mFrame.setNode(node);
                // changeMinMaxSize runs first, and then the maximum size is lifted back to
                // unbounded.
                stage.changeMinMaxSize();
                stage.setMaxWidth(Double.MAX_VALUE);
                stage.setMaxHeight(Double.MAX_VALUE);
                stage.getScene().getRoot().setCache(false);
                // The fade-in is queued for a later pulse so that getContent returns the node that
                // was just installed.
                Platform.runLater(() -> {
                    Animations.opacityInNode(mFrame.getContent(), 100);
                });
            });
        } else {
            // other window...
            stage.isMainWindow = false;
            mFrame.setNode(null);
            frameState.restore(true, () -> {
                mCurrentControler = loader.getController();
                mCurrentControler.onCreate();
                node.setOpacity(0);
                node.setVisible(true);
                node.setManaged(true);
                mFrame.scaleable = false;
                mFrame.setNode(node);
                mCurrentControler.onStart();
                // The first runLater applies CSS and layout and then pins minimum, current and
                // maximum size at 760 by 760; the fade-in is queued in a second runLater so it
                // starts after the resize.
                Platform.runLater(() -> {
                    stage.getScene().getRoot().applyCss();
                    stage.getScene().getRoot().layout();
                    stage.setMinWidth(760);
                    stage.setMinHeight(760);
                    stage.setWidth(760);
                    stage.setHeight(760);
                    stage.setMaxWidth(760);
                    stage.setMaxHeight(760);
                    Platform.runLater(() -> {
                        Animations.opacityInNode(mFrame.getContent(), 100);
                    });
                });
            });
        }
    }

    // Builds the one application window: a Frame root with the color helper node, the theme
    // stylesheet, focus and render scale listeners, then the login view and, if the setting asks
    // for it, an iconified start.
    private void showLoginStage() {
        try {
            stage = null;
            stage = new NorvivexDCStage().getView();

            mFrame = new Frame(true);
            // The color helper node is added to the Frame before the scene is created, so it is
            // present before any view is installed.
            mFrame.getChildren().add(ColorHelper.INSTANCE.getNode());

            Scene scene = new Scene(mFrame);
            scene.getStylesheets().add("/css/NorvivexTheme.css");
            stage.setScene(scene);

            // Runs on every focus change, gain or loss, pointing the dialogs service at this
            // window's root whenever one exists.
            stage.focusedProperty().addListener(event -> {
                if (stage.getScene() != null && stage.getScene().getRoot() != null) {
                    Globals.DIALOGS_SERVICE.setRootContainer(stage.getScene().getRoot());
                }
            });
            // The 50 by 50 size lasts only until the login view pins the window at 760.
            stage.setHeight(50);
            stage.setWidth(50);

            // On a render scale change (e.g. moving to a monitor with a
            // different DPI) the size constraints are relaxed so the stage
            // can resize to its scene, and restored once the burst of
            // changes is over; playFromStart() restarts a running pause.
            InvalidationListener renderScaleCl = observable -> {
                // Each change reads the current limits, relaxes them and replaces the pause's
                // finish handler, so only the handler from the latest change restores anything.
                final double savedMinWidth = stage.getMinWidth();
                final double savedMinHeight = stage.getMinHeight();
                final double savedMaxWidth = stage.getMaxWidth();
                final double savedMaxHeight = stage.getMaxHeight();
                stage.setMinWidth(0);
                stage.setMinHeight(0);
                stage.setMaxWidth(Double.MAX_VALUE);
                stage.setMaxHeight(Double.MAX_VALUE);
                // sizeToScene is deferred so it runs after the limits above have been lifted.
                Platform.runLater(stage::sizeToScene);
                // Stopping before the handler is replaced and then restarting means the 180 ms
                // countdown always runs from the last change.
                dpiRelaxPause.stop();
                dpiRelaxPause.setOnFinished(event -> {
                    stage.setMinWidth(savedMinWidth);
                    stage.setMinHeight(savedMinHeight);
                    stage.setMaxWidth(savedMaxWidth);
                    stage.setMaxHeight(savedMaxHeight);
                });
                dpiRelaxPause.playFromStart();
            };
            // Only the horizontal render scale is watched; a DPI change updates both axes
            // together.
            stage.renderScaleXProperty().addListener(renderScaleCl);

            displayLogin();

            final ConnectionSettings connectionSettings = SETTINGS.getSettings(ConnectionSettings.class);
            // The value under key 6 is parsed with Boolean.valueOf, which is true only for "true"
            // in any case; null or any other text leaves the window as it is.
            String runMinimized = connectionSettings.getApplicationSetting(6);
            if (Boolean.valueOf(runMinimized)) {
                Globals.APP.getStage().setIconified(true);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Same as the two-argument form, without the hide/show cycle.
    public void forceOpenPluginTR(final Plugin pl) {
        forceOpenPluginTR(pl, false);
    }

    // Null until the first replaceSceneContent call.
    public WinDef.HWND gethWnd() {
        return hWnd;
    }

    // Runs on the JavaFX thread and targets the window registered under the plugin's class name,
    // falling back to the main window when none is registered.
    public void forceOpenPluginTR(final Plugin pl, final boolean forceFocus) {
        Platform.runLater(() -> {
            WindowController windowController = Globals.WINDOWS_MANAGER.getWindowById(pl.getClass().getName());
            Stage st;
            if (windowController != null) {
                st = windowController.getWindow();
            } else {
                st = getStage();
            }
            // Null when the plugin has no window and the main window has not been built yet.
            if (st == null) return;
            if (st.isIconified()) {
                st.setIconified(false);
            }
            // Hiding and re-showing the window is the stronger way to bring it forward, used only
            // when forceFocus is set.
            if (forceFocus) {
                st.hide();
                st.show();
            }

            // Toggling always-on-top raises the window above others without leaving it pinned
            // there.
            st.setAlwaysOnTop(true);
            st.setAlwaysOnTop(false);
            st.requestFocus();
        });
    }

    // Touches the window directly without runLater, so it must be called on the JavaFX thread; it
    // acts only when the window is iconified, and the forceFocus argument is not read.
    public void forceOpenRodon(boolean forceFocus) {
        Stage st = Globals.APP.stage;
        if (st == null) return;
        // A window that is not iconified is left as it is.
        if (st.isIconified()) {
            st.setIconified(false);

            st.setAlwaysOnTop(true);
            st.setAlwaysOnTop(false);
            st.requestFocus();
            return;
        }
    }
}
