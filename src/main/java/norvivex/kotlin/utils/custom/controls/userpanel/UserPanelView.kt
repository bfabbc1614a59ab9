/*
 * Provides a small avatar control that opens a popup profile menu for one user, with a status
 * submenu and an avatar editor. Assigning `user`, or calling setUserModel, binds both avatars and
 * the name and id labels, and subscribes to the user's profile changes so they re-bind on each
 * change. Status options and the role text are computed on appBgScope, then applied to the status
 * button and role label through appFxScope. The status submenu is rebuilt on each opening from
 * currentStatusOptions. Clicking the large menu avatar closes the menu and opens an avatar editor
 * dialog whose save result is written back in the background.
 */
package norvivex.kotlin.utils.custom.controls.userpanel

import javafx.animation.Interpolator
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.CacheHint
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.util.Duration

import kotlinx.coroutines.launch

import norvivex.Globals
import norvivex.dc.core.NorvivexDC
import norvivex.kotlin.KContext
import norvivex.kotlin.getMonitorRate
import norvivex.kotlin.interactor.avatar.ProfilesInteractor
import norvivex.kotlin.interactor.status.RoleStatusSchema
import norvivex.kotlin.models.entity.profiledata.AvatarEditorResult
import norvivex.kotlin.utils.custom.animator.AnimationHelpers
import norvivex.kotlin.utils.custom.controls.avatar.AvatarEditorView
import norvivex.kotlin.utils.custom.controls.avatar.ProfileAvatar
import norvivex.kotlin.utils.custom.controls.avatar.StatusAvatar
import norvivex.kotlin.utils.custom.controls.popup.PopUpNorvivex
import norvivex.kotlin.utils.custom.controls.svg_icon.SVGicon
import norvivex.model.User
import norvivex.service.PermissionSettings
import norvivex.ui.dialogs.StaticDialogsNames

/**
 * The control itself shows only the 28-pixel avatar; every other node lives inside the popups `p`
 * and statusPopup.
 */
class UserPanelView : HBox() {
    var user: User? = null
        set(value) {
            // The backing field is stored first, so setUserModel and later readers of `user` see
            // the new value.
            field = value
            setUserModel(value)
        }

    private data class StatusOption(val name: String, val color: Color)

    private val avatar: StatusAvatar = StatusAvatar().apply {
        /**
         * Binding managed to visible means hiding the avatar also removes its space from the
         * layout.
         */
        managedProperty().bind(visibleProperty())
        styleClass.add("user-panel-avatar")
        minWidth = 28.0
        maxWidth = 28.0
        prefWidth = 28.0
        minHeight = 28.0
        maxHeight = 28.0
        prefHeight = 28.0
    }

    /**
     * Side length of the square menu avatar; all six size bounds of avatarMenu are set from it.
     */
    @Suppress("unused")
    val avSize = 70.0

    private val avatarMenu: ProfileAvatar = ProfileAvatar().apply {
        managedProperty().bind(visibleProperty())
        styleClass.add("user-menu-avatar")

        minWidth = avSize
        maxWidth = avSize
        prefWidth = avSize

        minHeight = avSize
        maxHeight = avSize
        prefHeight = avSize

        font = Globals.R_MEDIUM_24
    }

    /**
     * Role-specific statuses for the current user; an empty list both hides the status button and
     * makes showStatusPopup return early.
     */
    private var currentStatusOptions: List<StatusOption> = emptyList()

    private val statusListBox = VBox().apply {
        id = "status-popup-container"
        padding = Insets(6.0, 8.0, 6.0, 8.0)
        // The submenu content starts invisible, so the popup is first shown without visible rows
        // while its width is measured.
        opacity = 0.0
    }

    private val statusPopup: PopUpNorvivex = PopUpNorvivex().apply {
        isAutoHide = true
        isHideOnEscape = true
        isAutoFix = true
        content.add(statusListBox)
    }

    val settBt = HBox().apply {
        styleClass.add("profile-menu-button")
        alignment = Pos.CENTER_LEFT
        spacing = 8.0

        val ic = SVGicon(Globals.SVG_BUNDLE.getString("icon_setting_1"))
        val label = Label(Globals.mBundle.getString("settings"))
        HBox.setHgrow(label, Priority.ALWAYS)

        children.addAll(ic, label)

        onMouseClicked = EventHandler { }
        // Hovering another menu item closes the status submenu
        onMouseEntered = EventHandler { statusPopup.hide() }
    }

