/*
 * Maps one stored position row. The position service fills it when a position arrives, and the
 * repository reads rows back newest first. Only the id changes after construction; the database
 * assigns it on insert.
 */
package norvivex.plugins.record.datastorage.positions;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A recorded position of a user: when it was received and where (degrees).
 */
@Entity
@Table(name = "position_history")
public class PositionHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "server_hash")
    private Integer serverHash;

    @Column(name = "user_id")
    private Integer userId;

    /**
     * Epoch milliseconds when the service received the update, not a time carried by the position
     * itself.
     */
    @Column(name = "date")
    private Long date;

    /**
     * Both coordinates are copied from the user's GpsPosition as doubles.
     */
    @Column(name = "latitude")
    private Double latitude;

    @Column(name = "longitude")
    private Double longitude;

    /**
     * JPA requires this no-argument constructor to load rows.
     */
    public PositionHistory() {
    }

    public PositionHistory(int serverHash, int userId, long date, double latitude, double longitude) {
        this.serverHash = serverHash;
        this.userId = userId;
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Long getId() {
        return id;
    }

    public Integer getServerHash() {
        return serverHash;
    }

    public Integer getUserId() {
        return userId;
    }

    public Long getDate() {
        return date;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
