/*
 * Declares the zone write operations that both the server and the map program targets accept. The
 * permission update and resendAll have empty defaults, so an implementation that needs neither can
 * leave them out.
 */
package norvivex.plugins.maptooljs.repository.restful.zones;

import java.util.List;

import norvivex.plugins.maptooljs.bean.zone.PermittedEntity;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;

/**
 * Where zone changes are written: the server's zones REST or the map program.
 */
public interface ZoneListWriteRepository {

    void add(ZoneBean bean);

    void update(ZoneBean bean);

    void add(List<ZoneBean> zones);

    void update(List<ZoneBean> zones);

    /** Sets who the zone is permitted to; a repository without permissions ignores it. */
    default void update(int zoneId, List<PermittedEntity> permissionEntities) {
    }

    /**
     * Single deletes take a boxed Integer id, while the permission update takes a primitive int.
     */
    void delete(Integer id);

    void delete(List<Integer> ids);

    void deleteAll();

    /**
     * The list given to rewrite is the complete replacement set.
     */
    void rewrite(List<ZoneBean> list);

    /** Sends every zone again; a repository that only writes ignores it. */
    default void resendAll() {
    }
}