    private val statusCircle = Circle(9.0).apply {
        isVisible = true
        fill = Color.web("#99B925")
    }

    private val statusLabel = Label("online").apply {
        HBox.setHgrow(this, Priority.ALWAYS)
        prefWidth = 250.0
    }

    private val arrow = SVGicon("M0 8.81667L3.81667 5L0 1.175L1.175 0L6.175 5L1.175 10L0 8.81667Z").apply {
        styleClass.add("user-menu-arrow")
        minWidth = 15.0
        translateX = 5.0
    }

    private val statusBt = HBox().apply {
        styleClass.add("profile-menu-button")
        alignment = Pos.CENTER_LEFT
        spacing = 8.0
        // Hidden and unmanaged until refreshStatusButtonRun finds at least one status option.
        isVisible = false
        isManaged = false
        children.addAll(statusCircle, statusLabel, arrow)

        onMouseClicked = EventHandler { showStatusPopup() }
        // Hover opens the submenu as well as a click; repeated enter events are absorbed by the
        // isShowing guard in showStatusPopup.
        onMouseEntered = EventHandler { showStatusPopup() }
    }

    val aboutBt = HBox().apply {
        styleClass.add("profile-menu-button")
        alignment = Pos.CENTER_LEFT
        spacing = 8.0

        val ic = SVGicon(Globals.SVG_BUNDLE.getString("icon_info"))
        val label = Label(Globals.mBundle.getString("about"))
        HBox.setHgrow(label, Priority.ALWAYS)

        children.addAll(ic, label)

        onMouseClicked = EventHandler { }
        onMouseEntered = EventHandler { statusPopup.hide() }
    }

    val logOut = HBox().apply {
        styleClass.add("profile-menu-button")
        alignment = Pos.CENTER_LEFT
        spacing = 8.0

        val ic = SVGicon(Globals.SVG_BUNDLE.getString("icon_logout"))
        val label = Label(Globals.mBundle.getString("logout"))
        HBox.setHgrow(label, Priority.ALWAYS)

        children.addAll(ic, label)

        onMouseClicked = EventHandler { }
        onMouseEntered = EventHandler { statusPopup.hide() }
    }

    private val nameLabel = Label().apply {
        styleClass.add("user-panel-name")
        isWrapText = false
        minWidth = 0.0
        HBox.setHgrow(this, Priority.ALWAYS)
        opaqueInsets = Insets(0.0)
        onMouseEntered = EventHandler { statusPopup.hide() }
        prefWidth = 800.0
        alignment = Pos.CENTER
    }

    private val idLabel = Label().apply {
        styleClass.add("user-panel-id")
        isWrapText = false
        minWidth = 0.0   // allow shrinking
        prefWidth = 800.0
        alignment = Pos.CENTER
        HBox.setHgrow(this, Priority.ALWAYS)
        opaqueInsets = Insets(0.0)
        onMouseEntered = EventHandler { statusPopup.hide() }
    }

    private val roleLabel = Label().apply {
        styleClass.add("user-panel-role")
        isWrapText = false
        minWidth = 0.0   // allow shrinking
        prefWidth = 800.0
        alignment = Pos.CENTER
        HBox.setHgrow(this, Priority.ALWAYS)
        opaqueInsets = Insets(0.0)
        managedProperty().bind(visibleProperty())
        onMouseEntered = EventHandler { statusPopup.hide() }
    }

    private val delimetr = HBox().apply {
        styleClass.add("user-panel-delimeter")
        maxHeight = 2.0
        minHeight = 2.0
        prefHeight = 2.0
        isMouseTransparent = true
        onMouseEntered = EventHandler { statusPopup.hide() }
    }

    /**
     * The constructor order here is the top-to-bottom order of the menu.
     */
    private val pContainer = VBox(
        avatarMenu,
        nameLabel,
        idLabel,
        roleLabel,
        delimetr,
        statusBt,
        settBt,
        aboutBt,
        logOut
    ).apply {
        id = "user-panel-container"
        maxWidth = 200.0
        alignment = Pos.TOP_CENTER
    }

