/*
 * Lays out the search input for the call queue: a text field with a localized prompt, followed by
 * a search icon drawn from an SVG path in the global SVG bundle. Both sit in a styled box that
 * grows to fill the space its parent gives it. The view holds no filter logic;
 * SearchViewController reads and listens to the text field through getSearchTextField.
 */
package norvivex.plugins.call_queue.view.restriction;

import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;
import norvivex.plugins.call_queue.CallQueuePlugin;

public class SearchView extends VBox {
    private static final String SEARCH_ICON_PATH = Globals.SVG_BUNDLE.getString("searchIcon");
    private static final String SEARCH_CONTROLS_BOX_STYLE_CLASS = "call_queue-search-box";
    private static final String SEARCH_ICON_STYLE_CLASS = "call-queue-search-icon";
    private static final String SEARCH_TEXT_FIELD_STYLE_CLASS = "call-queue-search-text-field";
    /**
     * Built in the field initializer, which runs before the constructor body, so the field already
     * exists when the constructor passes it to buildSearchBox.
     */
    private final TextField searchTextField = buildSearchTextField();

    public SearchView() {
        final HBox searchBox = buildSearchBox(searchTextField);
        final HBox hBox = new HBox(searchBox);
        hBox.getStyleClass().add("LwpHeaderBoxContainer");

        getChildren().add(hBox);
        getStyleClass().add("call-queue-header-view");
        // The inner box grows in both directions, so the search field widens with the header
        // instead of keeping its preferred size.
        VBox.setVgrow(hBox, Priority.ALWAYS);
        HBox.setHgrow(hBox, Priority.ALWAYS);
    }

    private TextField buildSearchTextField() {
        final TextField searchTextField = new TextField();
        searchTextField.setPromptText(CallQueuePlugin.getResourceByName("search_prompt"));
        searchTextField.getStyleClass().add(SEARCH_TEXT_FIELD_STYLE_CLASS);
        return searchTextField;
    }

    private HBox buildSearchBox(final TextField searchTextField) {
        SVGPath searchIcon = new SVGPath();
        searchIcon.setContent(SEARCH_ICON_PATH);
        searchIcon.getStyleClass().add(SEARCH_ICON_STYLE_CLASS);

        final HBox searchControlsBox = new HBox(searchTextField, searchIcon);
        searchControlsBox.getStyleClass().add(SEARCH_CONTROLS_BOX_STYLE_CLASS);
        VBox.setVgrow(searchControlsBox, Priority.ALWAYS);
        HBox.setHgrow(searchControlsBox, Priority.ALWAYS);
        return searchControlsBox;
    }

    /**
     * The only access to the field from outside; the controller uses it both to read the query and
     * to attach its change listener.
     */
    public TextField getSearchTextField() {
        return searchTextField;
    }
}
