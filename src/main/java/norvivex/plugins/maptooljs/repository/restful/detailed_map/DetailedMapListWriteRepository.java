/*
 * Declares the write operations for detailed maps: single and list adds, updates and deletes, a
 * delete of all, and a rewrite that replaces the whole set, with ids given as Long.
 */
package norvivex.plugins.maptooljs.repository.restful.detailed_map;

import java.util.List;

import norvivex.plugins_common.local_map.model.DetailedMap;

/**
 * Where detailed map changes are written.
 */
public interface DetailedMapListWriteRepository {

    void add(DetailedMap bean);

    void update(DetailedMap bean);

    void add(List<DetailedMap> list);

    void update(List<DetailedMap> list);

    void delete(Long id);

    void delete(List<Long> ids);

    void deleteAll();

    void rewrite(List<DetailedMap> list);
}
