/*
 * Keeps each user's favorite PTT list and a zone-selector flag in application settings, and
 * decides per user where the list is read from and written to. When the user has no trfvc config,
 * the list lives in one local JSON object keyed by user id. Otherwise download fetches the file
 * named by trfvc through FtpFileTools, and falls back to the local store if that fails. The last
 * list loaded or set is cached for get. The afvc config being "1" decides whether set uploads the
 * list or stores it locally.
 */
package norvivex.plugins.favorite_ptt.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.GeneratedConfig;
import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.favorite_ptt.FavoritePtt;
import norvivex.plugins.favorite_ptt.FavoritePttPlugin;
import norvivex.settings.Settings;

public class FavoritePttSettings extends Settings {
    public static final int FAVORITE_PTT_SETTINGS = 0;
    public static final int FAVORITE_PTT_ZONE_SELECTOR = 1;

    private static final Logger logger = LoggerFactory.getLogger(FavoritePttSettings.class.getName());
    private static final Gson gson = new GsonBuilder().create();
    /**
     * The local store maps a user id, as a string, to that user's list; for example, user 42 has
     * the entry {"42":[...]}.
     */
    private static final Type DATA_TYPE = new TypeToken<Map<String, List<FavoritePtt>>>() {}.getType();
    private static final Type DATA_TYPE_NET = new TypeToken<TRFVCEntity>(){}.getType();

    /**
     * Null until download or set runs, and cleared at the start of each download; get returns it
     * unchanged.
     */
    private List<FavoritePtt> cacheFavoritePtts;

    public FavoritePttSettings() {
        super();
        // The default "{}" parses to an empty map, so a fresh install has no entries and the
        // lookups below give a new empty list.
        registerSetting(FAVORITE_PTT_SETTINGS, "favorite_ptt_settings", "{}", null);
        registerSetting(FAVORITE_PTT_ZONE_SELECTOR, "favorite_ptt_zone_selector", "0", null);
    }

    public boolean isZoneSelectorEnabled() {
        String isZoneSelectorEnabled = getApplicationSetting(FAVORITE_PTT_ZONE_SELECTOR);
        // Only the exact string "1" counts as enabled; any other stored value reads as disabled.
        return "1".equals(isZoneSelectorEnabled);
    }

    public void setZoneSelectorEnabled(boolean enable) {
        putApplicationSetting(FAVORITE_PTT_ZONE_SELECTOR, enable ? "1" : "0");
    }

    public List<FavoritePtt> get() {
        return cacheFavoritePtts;
    }

