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

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
