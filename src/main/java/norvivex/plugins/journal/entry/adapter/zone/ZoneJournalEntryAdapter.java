/*
 * Presents a zone-type journal entry through the journal adapter interface. The constructor parses
 * the entry's JSON data once and keeps the event subtype, user id and zone bean. The getters then
 * build the type text, subtype label and a multi-line description from that cached state.
 * getDescription dispatches on the event type to one builder per event. Each builder takes that
 * event's message from the zone properties and passes it, with the zone name, to buildDescription,
 * which adds a user line when the user id resolves to a user. Position and floor are not provided
 * and return null.
 */
package norvivex.plugins.journal.entry.adapter.zone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import norvivex.Globals;
import norvivex.dc.common.TimeUtils;
import norvivex.model.User;
import norvivex.plugins.journal.JournalPlugin;
import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.plugins.journal.entry.JournalEntryType;
import norvivex.plugins.journal.entry.adapter.JournalEntryAdapter;
import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;
import norvivex.plugins.maptooljs.bean.zone.ZonePropertiesBean;
import norvivex.plugins_common.local_map.position.GpsPosition;

public class ZoneJournalEntryAdapter implements JournalEntryAdapter
{
	private final JournalEntry journalEntry;
	private final ZoneEventType zoneEventType;
	private final int userId;
	private final ZoneBean zoneBean;
	
	public ZoneJournalEntryAdapter(JournalEntry journalEntry) {
		this.journalEntry = journalEntry;
		// An unknown subtype leaves this null, which makes getSubtypeText and getDescription
		// return null.
		this.zoneEventType = ZoneEventType.getByValue(journalEntry.getSubtype());
		// org.json throws a JSONException when the data is not a JSON object.
		JSONObject jsonObject = new JSONObject(journalEntry.getData());
		JSONObject zoneObject = jsonObject.has("zone") ? jsonObject.getJSONObject("zone") : null;
		// A missing "id" gives 0, which buildDescription treats as "no user".
		this.userId = jsonObject.has("id") ? jsonObject.getInt("id") : 0;
		final String zoneJson = zoneObject != null ? zoneObject.toString() : null;
		// zoneBean stays null when the data has no "zone" object. Otherwise the zone object is
		// re-serialized and mapped with the map plugin's shared Gson.
		this.zoneBean = StringUtils.isNotBlank(zoneJson)
				? MapToolJSPlugin.GSON.fromJson(zoneJson, ZoneBean.class)
				: null;
	}

	@Override
	public int getId() {
		return journalEntry.getId();
	}

	@Override
	public JournalEntryType getJournalEntryType() {
		return JournalEntryType.ZONE;
	}

	@Override
	public String getTypeAndSubtypeText() {
		String typeText = getTypeText();
		String subtypeText = getSubtypeText();
		return StringUtils.isNotBlank(subtypeText)
				? String.format("%s: %s", typeText, subtypeText)
				: typeText; 
	}

	@Override
	public String getTypeText() {
		return getJournalEntryType().getLabel();
	}

	@Override
	public String getSubtypeText() {
		if (zoneEventType != null) {
			return zoneEventType.getLabel();
		}
		return null;
	}

	@Override
	public int getUserId() {
		return userId;
	}

	@Override
	public long getDateTime() {
		// Converts the entry's creation timestamp to epoch milliseconds with TimeUtils.
		return TimeUtils.getTimeMillis(journalEntry.getCreateDateTime());
	}

	@Override
	public GpsPosition getPosition() {
		return null;
	}

	@Override
	public String getDescription() {
		if ( zoneEventType == null ) {
			return null;
		}
		// The default branch cannot be reached by a non-null value, since null returns above and
		// every constant has its own case.
		switch ( zoneEventType ) {
		case CONNECT_IN_ZONE:
			return getConnectInZoneDescription();
		case DISCONNECT_IN_ZONE:
			return getDisconnectInZoneDescription();
		case PASS_IN:
			return getPassInDescription();
		case PASS_OUT:
			return getPassOutDescription();
		case ZONE_STAY_TIME_ELAPSED:
			return getZoneStayTimeElapsedDescription();
		case ZONE_EMPTY:
			return getZoneEmptyDescription();
		default:
			return null;
		}
	}

