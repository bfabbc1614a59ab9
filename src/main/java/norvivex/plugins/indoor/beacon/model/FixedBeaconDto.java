/*
 * Data object for one building beacon as it is sent to and received from the server's beacon API.
 */
package norvivex.plugins.indoor.beacon.model;

/**
 * A beacon fixed in a building: its server id (null before upload), name, Bluetooth MAC, iBeacon
 * major and minor, the floor it is on and its position.
 */
public class FixedBeaconDto {

    /**
     * Boxed so it can be null: the server assigns the id.
     */
    private Integer id;
    private String name;
    private String mac;
    private int major;
    private int minor;
    private int floor;
    private double lat;
    private double lon;

    /**
     * No-argument constructor for serializers that create the object first and then fill in its
     * fields.
     */
    public FixedBeaconDto() {
    }

    /**
     * Builds a beacon for upload; the id stays null.
     */
    public FixedBeaconDto(String name, String mac, int major, int minor, int floor, double lat, double lon) {
        this.name = name;
        this.mac = mac;
        this.major = major;
        this.minor = minor;
        this.floor = floor;
        this.lat = lat;
        this.lon = lon;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getFloor() {
        return floor;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
