/*
 * The GPS latitude and longitude of an indoor position.
 */
package norvivex.plugins.indoor.position;

/**
 * The outdoor position the indoor system computed for an indoor point.
 */
public class GpsCoordinates {

    private double lat;
    private double lon;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
