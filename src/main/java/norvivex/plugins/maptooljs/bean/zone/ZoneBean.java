/*
 * Mutable holder for one zone, with plain getters and setters that do no checks or copying, so the
 * polygon list and properties object are shared with whoever set them.
 */
package norvivex.plugins.maptooljs.bean.zone;

import java.util.List;

/**
 * A zone drawn on the map: its server id (null before it is created), its name, its outline as
 * [latitude, longitude] points and its monitoring properties.
 */
public class ZoneBean {

    /**
     * Boxed so that null can mark a zone the server has not yet created.
     */
    private Integer id;
    private String itemName;
    /**
     * Each array is one vertex; nothing here checks its length or that the outline is closed.
     */
    private List<double[]> polygon;
    private ZonePropertiesBean properties;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public List<double[]> getPolygon() {
        return polygon;
    }

    public void setPolygon(List<double[]> polygon) {
        this.polygon = polygon;
    }

    public ZonePropertiesBean getProperties() {
        return properties;
    }

    public void setProperties(ZonePropertiesBean properties) {
        this.properties = properties;
    }
}
