/*
 * Decides from three plain values whether the bottom bar shows the mini calls button.
 */
package norvivex.dc.ptt;

/**
 * When the bottom bar shows the mini "my calls" button.
 */
public final class BottomBarCallsVisibility {

	private BottomBarCallsVisibility() {
	}

	/**
	 * Only while calls are not listed in the side panel anyway, the user has at least one call
	 * and the BC panel, which lists the calls itself, is closed.
	 */
	public static boolean isMiniButtonVisible(boolean showCallsInPan, int tempCount, boolean bcSelected) {
		// For example, showCallsInPan false, tempCount 2 and bcSelected false give true; a count
		// of 0 gives false.
		return !showCallsInPan && tempCount > 0 && !bcSelected;
	}
}
