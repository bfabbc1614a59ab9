/*
 * Starts an external map tool program in a background task and stops it on request. execute hands
 * runApplication to the shared executor and returns true at once. runApplication builds
 * command-line arguments from the current user, plugins and server config, picks a batch or shell
 * script by platform and by a server config value, launches it, discards its output and blocks
 * until it exits, then calls onProgramStop. kill destroys the stored process handle and, on
 * Windows, also kills two program images by name. The process field is written by the background
 * task and read by kill.
 */
package norvivex.plugins.maptooljs.externalcontrollers.program;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.GeneratedConfig;
import norvivex.Globals;
import norvivex.WorkingDirectoryManager;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.OsUtils;
import norvivex.dc.common.ProcessUtils;
import norvivex.model.User;
import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.plugins.tiles_server.SourceTilesPlugin;

/**
 * Launches the external Qt map tool program and stops it again.
 */
public class QtProgramController extends ExternalProgramController {
    private static final Logger logger = LoggerFactory.getLogger(QtProgramController.class.getName());

    /**
     * Handle of the launched script, set by each run of runApplication; null until the first
     * launch and still holding the last handle after the program exits.
     */
    private Process process;


    @Override
    protected boolean execute() {
        // Launch runs off the caller's thread because runApplication blocks in waitFor until the
        // program ends, so the true returned here only means the task was queued.
        Globals.EXECUTOR_SERVICE.execute(this::runApplication);

        return true;
    }

    @Override
    protected void kill() {
        logger.warn("Killing maptool process...");
        // Null before the first launch. The Windows name-based kills below do not depend on this
        // handle, so they run even when no handle is held.
        if (process != null) process.destroy();
        try {
            if (OsUtils.isWindows()) {
                if (ProcessUtils.isProcessRunning("map-tools.exe")) {
                    ProcessUtils.killProcess("map-tools.exe");
                }

                if (ProcessUtils.isProcessRunning("MapTool.exe")) {
                    ProcessUtils.killProcess("MapTool.exe");
                }
            }
        } catch (Exception e) {
            // Errors from the name-based checks and kills are printed and swallowed, so kill does
            // not throw from them.
            e.printStackTrace();
        }
    }

    private void runApplication() {
        try {
            QtProgramArguments arguments = createQtProgramArguments();
            // A gm_lk server config that is neither null nor "" selects the run_map_tools script;
            // otherwise the run_maptool script is used.
            final Boolean isGoogleMapsApiKey = !StringUtils.isEmpty(Globals.SERVICE.getServerManager().getConfig("gm_lk"));

            if (OsUtils.isWindows()) {
                if (isGoogleMapsApiKey) 
                    process = Runtime.getRuntime().exec(
                        ArrayUtils.addAll(new String[] {Globals.BIN_FOLDER + "/run_map_tools.bat"},
                                arguments.toArguments()));
                else 
                    process = Runtime.getRuntime().exec(
                        ArrayUtils.addAll(new String[] {Globals.BIN_FOLDER + "/run_maptool.bat"},
                                arguments.toArguments()));
            }  else {
                // On Unix the script receives the bin folder as its first argument, ahead of the
                // program arguments; the Windows scripts get only the program arguments.
                if (OsUtils.isUnix()) {
                    if (isGoogleMapsApiKey) 
                        process = Runtime.getRuntime().exec(
                            ArrayUtils.addAll(new String[] {Globals.BIN_FOLDER + "/run_map_tools.sh", Globals.BIN_FOLDER},
                                    arguments.toArguments()));
                    else
                        process = Runtime.getRuntime().exec(
                            ArrayUtils.addAll(new String[] {Globals.BIN_FOLDER + "/run_maptool.sh", Globals.BIN_FOLDER},
                                    arguments.toArguments()));
                } else {
                    // This RuntimeException is not caught by the IOException handler below, so it
                    // ends the task with no notification and no onProgramStop call.
                    throw new RuntimeException("Trying to run external item on an unknown platform");
                }
            }

            // Both pipes are read to the end on their own daemon threads; a child whose output is
            // never read can block once the pipe buffer fills, which would stall waitFor.
            drainStream(process.getInputStream());
            drainStream(process.getErrorStream());
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                logger.error(e.getMessage());
                e.printStackTrace();
            } finally {
                // The finally block runs onProgramStop whether waitFor returns normally or is
                // interrupted.
                logger.warn("maptool is stopped");
                onProgramStop();
            }
        } catch (IOException e) {
            // An IOException from starting the script lands here; the user is notified and
            // onProgramStop is not called.
            Globals.NOTIFICATION_MANAGER
                    .error(Globals.NOTIFICATION_BUNDLE.getString("failed_to_start_ext_app"), e);
            logger.error(String.format("Failed to start MapTool app. %s", ExceptionUtils.buildStackTrace(e)));
        }
    }

    /**
     * Reads and discards the stream in 8192-byte chunks until end of stream, then closes it
     * through try-with-resources; a read error just ends the thread.
     */
    private static void drainStream(InputStream in) {
        Thread t = new Thread(() -> {
            try (InputStream s = in) {
                byte[] buf = new byte[8192];
                while (s.read(buf) != -1) {
                    // discard
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader still blocked on a live pipe does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    @NotNull
    private QtProgramArguments createQtProgramArguments() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        QtProgramArguments arguments = new QtProgramArguments();

        // With no current user the default arguments are returned, so none of the port, tile,
        // locale or flag setters run.
        if (currentUser == null) {
            return arguments;
        }

        MapToolJSPlugin mapToolJSPlugin = Globals.SERVICE.getPluginManager().getPlugin(MapToolJSPlugin.class);
        SourceTilesPlugin sourceTilesPlugin = Globals.SERVICE.getPluginManager().getPlugin(SourceTilesPlugin.class);
        boolean userLocal = sourceTilesPlugin.isUseLocalTiles();
		
		// InfSoft
        Boolean isServerConfigSat = !StringUtils.isEmpty(Globals.SERVICE.getServerManager().getConfig("sat"));
        // "1".equals tolerates a null config value; any other value, null included, counts as off.
        Boolean isCurrentUserConfigAllowIh = "1".equals(currentUser.getConfig("allow_ih"));
        Boolean isCurrentUserConfigAlin = "1".equals(currentUser.getConfig("alin"));

        arguments.setMapPort(mapToolJSPlugin.getActiveServerPort());
        arguments.setCommunicationPort(getCommunicationPort());
        arguments.setUseLocalTiles(userLocal);
        arguments.setLogFolderName(WorkingDirectoryManager.getInstance().getPath());
        arguments.setLocale(Globals.getLocale().toString());
        // Simplified mode depends only on the THEME constant, not on the user.
        if ("PTT100".equals(GeneratedConfig.THEME)) {
            arguments.setSimplifiedMode();
        }
        
        // All three must hold: for example sat set, allow_ih "1" and alin "0" leaves the flag
        // unset.
        if (isServerConfigSat && isCurrentUserConfigAllowIh && isCurrentUserConfigAlin) {
            arguments.setCanShowInfsoft();
        }

        arguments.setTileServer(sourceTilesPlugin.getTileServer());
        arguments.setTileServerToken(sourceTilesPlugin.getTileServerToken());
        // The zoom value is passed as its decimal string, e.g. 18 becomes "18".
        arguments.setMaxZoom(String.valueOf(Globals.SERVICE.getPluginManager().getPlugin(SourceTilesPlugin.class).getValidZoomValue()));
		
        return arguments;
    }

}
