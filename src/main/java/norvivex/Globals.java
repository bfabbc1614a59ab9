/*
 * Holds the application's process-wide shared objects and settings as static fields: service
 * singletons, executors, the event bus, resource bundles, date formats, fonts and runtime display
 * flags. Everything is built when the class first loads, with field initializers and static blocks
 * running in textual order. The locale-dependent bundles therefore call getLocale() before the
 * first static block runs, and NorvivexDC.SETTINGS must be readable at that point. The first
 * static block picks the display name from the build type, derives the local-run and bin-folder
 * values and sets the voice save path. The second static block loads the bundled font and builds
 * the shared sizes.
 */
package norvivex;

import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.text.Font;

import org.slf4j.LoggerFactory;

import norvivex.dc.common.ThreadUtil;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.journal.StandardUserNotificationManger;
import norvivex.dc.journal.UserNotificationManager;
import norvivex.dc.window.WindowsManager;
import norvivex.modules.audio.AudioEngine;
import norvivex.modules.audio.JavaAudioEngine;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.modules.player_video.data.sample.LocalMediaSampleRepository;
import norvivex.service.DebugSettings;
import norvivex.service.GongController;
import norvivex.service.LanguageSettings;
import norvivex.service.NorvivexFocusManager;
import norvivex.service.NorvivexService;
import norvivex.service.dialogs.DialogsService;

public class Globals {

    /**
     * Assigned in the first static block from GeneratedConfig.TYPE.
     */
    public static String        NAME;

    public static final int PROTOCOL_VERSION  = 328195;

    public static final String IMG_PATH = "img/";

    /**
     * Unlike the language bundles below, this is looked up with the JVM default locale, not
     * getLocale().
     */
    public static final ResourceBundle SVG_BUNDLE  = ResourceBundle.getBundle("svgs");

    /**
     * kk is the 1–24 hour field, so a time just after midnight prints as 24:05:30 rather than
     * 00:05:30.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("kk:mm:ss");

    /**
     * Uses the same 1–24 hour field as TIME_FORMAT, followed by day.month.year, and is shared as a
     * raw pattern as well as through DATE_FORMAT.
     */
    public static final String MAIN_DATETIME_FORMAT = "kk:mm dd.MM.yyyy";

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( MAIN_DATETIME_FORMAT );

    public static final NorvivexService SERVICE = new NorvivexService();

    public static final DialogsService DIALOGS_SERVICE = new DialogsService();

    public static final NorvivexFocusManager FOCUS_PROVIDER = new NorvivexFocusManager();

    public static final String PATH_CSS_NORVIVEX = "/css/NorvivexTheme.css";

    public static final ExecutorService EXECUTOR_SERVICE = ThreadUtil.newBoundedCachedThreadPool(
        64, "norvivex-bg");

    /** Virtual-thread-per-task executor for background work. */
    public static final ExecutorService VIRTUAL_EXECUTOR_SERVICE =
        Executors.newVirtualThreadPerTaskExecutor();

    public static final WindowsManager WINDOWS_MANAGER = new WindowsManager();

    /** Application-wide event bus. */
    public static final EventBus EVENT_BUS = new EventBus();

    public static final UserNotificationManager NOTIFICATION_MANAGER = new StandardUserNotificationManger();

    public static final GongController GONG_CONTROLLER = new GongController();

    public static final String BIN_FOLDER;

    public static final String REPORT_URL = "https://SENTRY_PUBLIC_KEY@SENTRY_ORG.ingest.sentry.io/SENTRY_PROJECT_ID";

    public static final String TLS_ALGORITHM = "TLSv1.2";

    public static final String APPLICATION_TYPE_TRODON = "TRSMART";
    public static final String APPLICATION_TYPE_TFLEX  = "TRPTT";
    public static final String APPLICATION_TYPE_TRPRO  = "WUNDERKIND-TRPro";

    private static final boolean LOCAL_RUN;

    /**
     * volatile so that a NorvivexDC assigned on one thread is seen by other threads without extra
     * locking.
     */
    public static volatile NorvivexDC APP;
    public static boolean MAPTOOL_STATE = false;

    /**
     * Cache for getLocale(); null until the first call.
     */
    private static Locale locale;
    /**
     * The first getLocale() call resolves and caches the locale from NorvivexDC.SETTINGS. Those
     * settings must therefore be readable when Globals is first loaded. The bundles below reuse
     * the cached locale.
     */
    public static ResourceBundle mBundle = ResourceBundle.getBundle( "lang.norvivex", getLocale() );
    public static ResourceBundle mBundleBrand = ResourceBundle.getBundle( "lang.brand", getLocale() );     // Used for the display text to be localized and branded.

    public static final ResourceBundle NOTIFICATION_BUNDLE = ResourceBundle.getBundle( "lang.ErrorMessages", getLocale() );

