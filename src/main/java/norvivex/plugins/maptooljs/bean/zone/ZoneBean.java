package norvivex.plugins.maptooljs.bean.zone;

/**
 * A zone of the map as its JSON names it: its name and its properties.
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
