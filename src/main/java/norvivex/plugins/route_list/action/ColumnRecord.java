package norvivex.plugins.route_list.action;

/**
 * One column of the route list table as the column settings show it: its id, its title and
 * whether it is shown.
 */
public record ColumnRecord(String id, String title, boolean visible) {
}
