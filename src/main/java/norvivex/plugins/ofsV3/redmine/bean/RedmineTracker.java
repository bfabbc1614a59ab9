/*
 * Holds a tracker's id and name, with a list wrapper for the trackers answer. toString returns the
 * name, so a combo box without a converter lists trackers by name; the issue editor's tracker box
 * is one.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * A Redmine tracker entry: id and name.
 */
public class RedmineTracker {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class RedmineTrackerList extends RedmineAbstractModel {
        private RedmineTracker[] trackers;

        public RedmineTracker[] getTrackers() {
            return trackers;
        }
    }
}
