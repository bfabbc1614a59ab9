/*
 * Maps the server's event strings to constants and to display labels.
 */
package norvivex.plugins.lwp.event;

import norvivex.plugins.lwp.LwpPlugin;

/**
 * Type of an emergency event. The value is the string the server and the JSON use.
 */
public enum EmergencyEventType {
  SOS("sos");

  private final String value;

  EmergencyEventType(String value) {
    this.value = value;
  }

  /**
   * Matches the wire value; null for a null or unknown value.
   */
  public static EmergencyEventType getByValue(String value) {
    for (EmergencyEventType type : values()) {
      // Calling equals on the constant's value means a null argument simply matches nothing.
      if (type.value.equals(value)) {
        return type;
      }
    }
    return null;
  }

  public String getValue() {
    return value;
  }

  /**
   * The label's resource key is the wire value.
   */
  public String getLabel() {
    // Read from the LWP plugin's resources, while the journal filter labels the same key from the
    // journal's resources.
    return LwpPlugin.getResourceByName(value);
  }
}