	@Override
	public Integer getFloor() {
		return null;
	}
	
	/**
	 * This pattern is shared by all six builders. A non-blank message becomes "<localized message
	 * label>: <text>", and a blank or null one becomes "", which buildDescription then leaves out.
	 */
	private String getConnectInZoneDescription() {
		final ZonePropertiesBean properties = zoneBean.getProperties();
		String message = properties.getCheckConnectMessage();
		message = StringUtils.isNotBlank(message) ? String.format("%s: %s", JournalPlugin.getResourceByName("message"), message) : "";
		return buildDescription(userId, zoneBean.getItemName(), message);
	}
	
	private String getDisconnectInZoneDescription() {
		final ZonePropertiesBean properties = zoneBean.getProperties();
		String message = properties.getCheckDisconnectMessage();
		message = StringUtils.isNotBlank(message) ? String.format("%s: %s", JournalPlugin.getResourceByName("message"), message) : "";
		return buildDescription(userId, zoneBean.getItemName(), message);
	}

	private String getPassInDescription() {
		final ZonePropertiesBean properties = zoneBean.getProperties();
		String message = properties.getMessageIn();
		message = StringUtils.isNotBlank(message) ? String.format("%s: %s", JournalPlugin.getResourceByName("message"), message) : "";
		return buildDescription(userId, zoneBean.getItemName(), message);
	}

	private String getPassOutDescription() {
		final ZonePropertiesBean properties = zoneBean.getProperties();
		String message = properties.getMessageOut();
		message = StringUtils.isNotBlank(message) ? String.format("%s: %s", JournalPlugin.getResourceByName("message"), message) : "";
		return buildDescription(userId, zoneBean.getItemName(), message);
	}

	private String getZoneStayTimeElapsedDescription() {
		final ZonePropertiesBean properties = zoneBean.getProperties();
		String message = properties.getCheckStayTimeMessage();
		message = StringUtils.isNotBlank(message) ? String.format("%s: %s", JournalPlugin.getResourceByName("message"), message) : "";
		return buildDescription(userId, zoneBean.getItemName(), message);
	}

	private String getZoneEmptyDescription() {
		final ZonePropertiesBean properties = zoneBean.getProperties();
		String message = properties.getCheckEmptyMessage();
		message = StringUtils.isNotBlank(message) ? String.format("%s: %s", JournalPlugin.getResourceByName("message"), message) : "";
		return buildDescription(userId, zoneBean.getItemName(), message);
	}

	/**
	 * With a resolved user the result is "<user label>: name (id)\n<zone label>: zoneName".
	 * Without one it is "<zone label>: zoneName". In both cases "\n" plus the message is appended
	 * only when the message is non-blank. For example, userId 0 with message "" gives the single
	 * zone line.
	 */
	private String buildDescription(int userId, String zoneName, String message) {
		// Ids of 0 or below skip the lookup, because 0 is the constructor's default for an absent
		// "id". A lookup that returns null takes the same zone-only branch.
		final User user = userId > 0 ? Globals.SERVICE.getUserManager().getUser(userId) : null;
		String description;
		if ( user != null ) {
			String infoText = String.format("%s: %s (%d)\n%s: %s",
					JournalPlugin.getResourceByName("user"),
					user.getName(),
					user.getId(),
					JournalPlugin.getResourceByName("zone"),
					zoneName);
			description = StringUtils.isNotBlank(message)
					? String.format("%s\n%s", infoText, message)
					: infoText; 
		} else {
			String infoText = String.format("%s: %s", JournalPlugin.getResourceByName("zone"), zoneName);
			description = StringUtils.isNotBlank(message)
					? String.format("%s\n%s", infoText, message)
					: infoText;
		}
		return description;
    }

	/**
	 * Exposes the parsed event type, which is null when the entry's subtype matched no constant.
	 */
	public ZoneEventType getZoneEventType() {
		return zoneEventType;
	}
}
