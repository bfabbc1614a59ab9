/*
 * Holds six device properties that initialize copies from a key-to-text map, with plain getters.
 * Nothing is parsed or checked, and a key absent from the map leaves its field null.
 */
package norvivex.plugins.device_info.data;

import java.util.HashMap;

/**
 * The details a user's device reported in its DeviceDetailsResponse: one text per property, as the
 * device words it; a property the device did not report stays null.
 */
public class DeviceInfo {
    /**
     * Keys looked up in the config map; the fields below take their values.
     */
    private static final String BATTERY = "battery";
    private static final String CHARGER = "charger";
    private static final String SIGNAL = "signal";
    private static final String SERVICES = "services";
    private static final String GPS = "gps";
    private static final String BLUETOOTH = "bluetooth";

    private String battery;
    private String charger;
    private String signal;
    private String services;
    private String gps;
    private String bluetooth;

    /** Takes the properties from the configs of the device's response. */
    public void initialize(HashMap<String, String> config) {
        // Every field is overwritten on each call, so a key missing from a later map clears an
        // earlier value.
        battery = config.get(BATTERY);
        charger = config.get(CHARGER);
        signal = config.get(SIGNAL);
        services = config.get(SERVICES);
        gps = config.get(GPS);
        bluetooth = config.get(BLUETOOTH);
    }

    public String getBattery() {
        return battery;
    }

    public String getCharger() {
        return charger;
    }

    public String getSignal() {
        return signal;
    }

    public String getServices() {
        return services;
    }

    public String getGPS() {
        return gps;
    }

    public String getBluetooth() {
        return bluetooth;
    }
}