    public static final ResourceBundle dialogBundle = ResourceBundle.getBundle( "lang.DialogsWindow", getLocale() );

    private static boolean onCallState;

    static {
        // An unknown build type throws here, and Globals then fails to initialize with
        // ExceptionInInitializerError. The String switch compiles because the three type constants
        // are compile-time constants.
        switch ( GeneratedConfig.TYPE ) {
            case APPLICATION_TYPE_TRODON: {
                NAME = "T.RODON";
                break;
            }
            case APPLICATION_TYPE_TFLEX: {
                NAME = "T.FLEX";
                break;
            }
            case APPLICATION_TYPE_TRPRO: {
                NAME = "TRPro";
                break;
            }
            default: throw new RuntimeException( "Unknown app type." );
        }

        String localRunValue = System.getProperty( "NORVIVEX_LOCAL_RUN" );

        // True only for exactly "true"; equals is case-sensitive, so "TRUE" or a missing property
        // means this is not a local run.
        LOCAL_RUN = localRunValue != null && localRunValue.equals( "true" );

        // In a local run this is the norvivex.BIN_FOLDER property, which is null if unset. Otherwise
        // it is "<user.dir>/bin".
        BIN_FOLDER = LOCAL_RUN ? System.getProperty( "norvivex.BIN_FOLDER" ) : String.format( "%s/bin", System.getProperty( "user.dir" ) );

        // Runs at class load, after the bundles and the fields declared above it; the voice folder
        // from the working directory becomes the default sample save location.
        LocalMediaSampleRepository.setDefaultSavePath( WorkingDirectoryManager.getInstance().createFolderInWorkingDirectoryIfNotExist( "voice" ) );
    }

    /**
     * Repeats the class-load step: it asks WorkingDirectoryManager for the voice folder again and
     * passes it to LocalMediaSampleRepository.
     */
    public static void updateVoicePath() {
        LocalMediaSampleRepository.setDefaultSavePath( WorkingDirectoryManager.getInstance().createFolderInWorkingDirectoryIfNotExist( "voice" ) );
    }

    public static boolean isOnVCallState() {
        return onCallState;
    }

    public static void setOnVCallState( boolean onVCallState ) {
        Globals.onCallState = onVCallState;
    }

    /**
     * Computes the locale lazily and caches it; synchronized so that concurrent first callers run
     * createLocale() only once. The first call comes from the mBundle initializer while Globals is
     * still loading.
     */
    public static synchronized Locale getLocale() {
        if ( locale == null ) {
            locale = createLocale();
        }
        return locale;
    }

    public static void initLogger() {
        createLogFolderIfNotExist();
    }

    /**
     * Builds "<working dir>/log/" and resolves it against the current directory, and Path.resolve
     * keeps an absolute working-directory path unchanged. Files.createDirectory creates only the
     * last level, so the parent must already exist; any IOException is logged, not thrown.
     */
    private static void createLogFolderIfNotExist() {
        String logPath = String.format( "%s/log/", WorkingDirectoryManager.getInstance().getPath() );
        Path   path    = Paths.get( "" ).toAbsolutePath().resolve( logPath );
        if ( Files.exists( path ) ) {
            return;
        }
        try {
            Files.createDirectory( path );
        }
        catch ( IOException e ) {
            LoggerFactory.getLogger( Globals.class ).error( e.getMessage() );
        }
    }

    /**
     * Searches the brand bundle first, then the main language bundle, then the SVG bundle, so a
     * brand entry overrides a main entry with the same key. A key found in none comes back as "#"
     * plus the key, e.g. "foo" gives "#foo", so a missing entry shows in the UI instead of
     * throwing MissingResourceException.
     */
    public static String getLocalisedString( String bundleString ) {
        String value;
        if ( mBundleBrand.containsKey( bundleString ) )
            value = mBundleBrand.getString( bundleString );
        else if ( mBundle.containsKey( bundleString ) ) {
            value = mBundle.getString( bundleString );
        } else if ( SVG_BUNDLE.containsKey( bundleString ) ) {
            value = SVG_BUNDLE.getString( bundleString );
        } else
            value = "#" + bundleString;
        return value;
    }

    /**
     * Converts the LANGUAGE_ID setting through LanguageSettings.createLocale. If the setting is
     * absent or converts to null, it falls back to the JVM default locale.
     */
    private static Locale createLocale() {
        Locale          resolvedLocale   = null;
        LanguageSettings languageSettings = NorvivexDC.SETTINGS.getSettings( LanguageSettings.class );
        String          localeString    = languageSettings.getApplicationSetting( LanguageSettings.LANGUAGE_ID );
        if ( localeString != null ) {
            resolvedLocale = languageSettings.createLocale( localeString );
        }
        resolvedLocale = (resolvedLocale != null) ? resolvedLocale : Locale.getDefault();
        return resolvedLocale;
    }