    val p = PopUpNorvivex().apply {
        isAutoHide = true
        isHideOnEscape = true
        isAutoFix = true
        content.add(pContainer)
    }

    /**
     * When false, the mouse handlers skip the avatar scale animation.
     */
    var hoverZoomEnabled: Boolean = true

    var targetUser: User? = null
    /**
     * Re-running setUserModel on the same user removes this listener and adds it back, so it is
     * never registered twice.
     */
    val listener = InvalidationListener { setUserModel(targetUser) }

    init {
        styleClass.add("user-panel-view")

        children.add(avatar)


        alignment = Pos.CENTER_RIGHT

        onMouseEntered = EventHandler { if (hoverZoomEnabled) animateHover(avatar, true) }
        onMouseExited = EventHandler { if (hoverZoomEnabled) animateHover(avatar, false) }

        // The small avatar opens the profile menu; the large avatar inside the menu opens the
        // editor.
        avatar.onMouseClicked = EventHandler { showMenu() }
        avatarMenu.onMouseClicked = EventHandler {

                // The menu is closed before the dialog opens, so the two popups are never shown
                // together.
                p.hide()

            // Открываем редактор аватаров
            Globals.DIALOGS_SERVICE.showNonBlockingDialog(
                StaticDialogsNames.PROFILE_PHOTO_EDIT,
                null,
                AvatarEditorView().apply {
                    // Биндим выбранного пользователя
                    bindUser(targetUser!!.id, targetUser!!.name)

                    // Реакция на сохранение
                    setOnSave { res ->
                        when (res.mode) {
                            // makePhotoAvatarBase64 is called on the editor through appFxScope,
                            // and only the upload runs on appBgScope; a null result sends nothing.
                            AvatarEditorResult.Mode.PHOTO -> {
                                // Если выбрана фотка — сохраняем её как base64
                                KContext.appFxScope.launch {
                                    val b64 = makePhotoAvatarBase64(128)
                                    KContext.appBgScope.launch {
                                        if (b64 != null) {
                                            ProfilesInteractor.updateUserAvatarBase64(targetUser!!.id, b64)
                                        }
                                    }
                                }
                            }

                            // In colour mode both colours must be non-null, or the `!!` throws
                            // inside the background job.
                            AvatarEditorResult.Mode.COLOR -> {
                                val bg = res.backgroundColor
                                val fg = res.textColor

                                KContext.appBgScope.launch {   // запуск в фоне
                                    ProfilesInteractor.updateUserAvatarColors(targetUser!!.id, bg!!, fg!!)
                                }
                            }
                        }

                        // Закрываем диалог
                        Globals.DIALOGS_SERVICE.closeMessageDialog(StaticDialogsNames.PROFILE_PHOTO_EDIT)
                    }

                    // Кнопка отмены
                    setOnCancel {
                        // Cancel only closes the dialog; nothing is saved.
                        Globals.DIALOGS_SERVICE.closeMessageDialog(StaticDialogsNames.PROFILE_PHOTO_EDIT)
                    }
                },
                null,
                ""
            )

        }
    }

    /**
     * The settings row is shown for any settingPermission value other than "0": "1" shows it, "0"
     * hides and unmanages it. Because showMenu calls this each time, a changed permission takes
     * effect on the next opening.
     */
    fun installSettingsButton() {
        if (
            NorvivexDC.SETTINGS.getSettings(PermissionSettings::class.java).settingPermission != "0"
        ) {
            settBt?.isVisible = true
            settBt?.isManaged = true

        } else {
            settBt?.isVisible = false
            settBt?.isManaged = false
        }
    }

    fun showMenu(
    ): Unit = with(p) {

        // The status button is refreshed on every opening, so a status changed elsewhere appears
        // without re-binding the user.
        targetUser?.let { refreshStatusButton(it) }
        installSettingsButton()

        // `with(p)` makes `scene` and `this` refer to the popup, not to this control; only
        // `avatar` is read from the panel.
        val p2 = avatar.localToScreen(avatar.layoutBounds)
        val root2 = scene.root
        // The popup root starts transparent and is handed to bounceInShow with a layout request as
        // the final argument.
        root2.opacity = 0.0
        root2.cacheHint = CacheHint.QUALITY
        // The anchor is taken from the avatar's screen bounds: with minX 1000 and maxY 60, the
        // menu is placed at (850, 43).
        AnimationHelpers.bounceInShow(
            this,
            root2,
            avatar,
            p2.minX - 150,
            p2.maxY - 17,
            { root2.requestLayout() }
        )
    }

