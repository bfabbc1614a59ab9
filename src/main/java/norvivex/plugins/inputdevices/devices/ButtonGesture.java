/*
 * The two edges a polled button can report, passed to Device.getOperation to choose an action.
 */
package norvivex.plugins.inputdevices.devices;

/**
 * What a device button did since the last poll.
 */
public enum ButtonGesture {
	Press,
	Release
}
