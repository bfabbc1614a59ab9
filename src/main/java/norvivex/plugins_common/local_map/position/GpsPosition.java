/*
 * A value object for a latitude/longitude pair. toString writes the same form that parse reads.
 */
package norvivex.plugins_common.local_map.position;

/**
 * An immutable WGS84 point in decimal degrees.
 */
public class GpsPosition {

    private final double latitude;
    private final double longitude;

    public GpsPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The point of a "latitude,longitude" text, or null for none or a text that is not one.
     */
    public static GpsPosition parse(String text) {
        // Null text gives no parts and so gives null.
        String[] parts = text != null ? text.split(",") : new String[0];
        try {
            // Exactly two comma-separated parts are needed. " 48.1, 11.5 " parses to 48.1 and 11.5
            // after trimming, while "48.1" or "1,2,3" gives null. The values are not
            // range-checked.
            return parts.length == 2 ? new GpsPosition(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Uses Double's default text, for example 48.1,11.5.
        return latitude + "," + longitude;
    }
}
