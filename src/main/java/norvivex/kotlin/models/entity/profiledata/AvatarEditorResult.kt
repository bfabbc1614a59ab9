/*
 * Carries the avatar editor's saved choice as a mode plus optional colours.
 */
package norvivex.kotlin.models.entity.profiledata

import javafx.scene.paint.Color

/**
 * What the avatar editor saved: a photo, or colours for the initials avatar (both set for COLOR).
 */
class AvatarEditorResult(
    val mode: Mode,
    val backgroundColor: Color? = null,
    val textColor: Color? = null,
) {
    /**
     * With PHOTO the colours stay null.
     */
    enum class Mode { PHOTO, COLOR }
}
