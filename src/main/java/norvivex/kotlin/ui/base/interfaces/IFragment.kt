/*
 * Declares what a host needs to show a fragment's view, identify it by name, and drive its
 * lifecycle calls.
 */
package norvivex.kotlin.ui.base.interfaces

import javafx.scene.Node

/**
 * A part of a window with its own view and lifecycle. The host calls onBeforeShow, puts the view
 * in, calls onAfterShow once it is shown, and onDestroy when it takes it out for good.
 */
interface IFragment {
    fun getView(): Node

    fun getNameFragment(): String

    fun onBeforeShow()

    fun onAfterShow()

    fun onDestroy()
}
