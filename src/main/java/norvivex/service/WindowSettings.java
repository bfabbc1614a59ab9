/*
 * Registers the single window-geometry setting, giving it a default state that parses.
 */
package norvivex.service;

import norvivex.settings.Settings;

/**
 * Window geometry, one entry per window id under key 0 (the id is the argument), in FrameState's
 * form "maximised;screenX;screenY;screenW;screenH;windowX;windowY;windowW;windowH;alwaysOnTop".
 */
public class WindowSettings extends Settings {

    /**
     * A window never saved before is taken as a 1255x695 window centred on a 1920x1080 screen at
     * the origin. FrameState restores and saves only parsable entries, so the default must parse.
     */
    private static final String DEFAULT_STATE = "false;0.0;0.0;1920.0;1080.0;332.5;192.5;1255.0;695.0;false";

    public WindowSettings() {
        // Passes null as the validator, so this class places no check of its own on stored states.
        registerSetting(0, "windowState", DEFAULT_STATE, null);
    }
}
