/*
 * Implementations receive the Frame itself, so they change its header directly.
 */
package norvivex.kotlin.utils.helpers

import norvivex.dc.window.Frame

/**
 * A screen controller that adapts the header of the Frame showing its view. The Frame calls
 * headerInject when the view is set, if the controller registered itself in the view's properties.
 */
interface NorvivexFxController {
    fun headerInject(header: Frame)
}
