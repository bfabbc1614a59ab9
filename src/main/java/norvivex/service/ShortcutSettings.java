/*
 * Registers the default key binding for each shortcut slot, indices 0 to 17, with the base
 * Settings class. Each slot gets a setting name, a JavaFX key name as its default, and a validator
 * that accepts every value.
 */
package norvivex.service;

import javafx.scene.input.KeyCode;

import norvivex.settings.Settings;

public class ShortcutSettings extends Settings
{
	/**
	 * Slots that have a named index; slots 1 to 13 are registered with literal indices.
	 */
	public static int PTT = 0;
	public static int SWITCH_AUDIO_DEVICE = 14;
	public static int SWITCH_ZONE = 15;
	public static int FIRST_TO_ANSWER = 16;
	public static int DECLINE_DYNAMIC_CALL = 17;

	public ShortcutSettings()
	{
		registerSetting(PTT, "ptt", KeyCode.ESCAPE.getName(), v -> true);
		registerSetting(1, "chat", KeyCode.F1.getName(), v -> true);
		registerSetting(2, "ofs", KeyCode.F2.getName(), v -> true);
		registerSetting(3, "dguc", KeyCode.F3.getName(), v -> true);
		registerSetting(4, "emergencyJournal", KeyCode.F4.getName(), v -> true);
		registerSetting(5, "loneWorker", KeyCode.F5.getName(), v -> true);
		registerSetting(6, "journal", KeyCode.F6.getName(), v -> true);
		registerSetting(7, "serverRecord", KeyCode.F7.getName(), v -> true);
		registerSetting(8, "record", KeyCode.F8.getName(), v -> true);
		registerSetting(9, "fptt", KeyCode.F9.getName(), v -> true);
		registerSetting(10, "emctt", KeyCode.F10.getName(), v -> true);
		// Gets an empty default instead of a key name, as zone switching below does.
		registerSetting(11, "detailedMap", "", v -> true);
		registerSetting(12, "callQueue", KeyCode.F12.getName(), v -> true);
		// F11 goes to slot 13 while slot 12 holds F12, so function keys do not follow slot order
		// here.
		registerSetting(13, "indoor", KeyCode.F11.getName(), v -> true);
		registerSetting(SWITCH_AUDIO_DEVICE, "audioDeviceSwitch", KeyCode.NUMPAD0.getName(), v -> true);
		registerSetting(SWITCH_ZONE, "zoneSwitch", "", v -> true);
		registerSetting(FIRST_TO_ANSWER, "firstToAnswer", KeyCode.NUMPAD1.getName(), v -> true);
		registerSetting(DECLINE_DYNAMIC_CALL, "declineDynamicCall", KeyCode.NUMPAD2.getName(), v -> true);
	}
}
