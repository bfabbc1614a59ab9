/*
 * Maps zone journal subtypes between their stored string values and enum constants, and turns each
 * constant into a localized label through the journal plugin's resources.
 */
package norvivex.plugins.journal.entry.adapter.zone;

import norvivex.plugins.journal.JournalPlugin;

public enum ZoneEventType {
	CONNECT_IN_ZONE("connect_in_zone"),
	DISCONNECT_IN_ZONE("disconnect_in_zone"),
	PASS_IN("pass_in"),
	PASS_OUT("pass_out"),
	ZONE_STAY_TIME_ELAPSED("zone_stay_time_elapsed"),
	ZONE_EMPTY("zone_empty");

	/**
	 * Scans every constant in declaration order. Returns null when no stored value matches, and
	 * also for a null argument, because equals(null) is false.
	 */
	public static ZoneEventType getByValue(String value) {
		ZoneEventType[] zoneEventTypes = values();
		for ( ZoneEventType zoneEventType : zoneEventTypes ) {
			if ( zoneEventType.getValue().equals(value) ) {
				return zoneEventType;
			}
		}
		return null;
	}
	
	private final String value;

	private ZoneEventType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Each constant looks up a resource key equal to its own stored value. The default branch and
	 * the trailing null are reached only by a constant that has no case here.
	 */
	public String getLabel() {
		switch ( this ) {
		case CONNECT_IN_ZONE:
			return JournalPlugin.getResourceByName("connect_in_zone");
		case DISCONNECT_IN_ZONE:
			return JournalPlugin.getResourceByName("disconnect_in_zone");
		case PASS_IN:
			return JournalPlugin.getResourceByName("pass_in");
		case PASS_OUT:
			return JournalPlugin.getResourceByName("pass_out");
		case ZONE_STAY_TIME_ELAPSED:
			return JournalPlugin.getResourceByName("zone_stay_time_elapsed");
		case ZONE_EMPTY:
			return JournalPlugin.getResourceByName("zone_empty");
		default:
			break;
		}
		return null;
	}
}
