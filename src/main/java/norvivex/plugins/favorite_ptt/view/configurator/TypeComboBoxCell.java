/*
 * List cell for the tile-type combo box, labelled through TypeStringConverter.text so that the
 * list rows show the same resource texts as the converter; empty rows show nothing.
 */
package norvivex.plugins.favorite_ptt.view.configurator;

import javafx.scene.control.ListCell;

import norvivex.plugins.favorite_ptt.FavoritePtt;

public class TypeComboBoxCell extends ListCell<FavoritePtt.Type> {

    @Override
    protected void updateItem(FavoritePtt.Type item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty ? null : TypeStringConverter.text(item));
    }
}
