/*
 * Reads the per-role status choices out of a JSON server config and turns them into
 * name-and-colour pairs for a user's "role" config, and offers a suspend call that polls until
 * that server config exists.
 */
package norvivex.kotlin.interactor.status

import com.google.gson.JsonParser
import javafx.scene.paint.Color
import kotlinx.coroutines.delay
import norvivex.Globals
import norvivex.model.User
import org.slf4j.LoggerFactory

/**
 * The statuses a user may pick, by role. The server gives them in its config "role_status_schema"
 * as JSON {"<role>": [{"name": "Busy", "color": "#E53935"}, ...]}; a user's role is the user
 * config "role".
 */
object RoleStatusSchema {

    /**
     * This is the key of the server config that holds the JSON schema.
     */
    private const val SCHEMA_CONFIG = "role_status_schema"
    const val ROLE_CONFIG = "role"

    private val logger = LoggerFactory.getLogger(RoleStatusSchema::class.java)

    /**
     * A Status holds the colour already parsed, so callers can use it directly.
     */
    class Status(val name: String, val color: Color)

    /** The statuses of the user's role; none without a role or a schema for it. */
    fun statusesFor(user: User): List<Status> {
        // With no role or no schema, the result is empty rather than an error.
        val role = user.getConfig(ROLE_CONFIG) ?: return emptyList()
        val json = Globals.SERVICE.serverManager.getConfig(SCHEMA_CONFIG) ?: return emptyList()
        return try {
            // getAsJsonArray returns null when the role has no entry, which gives an empty list; a
            // value that is not an array throws, and the catch below handles it.
            val entries = JsonParser.parseString(json).asJsonObject.getAsJsonArray(role) ?: return emptyList()
            // A missing "name" or "color", or a colour that Color.web cannot parse, throws; any
            // bad entry empties the whole list.
            entries.map { it.asJsonObject }.map { Status(it.get("name").asString, Color.web(it.get("color").asString)) }
        } catch (e: RuntimeException) {
            logger.warn("Bad {} for role {}: {}", SCHEMA_CONFIG, role, e.message)
            emptyList()
        }
    }

    /** Suspends until the server has given a schema (it comes with the server config at login). */
    suspend fun awaitSchema() {
        // Checks once per second; a blank config counts as missing, and without a schema the loop
        // ends only when its coroutine is cancelled.
        while (Globals.SERVICE.serverManager.getConfig(SCHEMA_CONFIG).isNullOrBlank()) {
            delay(1000)
        }
    }
}
