/*
 * Keeps the chosen photo, the two colour pickers and a mode that says which of them the result
 * uses. Choosing a readable photo sets PHOTO, touching either picker sets COLOR, and every change
 * redraws the preview through updatePreview. Save passes the mode and both picker values to
 * onSave, while the photo itself is read separately with makePhotoAvatarBase64. Call bindUser
 * first so the preview and the name used for the initials are set.
 */
package norvivex.kotlin.utils.custom.controls.avatar

import java.io.ByteArrayOutputStream
import java.util.Base64
import javafx.embed.swing.SwingFXUtils
import javafx.geometry.Pos
import javafx.scene.SnapshotParameters
import javafx.scene.control.Button
import javafx.scene.control.ColorPicker
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.stage.FileChooser
import javax.imageio.ImageIO
import norvivex.Globals
import norvivex.kotlin.models.entity.profiledata.AvatarEditorResult

/**
 * Edits a user's avatar: either a photo chosen from a file, or the colours of the initials avatar.
 * The preview shows the choice; Save hands it to onSave, Cancel calls onCancel.
 */
class AvatarEditorView : VBox(10.0) {

    private val preview = ProfileAvatar().apply {
        styleClass.add("avatar-editor-preview")
        setMinSize(96.0, 96.0)
        setPrefSize(96.0, 96.0)
        setMaxSize(96.0, 96.0)
    }
    private val backgroundPicker = ColorPicker()
    private val textPicker = ColorPicker(Color.WHITE)
    /**
     * Kept for the initials in updatePreview; empty until bindUser.
     */
    private var name = ""
    private var photo: Image? = null
    private var mode = AvatarEditorResult.Mode.COLOR
    private var onSave: (AvatarEditorResult) -> Unit = {}
    private var onCancel: () -> Unit = {}

    init {
        styleClass.add("avatar-editor")
        alignment = Pos.CENTER
        val choose = Button(Globals.mBundle.getString("avatar_choose_photo")).apply {
            setOnAction {
                val file = FileChooser().apply {
                    extensionFilters.add(FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"))
                }.showOpenDialog(scene?.window) ?: return@setOnAction
                val image = Image(file.toURI().toString())
                // An Image made from a file URL loads before its constructor returns, so isError
                // is already known. An unreadable file leaves photo and mode unchanged, and a
                // cancelled dialog returns null and does nothing.
                if (!image.isError) {
                    photo = image
                    mode = AvatarEditorResult.Mode.PHOTO
                    updatePreview()
                }
            }
        }
        backgroundPicker.setOnAction { mode = AvatarEditorResult.Mode.COLOR; updatePreview() }
        textPicker.setOnAction { mode = AvatarEditorResult.Mode.COLOR; updatePreview() }
        val colors = HBox(8.0,
            Label(Globals.mBundle.getString("avatar_background")), backgroundPicker,
            Label(Globals.mBundle.getString("avatar_text")), textPicker).apply { alignment = Pos.CENTER }
        val save = Button(Globals.mBundle.getString("profile_save")).apply {
            isDefaultButton = true
            setOnAction { onSave(AvatarEditorResult(mode, backgroundPicker.value, textPicker.value)) }
        }
        val cancel = Button(Globals.mBundle.getString("profile_cancel")).apply {
            isCancelButton = true
            setOnAction { onCancel() }
        }
        children.addAll(preview, choose, colors, HBox(8.0, save, cancel).apply { alignment = Pos.CENTER })
    }

    /** Starts from the user's avatar as it is now. */
    fun bindUser(id: Int, name: String) {
        this.name = name
        preview.bind(id, name)
        // Uses the same hue formula as ProfileAvatar's fallback: id 5 gives hue 235, id 10 gives
        // 470 mod 360 = 110, and a negative id counts as 0. Colours already saved in the user's
        // config aren't loaded, and the text picker keeps its current value.
        backgroundPicker.value = Color.hsb((id.coerceAtLeast(0) * 47 % 360).toDouble(), 0.45, 0.75)
    }

    fun setOnSave(handler: (AvatarEditorResult) -> Unit) {
        onSave = handler
    }

    fun setOnCancel(handler: () -> Unit) {
        onCancel = handler
    }

    /**
     * The chosen photo scaled to size x size, as base64 PNG; null if no photo was chosen. Call on
     * the JavaFX thread.
     */
    fun makePhotoAvatarBase64(size: Int): String? {
        // Depends on photo, not on mode. After a photo is chosen and a picker is then changed,
        // mode is COLOR but this still returns the photo.
        val image = photo ?: return null
        val view = ImageView(image).apply {
            // preserveRatio stays false, so the image is stretched to exactly size by size.
            fitWidth = size.toDouble()
            fitHeight = size.toDouble()
            isSmooth = true
        }
        // The transparent fill keeps any transparent parts of the image in the PNG.
        val snapshot = view.snapshot(SnapshotParameters().apply { fill = Color.TRANSPARENT }, null)
        val out = ByteArrayOutputStream()
        ImageIO.write(SwingFXUtils.fromFXImage(snapshot, null), "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun updatePreview() {
        preview.show(if (mode == AvatarEditorResult.Mode.PHOTO) photo else null, backgroundPicker.value, textPicker.value, name)
    }
}
