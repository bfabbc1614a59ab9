/*
 * Plain data object that Gson reads and writes by field name. The emergency list request reads a
 * list of these, and the start request writes one inside {"event": ...}.
 */
package norvivex.plugins.lwp.event;

import norvivex.model.Gps;
import norvivex.plugins.indoor.position.IndoorPosition;

/**
 * One emergency (LWP) event as the server sends and receives it in JSON. The receive timestamp is
 * local only and never serialised.
 */
public class EmergencyEvent {

  private int id;
  private int userId;
  /**
   * Only a setter exists, so code here writes this value for the JSON but never reads it back.
   */
  private int serverId;
  private String type;
  private String time;
  private String description;
  /**
   * Left null when the JSON has no such key; indoorPosition behaves the same way.
   */
  private Gps gps;
  private IndoorPosition indoorPosition;
  /**
   * transient keeps Gson from reading or writing it, so events parsed from the list carry 0 until
   * a caller sets it.
   */
  private transient long receiveTimestamp;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getUserId() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public void setServerId(int serverId) {
    this.serverId = serverId;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * RFC 3339 time string.
   */
  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Gps getGps() {
    return gps;
  }

  public void setGps(Gps gps) {
    this.gps = gps;
  }

  public IndoorPosition getIndoorPosition() {
    return indoorPosition;
  }

  public void setIndoorPosition(IndoorPosition indoorPosition) {
    this.indoorPosition = indoorPosition;
  }

  public long getReceiveTimestamp() {
    return receiveTimestamp;
  }

  public void setReceiveTimestamp(long receiveTimestamp) {
    this.receiveTimestamp = receiveTimestamp;
  }
}
