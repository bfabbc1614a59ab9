/*
 * Ends the current user's call. It first asks for PTT to be released, then, based on the user's
 * current channel, either releases that channel and ends any video call bound to it, or stops an
 * individual call. Emergency temporary channels are left in place, and failures after the PTT step
 * are logged instead of thrown.
 */
package norvivex.dc.common.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.video_call.VideoCallPlugin;
import norvivex.service.NorvivexService;

/**
 * Terminates the current call: releases PTT, then either stops the individual call or
 * releases the current group/temporary/video channel.
 */
public class TerminateCallOperation implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(TerminateCallOperation.class);

    @Override
    public void run() {
        NorvivexService.PttManager pttManager = Globals.SERVICE.getPttManager();
        if (pttManager != null) {
            // This runs before the channel lookup, so PTT is released even when there is no call
            // to end.
            pttManager.requestOrTogglePtt(false, false);
        }

        try {
            User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
            Channel ch = currentUser != null ? currentUser.getChannel() : null;
            // No user or no channel returns early, which also skips the closing log line.
            if (ch == null) {
                return;
            }
            if (ch.isTemporary() && ch.getConfig("emergency") != null) {
                // Emergency calls cannot be terminated
                return;
            }
            // The channel kinds listed here go through the main window release; every other
            // channel falls through to the individual-call path.
            if (ch.isTemporary() || ch.isBroadcast() || ch.isFDX() || ch.isPTV()
                    || ch.isPTVM() || ch.isVideo() || ch.isVideoStream()) {
                MainWindowController.getInstance().releaseChannel(ch);
                VideoCallPlugin callPlugin = Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class);
                if (callPlugin != null) {
                    callPlugin.endCallByChannel(ch);
                }
            } else {
                PttTools.stopIndividualCallIfNeeded();
            }
        } catch (Exception e) {
            logger.warn("Failed to terminate individual call: {}", e.getMessage());
        }

        // Reached when a non-emergency channel was handled or an exception was caught.
        logger.info("Terminate call requested via USB device");
    }
}