    /**
     * Replaced as a whole by setAudioVideoSettings; starts as a fresh AudioSettings.
     */
    public static AudioSettings AUDIO_VIDEO_SETTING = new AudioSettings();

    /**
     * An instance method, unlike the rest of the class; it only forwards to the shared SERVICE.
     */
    public AudioEngine getAudioEngine() {
        return SERVICE.getAudioEngine();
    }

    /**
     * A null argument is ignored, and the previous settings stay in place.
     */
    public static void setAudioVideoSettings( AudioSettings fromJson ) {
        if ( fromJson != null )
            AUDIO_VIDEO_SETTING = fromJson;
    }

    public static String alternateAudioOutputFromSetting = "";

    /**
     * Debug mode — a diagnostic toggle that can be flipped at runtime. Enables the audio diagnostic
     * logging via {@link JavaAudioEngine#setDiagnosticLogging}. Read from {@link DebugSettings}
     * by {@link #refreshDebugMode()}.
     */
    private static volatile boolean debugMode = false;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode( boolean debugMode ) {
        Globals.debugMode = debugMode;
        // Keep the audio diagnostic logs carried by debug mode in sync.
        JavaAudioEngine.setDiagnosticLogging( debugMode );
    }

    /**
     * Re-reads the persisted debug-mode flag from {@link DebugSettings} and applies it.
     * Keeps the last known value on any read error.
     */
    public static void refreshDebugMode() {
        try {
            DebugSettings settings = NorvivexDC.SETTINGS.getSettings( DebugSettings.class );
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
            // different value turns debug mode off.
            setDebugMode( Boolean.parseBoolean(
                settings.getApplicationSetting( DebugSettings.SettingsKeys.OPTIONAL_DEBUG_MODE.getKey() ) ) );
        }
        catch ( Exception ex ) {
            LoggerFactory.getLogger( Globals.class ).warn(
                "Could not read the debug-mode setting, keeping {}: {}", debugMode, ex.getMessage() );
        }
    }

    /**
     * These display flags are volatile so a change made on one thread is visible to readers on
     * other threads. Each is a plain get/set pair with no side effects, unlike setDebugMode.
     */
    private static volatile boolean showUserIDs = false;
    private static volatile boolean showGroupIdx = false;

    private static volatile boolean showCallsInMainWin = false;
    private static volatile boolean showCallsInPan = false;

    public static void setShowUserIds( boolean setShowUserIDs ) {
        showUserIDs = setShowUserIDs;
    }

    public static boolean isShowUserIDs() {
        return showUserIDs;
    }

    public static boolean isShowGroupIdx() {
        return showGroupIdx;
    }

    public static void setShowGroupIdx( boolean showGroupIdx ) {
        Globals.showGroupIdx = showGroupIdx;
    }

    public static void setShowCallsInMainWin( boolean showCallsInMainWin ) {
        Globals.showCallsInMainWin = showCallsInMainWin;
    }

    public static void setShowCallsInPan( boolean showCallsInPan ) {
        Globals.showCallsInPan = showCallsInPan;
    }

    public static boolean isShowCallsInMainWin() {
        return showCallsInMainWin;
    }

    public static boolean isShowCallsInPan() {
        return showCallsInPan;
    }

    private static final String ROBOTO_MEDIUM_FAMILY;

    public static Font R_MEDIUM_10;
    public static Font R_MEDIUM_12;
    public static Font R_MEDIUM_14;
    public static Font R_MEDIUM_18;
    public static Font R_MEDIUM_24;
    public static Font R_MEDIUM_80;

    static {
        // Font.loadFont returns null when the font can't be loaded, and the family then falls back
        // to "System". Size 12 matters only for the load; the six sizes below reuse just the
        // family name.
        Font robotoMediumFont = Font.loadFont( Globals.class.getResource( "/fonts/Roboto-Medium.ttf" ).toExternalForm(), 12 );
        ROBOTO_MEDIUM_FAMILY = ( robotoMediumFont != null ) ? robotoMediumFont.getFamily() : "System";
        R_MEDIUM_10 = Font.font( ROBOTO_MEDIUM_FAMILY, 10 );
        R_MEDIUM_12 = Font.font( ROBOTO_MEDIUM_FAMILY, 12 );
        R_MEDIUM_14 = Font.font( ROBOTO_MEDIUM_FAMILY, 14 );
        R_MEDIUM_18 = Font.font( ROBOTO_MEDIUM_FAMILY, 18 );
        R_MEDIUM_24 = Font.font( ROBOTO_MEDIUM_FAMILY, 24 );
        R_MEDIUM_80 = Font.font( ROBOTO_MEDIUM_FAMILY, 80 );
    }
}