    fun setUserModel(us: User?) {

        // The listener is detached from the previous user first, so that user's later changes no
        // longer repaint the panel.
        targetUser?.profileChangeProperty()?.removeListener(listener)
        targetUser = us

        // With no user, both avatars get id -1 and the name "?", and the status row is hidden; the
        // role label is left unchanged.
        if (us == null) {
            avatar.bind(-1, "?", false)
            nameLabel.text = "?"
            avatarMenu.bind(-1, "?")
            idLabel.text = "id: ?"

            // --- Скрыть статусную часть ---
            hideStatusButton()

            return

        }

        avatar.bind(us.id, us.name, us.isOnline)
        avatarMenu.bind(us.id, us.name)

        nameLabel.text = us.name
        idLabel.text = "id: ${us.id}"

        refreshStatusButton(us)

        // The listener is attached last, after all fields reflect the new user.
        us.profileChangeProperty().addListener(listener)
    }

    private fun animateHover(node: Node, hovered: Boolean, factor: Double = 1.1) {
        // Starting from the current scale, not 1.0, lets a hover reversal continue smoothly from
        // mid-animation.
        val startScale = node.scaleX
        (node.properties["anim"] as Timeline?)?.stop()

        // The Timeline is kept in the node's properties so the next call can stop it; without
        // that, two timelines would fight over the same scale properties.
        node.properties["anim"] = if (hovered) {
            // Entering overshoots to `factor` (1.1 by default) at 100 ms, then settles at 1.04 at
            // 180 ms.
            Timeline(
                getMonitorRate(scene),
                KeyFrame(
                    Duration.ZERO,
                    KeyValue(node.scaleXProperty(), startScale, Interpolator.EASE_BOTH),
                    KeyValue(node.scaleYProperty(), startScale, Interpolator.EASE_BOTH)
                ),
                KeyFrame(
                    Duration.millis(100.0),
                    KeyValue(node.scaleXProperty(), factor, Interpolator.EASE_OUT),
                    KeyValue(node.scaleYProperty(), factor, Interpolator.EASE_OUT)
                ),
                KeyFrame(
                    Duration.millis(180.0),
                    KeyValue(node.scaleXProperty(), 1.04, Interpolator.EASE_BOTH),
                    KeyValue(node.scaleYProperty(), 1.04, Interpolator.EASE_BOTH)
                )
            ).apply { play() }
        } else {
            // Leaving dips to 0.95 at 100 ms, then returns to 1.0 at 180 ms.
            Timeline(
                getMonitorRate(scene),
                KeyFrame(
                    Duration.ZERO,
                    KeyValue(node.scaleXProperty(), startScale, Interpolator.EASE_BOTH),
                    KeyValue(node.scaleYProperty(), startScale, Interpolator.EASE_BOTH)
                ),
                KeyFrame(
                    Duration.millis(100.0),
                    KeyValue(node.scaleXProperty(), 0.95, Interpolator.EASE_OUT),
                    KeyValue(node.scaleYProperty(), 0.95, Interpolator.EASE_OUT)
                ),
                KeyFrame(
                    Duration.millis(180.0),
                    KeyValue(node.scaleXProperty(), 1.0, Interpolator.EASE_BOTH),
                    KeyValue(node.scaleYProperty(), 1.0, Interpolator.EASE_BOTH)
                )
            ).apply { play() }
        }
    }

