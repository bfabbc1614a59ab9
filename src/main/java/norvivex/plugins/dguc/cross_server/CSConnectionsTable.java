/*
 * A TableView of CSConnectionDto whose three columns are built by initializeColumns. Each cell
 * wraps a value read once from the row item, so a later change to a dto shows only when its cells
 * are rebuilt.
 */
package norvivex.plugins.dguc.cross_server;

import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionDto;

/**
 * The cross-server connections: name, priority and the channels of their points.
 */
public class CSConnectionsTable extends TableView<CSConnectionDto> {

    public void initializeColumns() {
        TableColumn<CSConnectionDto, String> name = new TableColumn<>(DGUCPlugin.getResourceByName("column_name"));
        name.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getName()));
        TableColumn<CSConnectionDto, Integer> priority = new TableColumn<>(DGUCPlugin.getResourceByName("column_priority"));
        priority.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getPriority()));
        TableColumn<CSConnectionDto, String> points = new TableColumn<>(DGUCPlugin.getResourceByName("column_points"));
        // Example: points named "North" plus an unnamed point on channel 7 show "North, 7"; a null
        // list shows empty text.
        points.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getPoints() == null ? ""
                : cell.getValue().getPoints().stream()
                        .map(point -> point.getChannelName() != null ? point.getChannelName() : String.valueOf(point.getChannelId()))
                        .collect(Collectors.joining(", "))));
        // setAll replaces any existing columns, so calling initializeColumns twice does not
        // duplicate them.
        getColumns().setAll(name, priority, points);
    }
}