    /**
     * Editing is allowed when the user has no trfvc file or has afvc set to "1"; with no logged-in
     * user it is refused.
     */
    public static boolean canEditFPTT() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null) return  false;
        boolean afvc = "1".equals(currentUser.getConfigOrDefault("afvc", null));
        String trfvc = currentUser.getConfigOrDefault("trfvc", null);
        return StringUtils.isEmpty(trfvc)|| afvc;
    }

    public static boolean canUploadFPTT() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        boolean afvc = "1".equals(currentUser.getConfigOrDefault("afvc", null));
        String trfvc = currentUser.getConfigOrDefault("trfvc", null);
        return StringUtils.isEmpty(trfvc)|| afvc;
    }

    public void download(Consumer<List<FavoritePtt>> consumer) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        // The cache is cleared first so a stale list cannot survive; with no current user the
        // method returns here and the consumer is never called.
        cacheFavoritePtts = null;

        if (currentUser == null) return;

        String trfvc = currentUser.getConfigOrDefault("trfvc", null);
        // With no trfvc file, the list comes only from the local JSON map.
        if (trfvc == null || trfvc.trim().isEmpty()) {
            String json = getApplicationSetting(FAVORITE_PTT_SETTINGS);

            Map<String, List<FavoritePtt>> favoritePttsMap =  gson.fromJson(json, DATA_TYPE);

            cacheFavoritePtts = favoritePttsMap.containsKey(String.valueOf(currentUser.getId())) ?
                    favoritePttsMap.get(String.valueOf(currentUser.getId())) : new ArrayList<>();

            consumer.accept(cacheFavoritePtts);
        } else {
            FtpFileTools.downloadFile(trfvc, (errorString, content) -> {
                if (errorString == null) {
                    byte[] read = null;
                    try {
                        read = IOUtils.toByteArray(content);
                    } catch (Exception e) {
                        logger.error(String.format("Unable to Download FavoritePTT config fileId: %s", trfvc));
                    }

                    String json = null;
                    try {
                        // If the read failed, read is null and this line throws; the catch below
                        // then leaves the cache null so the fallback runs.
                        json = new String(read, StandardCharsets.UTF_8);
                        TRFVCEntity entity = gson.fromJson(json, DATA_TYPE_NET);

                        this.cacheFavoritePtts = entity.getFPTTConfig();
                    } catch (Exception e) {
                        logger.error(String.format("Unable to parse downloaded FavoritePTT config file: %s\n%s", e.getMessage(), json));
                    }

                } else {
                    String message = String.format(FavoritePttPlugin.getResourceByName("unable_load_config"), trfvc);
                    logger.error(message);
                    // The notification is posted to the JavaFX application thread through
                    // Platform.runLater.
                    Platform.runLater(() -> Globals.NOTIFICATION_MANAGER.error(message, errorString));
                }
                // Fall back to the locally stored configuration
                if (this.cacheFavoritePtts == null) {
                    String json = getApplicationSetting(FAVORITE_PTT_SETTINGS);

                    Map<String, List<FavoritePtt>> favoritePttsMap =  gson.fromJson(json, DATA_TYPE);

                    // Uses the same user-id lookup as the local branch, so any failure still hands
                    // the consumer a list, which is empty if the user has no entry.
                    cacheFavoritePtts = favoritePttsMap.containsKey(String.valueOf(currentUser.getId())) ?
                            favoritePttsMap.get(String.valueOf(currentUser.getId())) : new ArrayList<>();
                }

                consumer.accept(cacheFavoritePtts);
            }, ConnectionPlugin.getConnectionService());
        }
    }

    public void set(List<FavoritePtt> favoritePtts) {
        // The cache is updated before any checks, so get returns the new list even when nothing is
        // persisted.
        this.cacheFavoritePtts = favoritePtts;

        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null) return;

        String trfvc = currentUser.getConfigOrDefault("trfvc", null);

        if (!"1".equals(currentUser.getConfigOrDefault("afvc", "0"))) {
            // Without afvc "1", a user who has a trfvc file keeps the list only in the cache; the
            // local store is written only when trfvc is empty.
            if (!StringUtils.isEmpty(trfvc)) return;


            String json = getApplicationSetting(FAVORITE_PTT_SETTINGS);

            Map<String, List<FavoritePtt>> favoritePttsMap =  gson.fromJson(json, DATA_TYPE);

            // Only this user's entry is replaced, and the whole map is rewritten, so other users'
            // lists stay intact.
            favoritePttsMap.put(String.valueOf(currentUser.getId()), favoritePtts);

            putApplicationSetting(FAVORITE_PTT_SETTINGS, gson.toJson(favoritePttsMap));
        } else {
            // With afvc "1", the list is wrapped with a user-id and release description plus the
            // current date text, serialized to JSON and uploaded as UTF-8 bytes.
            String saveConfig = gson.toJson(new TRFVCEntity(
                    favoritePtts,
                    String .format("UserId:%s, version %s", currentUser.getId(), GeneratedConfig.APP_RELEASE),
                    (new Date())
                            .toString()
            ));


            FtpFileTools.uploadFile(new ByteArrayInputStream(saveConfig.getBytes(StandardCharsets.UTF_8)),
                    (errorString, fileId) -> {
                        logger.warn("File uploaded. fileId:" + fileId);
                        // The returned fileId becomes the user's trfvc, so later downloads read
                        // this uploaded file.
                        Globals.SERVICE.getUserManager().getCurrentUser().putConfig("trfvc", fileId);
                    },
                    error -> {
                        logger.error(error);
                    },
                    ConnectionPlugin.getConnectionService());
        }
    }
}
