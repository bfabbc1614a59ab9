package norvivex.dc.window;

/**
 * The window of a plugin opened outside the main window. FrameState saves and restores its
 * always-on-top state together with its bounds.
 */
public class PluginWindow extends NorvivexWindow {
}
