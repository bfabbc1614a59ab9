/*
 * Overrides every selection call of MultipleSelectionModel to do nothing and every query to report
 * an empty selection, so a list using it never highlights a row.
 */
package norvivex.kotlin.utils.custom.cells.treecells

import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.control.MultipleSelectionModel

/**
 * A selection model that never selects, for lists whose rows act on click themselves.
 */
class NoSelectionModel<T> : MultipleSelectionModel<T>() {
    /**
     * Both lists are immutable empty lists that never change, so listeners added to them are never
     * called.
     */
    override fun getSelectedIndices(): ObservableList<Int> = FXCollections.emptyObservableList()
    override fun getSelectedItems(): ObservableList<T> = FXCollections.emptyObservableList()
    override fun selectIndices(index: Int, vararg indices: Int) {}
    override fun selectAll() {}
    override fun selectFirst() {}
    override fun selectLast() {}
    override fun clearAndSelect(index: Int) {}
    override fun select(index: Int) {}
    override fun select(obj: T) {}
    override fun clearSelection(index: Int) {}
    override fun clearSelection() {}
    override fun isSelected(index: Int): Boolean = false
    override fun isEmpty(): Boolean = true
    override fun selectPrevious() {}
    override fun selectNext() {}
}
