/*
 * Holds one waypoint in the shape the server's JSON uses: a nullable Integer id, a name, a
 * description and coordinates in double fields, all set by the constructor.
 */
package norvivex.plugins.maptooljs.repository.restful.waypoints;

/**
 * A waypoint as the server's waypoints REST stores it.
 */
public class ServerWaypoint {

    private Integer id;
    private String name;
    private double latitude;
    private double longitude;
    private String description;

    public ServerWaypoint(Integer id, String name, double latitude, double longitude, String description) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }

    /**
     * Only the id and name have getters; the other fields are reached only through serialization.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
