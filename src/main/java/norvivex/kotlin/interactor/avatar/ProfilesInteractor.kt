/*
 * Links the logged-in user's avatar configs to the saved login profiles. A profile observer
 * watches the current user for profile changes and launches a background fetch that decodes the
 * "avatar" config and stores the bytes in ProfileManager under the current profile's hash. The
 * update methods write configs on the user object and then mark it changed on the FX thread. That
 * marks FIELD_PROFILE, so a local avatar change also reaches the saved profile through the
 * observer. subscribe and unsubscribe add and remove the observer.
 */
package norvivex.kotlin.interactor.avatar

import java.util.Base64
import javafx.application.Platform
import javafx.scene.paint.Color
import kotlinx.coroutines.launch
import norvivex.Globals
import norvivex.kotlin.KContext
import norvivex.model.User
import norvivex.profiles.ProfileManager
import norvivex.service.NorvivexService
import org.slf4j.LoggerFactory

/**
 * Avatars of the saved login profiles and the profile of the logged-in user. The server gives a
 * user's avatar photo as base64 image data in the user config "avatar"; a copy is kept in the saved
 * profile so the login list can show it before connecting. The avatar colours and the status are
 * user configs too; a change is sent to the server, which passes it on to everyone.
 */
object ProfilesInteractor {

    /** User config holding the avatar photo as base64 image data. */
    const val AVATAR_CONFIG = "avatar"

    /** User config holding the colours of the initials avatar, "#background;#text". */
    const val AVATAR_COLORS_CONFIG = "avatar_colors"

    /** User config holding the status the user picked. */
    const val STATUS_CONFIG = "status"

    /**
     * The logger reports avatar data that is not valid base64.
     */
    private val logger = LoggerFactory.getLogger(ProfilesInteractor::class.java)

    /** Hash of the saved profile of the current session; null on the login screen. */
    @Volatile
    private var currentProfileHash: String? = null

    /**
     * The hash is read by the observer on other threads, which is why the field is volatile.
     */
    @JvmStatic
    fun setCurrentProfileHash(hash: String?) {
        currentProfileHash = hash
    }

    /**
     * Reads the user's avatar in the background and stores it in the saved profile with the given
     * hash. A user without a photo leaves the stored avatar as it is.
     */
    @JvmStatic
    fun launchAvatarFetchForProfile(userId: Int, username: String, hash: String) {
        // The fetch runs on the shared IO scope, so it outlives the caller and is stopped only by
        // KContext.cancelation.
        KContext.appBgScope.launch {
            val users = Globals.SERVICE.userManager
            // If the id is not known, the user is looked up by name; if neither finds the user,
            // nothing is stored.
            val user = users.getUser(userId) ?: users.getUserByName(username) ?: return@launch
            val base64 = user.getConfig(AVATAR_CONFIG)
            if (base64.isNullOrBlank()) return@launch
            val avatar = try {
                // trim removes only outer whitespace, and the basic decoder rejects line breaks or
                // other characters inside the data.
                Base64.getDecoder().decode(base64.trim())
            } catch (e: IllegalArgumentException) {
                logger.warn("Avatar of user {} is not valid base64", username)
                return@launch
            }
            // The hash passed in the call is used, not currentProfileHash, so a caller can fill in
            // any saved profile.
            ProfileManager.getInstance().updateAvatar(hash, avatar)
        }
    }

    /** Refreshes the saved profile's avatar whenever the logged-in user's profile changes. */
    private val profileObserver = object : NorvivexService.UserObserver {
        override fun onUserUpdated(user: User) {
            // On the login screen no hash is set, so updates are ignored.
            val hash = currentProfileHash ?: return
            // Only the current user's profile changes trigger a fetch, and putProfileConfig's
            // setChanged(FIELD_PROFILE) counts as such a change.
            if (user.isCurrent && user.isChanged(User.FIELD_PROFILE)) {
                launchAvatarFetchForProfile(user.id, user.name, hash)
            }
        }
    }

    /**
     * Each subscribe call is matched with an unsubscribe call; both use the same observer
     * instance.
     */
    fun subscribe() {
        Globals.SERVICE.userManager.registerUserObserver(profileObserver)
    }

    fun unsubscribe() {
        Globals.SERVICE.userManager.unregisterUserObserver(profileObserver)
    }

    /** Sets the user's avatar photo (base64 image data). */
    fun updateUserAvatarBase64(userId: Int, base64: String) {
        putProfileConfig(userId, AVATAR_CONFIG to base64)
    }

    /** Drops the user's photo and shows the initials on these colours. */
    fun updateUserAvatarColors(userId: Int, background: Color, text: Color) {
        // The photo config is set to null, so the initials show; for example, a red background
        // with white text gives "#ff0000;#ffffff".
        putProfileConfig(userId, AVATAR_CONFIG to null, AVATAR_COLORS_CONFIG to "${web(background)};${web(text)}")
    }

    fun updateUserStatus(userId: Int, status: String) {
        putProfileConfig(userId, STATUS_CONFIG to status)
    }

    /**
     * Sends the configs to the server. They are set here at once, so the server's echo changes
     * nothing; the profile listeners are told here instead.
     */
    private fun putProfileConfig(userId: Int, vararg configs: Pair<String, String?>) {
        // Nothing happens for an unknown user id.
        val user = Globals.SERVICE.userManager.getUser(userId) ?: return
        configs.forEach { (key, value) -> user.putConfig(key, value) }
        // Marking and notifying happen later on the FX thread, after all configs are written, so
        // listeners see the whole change at once.
        Platform.runLater {
            user.setChanged(User.FIELD_PROFILE, User.FIELD_CONFIG)
            user.notifyChanged()
        }
    }

    /**
     * Each channel is scaled to 0–255 and truncated, for example 0.5 gives 127, "7f"; alpha is
     * dropped.
     */
    private fun web(color: Color): String = String.format("#%02x%02x%02x",
        (color.red * 255).toInt(), (color.green * 255).toInt(), (color.blue * 255).toInt())
}
