package norvivex.plugins.maptooljs.bean.zone;

/**
 * A map zone: its name and properties.
 */
public class ZoneBean {
    private String itemName;
    private ZonePropertiesBean properties;

    public String getItemName() {
        return itemName;
    }

    public ZonePropertiesBean getProperties() {
        return properties;
    }
}
