/*
 * bind looks the user up and resolves the photo and colours with fallbacks, then hands the result
 * to show, which sets the three stacked children. The photo, when visible, covers the circle and
 * the initials. layoutChildren sizes the circle and the photo to the largest square inside the
 * insets and clips the photo to a circle.
 */
package norvivex.kotlin.utils.custom.controls.avatar

import java.io.ByteArrayInputStream
import java.util.Base64
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.text.Font
import norvivex.Globals
import norvivex.kotlin.interactor.avatar.ProfilesInteractor

/**
 * A round avatar: the user's photo (user config "avatar", base64 image), else the initials on the
 * user's colours (user config "avatar_colors", "#background;#text"; a colour from the id if none).
 */
open class ProfileAvatar : StackPane() {

    private val circle = Circle()
    private val initials = Label()
    private val photo = ImageView()

    /**
     * A null font leaves the label's current font.
     */
    var font: Font? = null
        set(value) {
            field = value
            if (value != null) initials.font = value
        }

    init {
        styleClass.add("avatar-view")
        // A hidden photo is also unmanaged, so it doesn't count toward the pane's size.
        photo.managedProperty().bind(photo.visibleProperty())
        children.addAll(circle, initials, photo)
    }

    /** Shows the avatar of the user with that id (a placeholder for an unknown id, e.g. -1). */
    fun bind(id: Int, name: String) {
        val user = if (id >= 0) Globals.SERVICE.userManager.getUser(id) else null
        // A value such as "#336699;#ffffff" gives the background and the text colour. A missing or
        // unparsable part falls back on its own.
        val colors = user?.getConfig(ProfilesInteractor.AVATAR_COLORS_CONFIG)?.split(";")
        show(
            user?.getConfig(ProfilesInteractor.AVATAR_CONFIG)?.let(::decode),
            colors?.getOrNull(0)?.let(::web) ?: Color.hsb((id.coerceAtLeast(0) * 47 % 360).toDouble(), 0.45, 0.75),
            colors?.getOrNull(1)?.let(::web) ?: Color.WHITE,
            name,
        )
    }

    /** Shows the photo if there is one, else the initials of the name on the colours. */
    fun show(image: Image?, background: Color, text: Color, name: String) {
        photo.image = image
        photo.isVisible = image != null
        circle.fill = background
        initials.textFill = text
        // Takes up to two words, split at spaces, underscores and dots: "anna maria_smith" gives
        // "AM". A name made only of separators, or an empty one, gives "?".
        initials.text = name.split(' ', '_', '.').filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
    }

    override fun layoutChildren() {
        val size = minOf(width - insets.left - insets.right, height - insets.top - insets.bottom).coerceAtLeast(0.0)
        circle.radius = size / 2
        photo.fitWidth = size
        photo.fitHeight = size
        // The clip is in the photo's own coordinates and is remade at each layout so it follows
        // the size.
        photo.clip = Circle(size / 2, size / 2, size / 2)
        super.layoutChildren()
    }

    private fun decode(base64: String): Image? = try {
        // Bad base64 throws IllegalArgumentException, and an undecodable image has isError set.
        // Both give null, so bind falls back to the initials.
        Image(ByteArrayInputStream(Base64.getDecoder().decode(base64.trim()))).takeIf { !it.isError }
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun web(color: String): Color? = try {
        Color.web(color.trim())
    } catch (e: IllegalArgumentException) {
        null
    }
}
