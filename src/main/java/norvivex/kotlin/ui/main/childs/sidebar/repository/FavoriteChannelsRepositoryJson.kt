/*
 * Stores favourite channel orders for all keys in one JSON file. Each save reads the whole file,
 * replaces one key and writes the file back. Both methods read while holding the instance's lock,
 * so a read does not overlap a save on the same instance. getOrder runs on the IO dispatcher and
 * saveOrder on the caller's thread.
 */
package norvivex.kotlin.ui.main.childs.sidebar.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import norvivex.WorkingDirectoryManager
import org.slf4j.LoggerFactory

/**
 * The order of the favourite channels, kept in favorite_channels.json of the active profile
 * folder as {"<key>": [channel ids]}.
 */
class FavoriteChannelsRepositoryJson {

    private val logger = LoggerFactory.getLogger(FavoriteChannelsRepositoryJson::class.java)
    private val gson = Gson()

    private fun file() = File(WorkingDirectoryManager.getInstance().activePath, "favorite_channels.json")

    private fun readAll(): JsonObject {
        val f = file()
        // A missing or unreadable file counts as empty, so the next save rewrites it with only the
        // key being saved.
        if (!f.isFile) return JsonObject()
        return try {
            JsonParser.parseString(f.readText()).asJsonObject
        } catch (e: Exception) {
            logger.warn("Unreadable {}: {}", f, e.message)
            JsonObject()
        }
    }

    /** Stores the order under the key, then calls onSaved (if given). */
    @Synchronized
    fun saveOrder(key: Long, order: List<Int?>, onSaved: (() -> Unit)?) {
        val all = readAll()
        // Nulls are dropped before writing; for example, [4, null, 9] is stored as [4, 9].
        all.add(key.toString(), gson.toJsonTree(order.filterNotNull()))
        file().writeText(gson.toJson(all))
        onSaved?.invoke()
    }

    /** The order stored under the key, or null if none is. */
    suspend fun getOrder(key: Long): List<Int?>? = withContext(Dispatchers.IO) {
        val entry = synchronized(this@FavoriteChannelsRepositoryJson) { readAll().get(key.toString()) }
        if (entry == null) null else gson.fromJson<List<Int?>>(entry, object : TypeToken<List<Int?>>() {}.type)
    }
}
