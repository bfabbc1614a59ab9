/*
 * Routes key events of the PTT bar's window to the shortcut actions. install hooks one shared
 * filter into whichever scene the node sits in. onKey then compares the key's name with the
 * configured shortcuts in a fixed priority: PTT, audio device switch, first to answer, channel
 * volume keys, and last the tool bar keys of enabled plugins. A matched key is consumed on every
 * event type, but its action runs only on press, except PTT, which also acts on release.
 */
package norvivex.dc.ptt;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyEvent;

import norvivex.Globals;
import norvivex.dc.common.operations.SwitchAudioDeviceOperation;
import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.Plugin;
import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.service.ShortcutSettings;

/**
 * The keyboard shortcuts of the window of the PTT bar. The PTT key (ShortcutSettings "ptt",
 * Esc by default) acts like pressing and releasing the PTT button; the audio device switch key
 * ("audioDeviceSwitch", numpad 0) swaps to the alternate audio devices and back; the first-to-answer
 * key ("firstToAnswer", numpad 1) answers as the call queue's first to answer; a channel's volume
 * up or down key (its sound settings) turns that channel's volume up or down; a plugin's key (its
 * getShortcutIndex) acts like its tool bar button. The keys are read at each key event, so a
 * changed shortcut applies at once.
 */
public final class AudioShortcuts {

	private AudioShortcuts() {
	}

	/** Listens for the shortcuts in the scene of the node, once the node is in one. */
	public static void install(Node node) {
		// One filter instance is kept so the same reference can later be removed from a scene the
		// node leaves.
		EventHandler<KeyEvent> filter = AudioShortcuts::onKey;
		node.sceneProperty().addListener((observable, oldScene, newScene) -> {
			if (oldScene != null) {
				oldScene.removeEventFilter(KeyEvent.ANY, filter);
			}
			if (newScene != null) {
				newScene.addEventFilter(KeyEvent.ANY, filter);
			}
		});
		// The scene listener fires only on changes, so a node that is already in a scene needs the
		// filter added here.
		Scene scene = node.getScene();
		if (scene != null) {
			scene.addEventFilter(KeyEvent.ANY, filter);
		}
	}

	private static void onKey(KeyEvent event) {
		ShortcutSettings shortcuts = NorvivexDC.SETTINGS.getSettings(ShortcutSettings.class);
		// Matching uses the KeyCode's display name, for example "Esc" for Escape, so the stored
		// shortcut strings must hold the same names.
		String key = event.getCode().getName();
		ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
		if (key.equals(shortcuts.getApplicationSetting(ShortcutSettings.PTT))) {
			if (event.getEventType() == KeyEvent.KEY_PRESSED) {
				// Like the button, whose presses are dropped while PTT can't be requested.
				if (Globals.SERVICE.getPttManager().canRequestOrTogglePtt()) {
					Globals.GONG_CONTROLLER.onPttPressed();
				}
			} else if (event.getEventType() == KeyEvent.KEY_RELEASED) {
				// Releases are not gated by canRequestOrTogglePtt, so onPttReleased runs even when
				// the matching press was dropped.
				Globals.GONG_CONTROLLER.onPttReleased();
			}
			// KeyEvent.ANY also covers KEY_TYPED, so every event of the PTT key is consumed here
			// and none reaches the focused control.
			event.consume();
		} else if (key.equals(shortcuts.getApplicationSetting(ShortcutSettings.SWITCH_AUDIO_DEVICE))) {
			if (event.getEventType() == KeyEvent.KEY_PRESSED) {
				new SwitchAudioDeviceOperation(true).run();
			}
			event.consume();
		} else if (key.equals(shortcuts.getApplicationSetting(ShortcutSettings.FIRST_TO_ANSWER))) {
			CallQueuePlugin callQueuePlugin = Globals.SERVICE.getPluginManager().getPlugin(CallQueuePlugin.class);
			// The key is consumed even when there is no call queue plugin, so it never falls
			// through to the volume or plugin keys.
			if (event.getEventType() == KeyEvent.KEY_PRESSED && callQueuePlugin != null) {
				callQueuePlugin.doFirstToAnswer();
			}
			event.consume();
		} else if (channelPlugin != null && channelPlugin.shortcutVolumeAlreadyExists(key)) {
			if (event.getEventType() == KeyEvent.KEY_PRESSED) {
				channelPlugin.onVolumeShortcut(key);
			}
			event.consume();
		} else {
			for (Plugin plugin : Globals.SERVICE.getPluginManager().getEnabledPlugins()) {
				ToggleButton button = plugin.getToolbarButton();
				// Only plugins whose button is currently in a scene react. The first match wins
				// and ends the loop, and a key that matches nothing is left unconsumed.
				if (plugin.getShortcutIndex() != null && button != null && button.getScene() != null
						&& key.equals(shortcuts.getApplicationSetting(plugin.getShortcutIndex()))) {
					if (event.getEventType() == KeyEvent.KEY_PRESSED) {
						button.fire();
					}
					event.consume();
					return;
				}
			}
		}
	}
}