    private fun showStatusPopup() {
        // This reads the `user` property, not targetUser, so the submenu opens only after a user
        // has been assigned through that setter.
        val us = user ?: return
        if (currentStatusOptions.isEmpty()) return
        if (statusBt.scene == null) return
        // Without this guard every mouse-enter would clear and rebuild the rows of an open popup.
        if (statusPopup.isShowing) return

        // Скрываем контент, чтобы сначала посчитать геометрию
        statusListBox.opacity = 0.0

        // 1. Собираем статусные строки
        statusListBox.children.clear()
        // The row whose name equals the status label text gets the "selected" style class.
        val currentName = statusLabel.text

        for (opt in currentStatusOptions) {
            val c = Circle(6.0, opt.color)
            val l = Label(opt.name)
            val row = HBox(8.0, c, l).apply {
                styleClass.add("status-popup-item")
                alignment = Pos.CENTER_LEFT
                if (opt.name == currentName) styleClass.add("selected")
                setOnMouseClicked { onStatusOptionClicked(us, opt) }
            }
            statusListBox.children.add(row)
        }

        // 2. "online" — всегда последним
        val onlineColor = Color.web("#99B925")
        // The "online" row is appended after the role options in every case, coloured like the
        // default status circle.
        val onlineCircle = Circle(6.0, onlineColor)
        val onlineLabel = Label("online")
        val onlineRow = HBox(8.0, onlineCircle, onlineLabel).apply {
            styleClass.add("status-popup-item")
            alignment = Pos.CENTER_LEFT
            if ("online" == currentName) styleClass.add("selected")
            setOnMouseClicked {
                onStatusOptionClicked(us, StatusOption("online", onlineColor))
            }
        }
        statusListBox.children.add(onlineRow)

        // 3. Определяем позицию
        val statusScreenBounds =
            statusBt.localToScreen(statusBt.boundsInLocal) ?: return

        // The popup is first shown at the button's top-left corner so JavaFX lays it out and gives
        // it a real width.
        statusPopup.show(statusBt, statusScreenBounds.minX, statusScreenBounds.minY)

        // 4. После расчёта ширины — смещаем позицию и включаем контент
        Platform.runLater {
            val popupWidth = statusPopup.width
            val margin = 8.0
            // On the next pulse it moves to the left of the button: with minX 900 and a width of
            // 160, x = 900 - 160 - 8 + 15 = 747, and y is 25 above the button top.
            statusPopup.x = statusScreenBounds.minX - popupWidth - margin + 15
            statusPopup.y = statusScreenBounds.minY - 25
            // The content becomes visible only after the move, so the first position is never
            // seen.
            statusListBox.opacity = 1.0
        }
    }

    private fun onStatusOptionClicked(us: User, opt: StatusOption) {
        // The label and circle change before the server update, so the menu reflects the choice at
        // once.
        statusLabel.text = opt.name
        statusCircle.fill = opt.color

        // Selecting a status closes the whole profile menu.
        p.hide()

        KContext.appBgScope.launch {
            ProfilesInteractor.updateUserStatus(us.id, opt.name)
        }
    }

    /**
     * The button is hidden right away, so options from the previous user cannot be clicked while
     * new ones load.
     */
    private fun refreshStatusButton(us: User) {
        // 1) быстро прячем кнопку, пока считаем
        hideStatusButton()

        // 2) дальше стандартная логика в фоне
        KContext.appBgScope.launch {
            refreshStatusButtonRun(us)
        }
    }

    /** Offers the statuses of the user's role; the status button shows only if there are any. */
    private fun refreshStatusButtonRun(us: User) {
        // Options are computed on the calling background job; only the UI changes below go through
        // appFxScope.
        val options = RoleStatusSchema.statusesFor(us).map { StatusOption(it.name, it.color) }
        // A user without a stored status is treated as "online".
        val status = us.getConfig(ProfilesInteractor.STATUS_CONFIG) ?: "online"
        KContext.appFxScope.launch {
            roleLabel.text = us.getConfig(RoleStatusSchema.ROLE_CONFIG)
            // The role line collapses when the role config is null or blank, since its managed
            // property follows visibility.
            roleLabel.isVisible = !roleLabel.text.isNullOrBlank()
            currentStatusOptions = options
            statusLabel.text = status
            // A status that matches none of the role options falls back to the default online
            // colour.
            statusCircle.fill = options.firstOrNull { it.name == status }?.color ?: Color.web("#99B925")
            statusBt.isVisible = options.isNotEmpty()
            statusBt.isManaged = options.isNotEmpty()
        }
    }

    private fun hideStatusButton() {
        KContext.appFxScope.launch {
            // The list is cleared together with hiding, so showStatusPopup also returns early
            // while the button is hidden.
            currentStatusOptions = emptyList()
            statusBt.isVisible = false
            statusBt.isManaged = false
        }
    }


}
