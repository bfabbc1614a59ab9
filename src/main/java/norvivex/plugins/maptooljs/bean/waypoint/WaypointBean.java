/*
 * Holds one waypoint's values for reading only: with no setters and only the default constructor,
 * the fields keep their defaults (null id, name and description, 0.0 latitude and longitude) until
 * filled from outside the class.
 */
package norvivex.plugins.maptooljs.bean.waypoint;

/**
 * A waypoint as the map program draws it: its server id (null before it is created), name, point
 * and description.
 */
public class WaypointBean {

    private Integer id;
    private String name;
    private double lat;
    private double lon;
    private String description;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getDescription() {
        return description;
    }
}
