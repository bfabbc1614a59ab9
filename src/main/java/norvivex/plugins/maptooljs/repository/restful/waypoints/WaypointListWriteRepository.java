/*
 * Declares the write operations for waypoints: single and list adds, updates and deletes, a delete
 * of all, and a rewrite that replaces every waypoint, with Integer ids.
 */
package norvivex.plugins.maptooljs.repository.restful.waypoints;

import java.util.List;

import norvivex.plugins.maptooljs.bean.waypoint.WaypointBean;

/**
 * Where waypoint changes are written.
 */
public interface WaypointListWriteRepository {

    void add(WaypointBean bean);

    void update(WaypointBean bean);

    void add(List<WaypointBean> waypoints);

    void update(List<WaypointBean> waypoints);

    void delete(Integer id);

    void delete(List<Integer> ids);

    void deleteAll();

    void rewrite(List<WaypointBean> list);
}
