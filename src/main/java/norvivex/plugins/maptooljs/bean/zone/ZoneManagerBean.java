/*
 * Wraps the manager's user id; the no-argument constructor leaves it 0, and there is no setter to
 * change it later.
 */
package norvivex.plugins.maptooljs.bean.zone;

/**
 * The dispatcher who manages a zone: its zone events go to this user's console.
 */
public class ZoneManagerBean {

    private int id;

    public ZoneManagerBean() {
    }

    public ZoneManagerBean(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
