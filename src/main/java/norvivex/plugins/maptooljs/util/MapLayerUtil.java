/*
 * Finds map coordinates in free text: a regex picks candidate latitude and longitude pairs, and
 * the first pair inside the valid degree ranges becomes a GpsPosition.
 */
package norvivex.plugins.maptooljs.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norvivex.plugins_common.local_map.position.GpsPosition;

/**
 * Helpers for the map layers.
 */
public final class MapLayerUtil {

    /** A latitude and a longitude in decimal degrees, e.g. "52.5200, 13.4050" or "52.52 13.405". */
    private static final Pattern COORDINATES = Pattern.compile("(-?\\d{1,2}\\.\\d+)\\s*[,; ]\\s*(-?\\d{1,3}\\.\\d+)");

    private MapLayerUtil() {
    }

    /** The first coordinate pair in the text within the valid ranges, or null. */
    public static GpsPosition parseTextForCoordinates(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = COORDINATES.matcher(text);
        // find resumes after a rejected pair, so in "95.1, 10.2 then 48.1, 11.5" the first match
        // fails the range check and 48.1, 11.5 is returned.
        while (matcher.find()) {
            double latitude = Double.parseDouble(matcher.group(1));
            double longitude = Double.parseDouble(matcher.group(2));
            // The bounds are inclusive: latitude within plus or minus 90 degrees and longitude
            // within plus or minus 180.
            if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
                return new GpsPosition(latitude, longitude);
            }
        }
        return null;
    }
}
