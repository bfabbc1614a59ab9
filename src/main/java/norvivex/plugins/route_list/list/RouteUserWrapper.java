/*
 * Wraps a User as a table row, exposing its four route config values, visibility and selection as
 * JavaFX properties. The route values come from user config keys and default to "0"; a null user
 * yields "-" and false. Selecting a wrapper also records its id in a static set that all instances
 * share, and the controller reads a copy of that set.
 */
package norvivex.plugins.route_list.list;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import norvivex.model.User;

public class RouteUserWrapper {
  private User user;
  private SimpleStringProperty rlBlk;
  private SimpleStringProperty rlRt;
  private SimpleStringProperty rlRun;
  private SimpleStringProperty rlVeh;
  private SimpleBooleanProperty visible;
  private SimpleBooleanProperty selected;

  /**
   * Shared by every wrapper and kept in step by setSelected; a wrapper built on a null user
   * records id -1.
   */
  private static final Set<Integer> SELECTED_SET = new HashSet<>();

  public static Set<Integer> getSelectedRouteUsers() {
    // Returns a copy, so callers cannot change the shared set.
    return new HashSet<>(RouteUserWrapper.SELECTED_SET);
  }

  public RouteUserWrapper(User user) {
    this.user = user;
    this.rlBlk = new SimpleStringProperty(user != null ? getRlBlk(user) : "-");
    this.rlRt = new SimpleStringProperty(user != null ? getRlRt(user) : "-");
    this.rlRun = new SimpleStringProperty(user != null ? getRlRun(user) : "-");
    this.rlVeh = new SimpleStringProperty(user != null ? getRlVeh(user) : "-");
    this.visible = new SimpleBooleanProperty(user != null ? user.isVisible() : false);
    this.selected = new SimpleBooleanProperty(false);
  }

  public static String getRlVeh(User user) { return user.getConfigOrDefault("rl_veh", "0"); }

  public static String getRlRun(User user) { return user.getConfigOrDefault("rl_run", "0"); }

  public static String getRlRt(User user) {
    return user.getConfigOrDefault("rl_rt", "0");
  }

  public static String getRlBlk(User user) {
    return user.getConfigOrDefault("rl_blk", "0");
  }

  public static boolean isSelected(int id) {
    return SELECTED_SET.contains(id);
  }

  public static String getAdvUserInfo(User user) {
    // Returns route and run joined by a slash, e.g. rl_rt "12" and rl_run "3" give "12/3"; returns
    // null for a null user or when rl_rt is missing or "0".
    if (user != null && !"0".equals(getRlRt(user)) ) {
      return String.format("%s/%s", getRlRt(user), getRlRun(user));
    } else {
      return null;
    }
  }

  public SimpleStringProperty rlBlkProperty() { return rlBlk; }

  public SimpleStringProperty rlRtProperty() { return rlRt; }

  public SimpleStringProperty rlRunProperty() { return rlRun; }

  public SimpleStringProperty rlVehProperty() { return rlVeh; }

  public SimpleBooleanProperty visibleProperty() { return visible; }

  public SimpleBooleanProperty selectedProperty() {
    return selected;
  }

  public String getName() { return user != null ? user.getName() : "-"; }

  public int getId() { return user != null ? user.getId() : -1; }

  /**
   * Refreshes the properties from the given user but keeps the stored user, so getName, getId and
   * getUser still read the object passed to the constructor; selection is unchanged.
   */
  public void updateUserValue(User user) {
    this.rlRt.set(getRlRt(user));
    this.rlBlk.set(getRlBlk(user));
    this.rlRun.set(getRlRun(user));
    this.rlVeh.set(getRlVeh(user));
    this.visible.set(user.isVisible());
  }

  /**
   * Updates the property and the shared id set together, so the static isSelected and
   * getSelectedRouteUsers agree with it.
   */
  public void setSelected(boolean selected) {
    this.selected.set(selected);
    if (selected) {
      SELECTED_SET.add(getId());
    } else {
      SELECTED_SET.remove(getId());
    }
  }

  public boolean isSelected() {
    return this.selected.get();
  }

  public User getUser() {
    return this.user;
  }
}
