/*
 * Base row for the conditions of a filter panel: a check box, a title label, the subclass's editor
 * and a remove button. Each subclass passes its editor to the constructor and supplies
 * validateAndSetDefaultValueIfNeeded.
 */
package norvivex.dc.component.restrictions;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * One condition of a filter panel: an enable box, its title, its editor and a remove button (shown
 * once a remove action is set).
 */
public abstract class AbstractConditionView extends HBox {

    private final CheckBox enableCheckBox = new CheckBox();
    private final Button removeButton = new Button("✕");

    protected AbstractConditionView(String title, Node editor) {
        super(6);
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("condition-view");
        // A new condition starts enabled.
        enableCheckBox.setSelected(true);
        removeButton.setVisible(false);
        // Invisible and unmanaged, so the hidden button takes no space in the row.
        removeButton.setManaged(false);
        getChildren().addAll(enableCheckBox, new Label(title), editor, removeButton);
    }

    public CheckBox getEnableCheckBox() {
        return enableCheckBox;
    }

    public void setOnRemoveAction(Runnable action) {
        // Calling this again replaces the earlier action.
        removeButton.setOnAction(event -> action.run());
        removeButton.setVisible(true);
        removeButton.setManaged(true);
    }

    /** Replaces input that cannot be used by the view's default value. */
    public abstract void validateAndSetDefaultValueIfNeeded();
}
