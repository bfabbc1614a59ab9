package norvivex.dc.ptt;

/**
 * Which list the main window shows beside the PTT bar: the channels, or the users while the BC
 * panel is open.
 */
public enum OpenTabEnum {
	CHANNELS,
	USERS
}
