/*
 * Reuses one view per cell and reassigns it on every update. Empty cells assign null, so the view
 * drops its previous channel's listeners.
 */
package norvivex.kotlin.utils.custom.cells.activecallpttlist

import javafx.scene.control.ListCell
import norvivex.model.Channel

/**
 * A cell of the calls panel lists, showing its call with a MyCallListCellView.
 */
class MyCallListCell : ListCell<Channel>() {

    private val view = MyCallListCellView()

    override fun updateItem(item: Channel?, empty: Boolean) {
        super.updateItem(item, empty)
        text = null
        if (empty || item == null) {
            view.assign(null)
            graphic = null
        } else {
            view.assign(item)
            graphic = view
        }
    }
}
