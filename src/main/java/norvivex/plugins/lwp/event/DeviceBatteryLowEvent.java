/*
 * Offers the user id and message through getters only; nothing in the class assigns them.
 */
package norvivex.plugins.lwp.event;

/**
 * Payload of the device_battery_low event: the user whose device reports a low battery, and the
 * device's message.
 */
public class DeviceBatteryLowEvent {

  private int userId;
  private String message;

  public int getUserId() {
    return userId;
  }

  public String getMessage() {
    return message;
  }
}
