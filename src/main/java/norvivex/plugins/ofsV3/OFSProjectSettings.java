/*
 * A bean holding the issue tracker settings shared by every console of a host project; OfsV3Plugin
 * reads and writes its column list.
 */
package norvivex.plugins.ofsV3;

/**
 * The settings of the issue tracker kept (as JSON) in the host project's description, shared by
 * every console of that project: the columns the issue table shows.
 */
public class OFSProjectSettings {
    /**
     * Comma-separated column ids; null until set.
     */
    private String visibleColumns;

    public String getVisibleColumns() {
        return visibleColumns;
    }

    public void setVisibleColumns(String visibleColumns) {
        this.visibleColumns = visibleColumns;
    }
}
