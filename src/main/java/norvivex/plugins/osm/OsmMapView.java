/*
 * Keeps map markers in a JavaFX observable list shown by a ListView inside this StackPane.
 * addMarker puts each new marker at the front, so the list reads newest first, and can select it.
 * getMarkers exposes the same live list that the ListView observes.
 */
package norvivex.plugins.osm;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;

import norvivex.plugins_common.local_map.position.GpsPosition;

/**
 * The view of the OSM map: the markers put on it, newest first.
 */
public class OsmMapView extends StackPane {

    /** One marker: where, whose, what; the current user's own and radio users' markers are told apart. */
    public record Marker(GpsPosition position, String name, String description, boolean currentUser, boolean radio) {
        @Override
        public String toString() {
            // The ListView's default cells show this text: name, then position, then description.
            return name + " " + position + ": " + description;
        }
    }

    private final ObservableList<Marker> markers = FXCollections.observableArrayList();
    private final ListView<Marker> markerList = new ListView<>(markers);

    public OsmMapView() {
        getChildren().add(markerList);
    }

    public void addMarker(GpsPosition position, String name, String description, boolean select,
                          boolean isCurrentUser, boolean isRadio) {
        Marker marker = new Marker(position, name, description, isCurrentUser, isRadio);
        // Inserting at index 0 keeps the newest marker at the top of the list.
        markers.addFirst(marker);
        if (select) {
            markerList.getSelectionModel().select(marker);
        }
    }

    /**
     * Changes to the returned list show in the view at once, because it is the ListView's own
     * items list.
     */
    public ObservableList<Marker> getMarkers() {
        return markers;
    }
}
