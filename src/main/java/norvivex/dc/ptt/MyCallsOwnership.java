/*
 * Decides whether a channel counts as one of the current user's calls. Both public isMyCall
 * overloads reject a null channel or user, then try isMyCallByConfig, which reads five channel
 * config values in a fixed order and returns on the first match. Only when none matches does the
 * answer fall to call bridge ownership, either passed in by the caller or asked of the SIP bridge
 * plugin's controller. All methods are static and share no state beyond the Gson instance and the
 * key constants.
 */
package norvivex.dc.ptt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;

/**
 * "Is this channel one of MY calls?" - decided either from the channel's
 * config or, if the SIP bridge plugin is enabled, by its call bridge
 * controller.
 */
public final class MyCallsOwnership
{
    private static final Logger logger = LoggerFactory.getLogger(MyCallsOwnership.class.getName());

    /**
     * Shared Gson, used only to turn the userIdsToAdd JSON array into a List<Integer>.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private static final String KEY_DYNAMIC_CALL_CONFIG = "dynamic_call_config";
    private static final String KEY_LISTENERS = "listeners";
    private static final String KEY_BROADCAST_USER = "broadcast_user";
    private static final String KEY_ALTERNATIVE_USER_ID = "alternative_user_id";
    private static final String JSON_USER_IDS_TO_ADD = "userIdsToAdd";

    private MyCallsOwnership()
    {
    }

    public static boolean isMyCall(Channel channel, User currentUser)
    {
        if (channel == null || currentUser == null)
        {
            return false;
        }

        // The config checks run first, so isCallBridgeCall looks up the plugin only when no config
        // value names the user.
        return isMyCallByConfig(channel, currentUser) || isCallBridgeCall(channel);
    }

    /**
     * As {@link #isMyCall(Channel, User)}, with the call bridge ownership
     * supplied by the caller instead of asking the SIP bridge plugin.
     */
    public static boolean isMyCall(Channel channel, User currentUser, boolean ownedByCallBridge)
    {
        if (channel == null || currentUser == null)
        {
            return false;
        }

        return isMyCallByConfig(channel, currentUser) || ownedByCallBridge;
    }

    /**
     * Checks the channel config fields in this order:
     *   1. `call_extra_info` - JSON whose "creatorId" is the current user.
     *   2. `dynamic_call_config` - JSON whose "creatorId" is the current user
     *      or whose "userIdsToAdd" contains the current user.
     *   3. `listeners` - a comma-separated list of user IDs.
     *   4. `broadcast_user` - a comma-separated list of user IDs.
     *   5. `call_workstation_id` - compared with the user's
     *      "alternative_user_id" config value.
     */
    static boolean isMyCallByConfig(Channel channel, User currentUser)
    {
        if (channel == null || currentUser == null)
        {
            return false;
        }

        String config;
        Integer idCreator;

        // 1. "call_extra_info"
        config = channel.getConfig("call_extra_info");
        // A value here or in dynamic_call_config that is not a JSON object is not caught in this
        // method: the Gson parse throws, the exception reaches the caller, and the later checks
        // are skipped.
        if (config != null)
        {
            idCreator = getCreatorId(config);
            if (idCreator != null && idCreator == currentUser.getId())
            {
                return true;
            }
        }

        // 2. "dynamic_call_config"
        config = channel.getConfig(KEY_DYNAMIC_CALL_CONFIG);
        if (config != null)
        {
            idCreator = getCreatorId(config);
            if (idCreator != null && idCreator == currentUser.getId())
            {
                return true;
            }

            // Reached only when the creator does not match; a config without userIdsToAdd yields
            // null, which counts as no match.
            List<Integer> userIdsToAdd = getUserIdsToAdd(config);
            if (userIdsToAdd != null && userIdsToAdd.contains(currentUser.getId()))
            {
                return true;
            }
        }

        // 3. "listeners"
        config = channel.getConfig(KEY_LISTENERS);
        // parseIntList drops blank and non-numeric entries, so a value of "3, ,x,7" matches users
        // 3 and 7 only.
        if (config != null && parseIntList(config).contains(currentUser.getId()))
        {
            return true;
        }

        // 4. "broadcast_user"
        config = channel.getConfig(KEY_BROADCAST_USER);
        if (config != null && parseIntList(config).contains(currentUser.getId()))
        {
            return true;
        }

        // 5. "call_workstation_id"
        config = channel.getConfig("call_workstation_id");
        if (config != null)
        {
            try
            {
                // When the user has no alternative_user_id, the default "-20" is compared instead.
                // Example: a call_workstation_id of "12" and an alternative_user_id of "12" return
                // true.
                int alternativeUserId = Integer.parseInt(currentUser.getConfigOrDefault(
                        KEY_ALTERNATIVE_USER_ID, "-20"));
                if (Integer.parseInt(config) == alternativeUserId)
                {
                    return true;
                }
            }
            catch (NumberFormatException e)
            {
                // A non-numeric value on either side is only logged, and the method then falls
                // through to false.
                logger.warn("bad '{}' value", "call_workstation_id");
            }
        }

        return false;
    }

    private static boolean isCallBridgeCall(Channel channel)
    {
        // Returns false when the service, plugin manager, SIP bridge plugin or its controller is
        // absent, or when the plugin is disabled.
        if (Globals.SERVICE == null || Globals.SERVICE.getPluginManager() == null)
        {
            return false;
        }

        SipBridgePlugin sipBridgePlugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
        if (sipBridgePlugin == null || !sipBridgePlugin.isEnabled())
        {
            return false;
        }

        SipCallBridgeController controller = sipBridgePlugin.getController();
        return controller != null && controller.isMyCallChannel(channel);
    }

    private static Integer getCreatorId(String config)
    {
        // The value must parse to a JSON object; a creatorId that is present but JSON null is
        // treated like a missing one and gives null.
        JsonObject jsonObject = JsonParser.parseString(config).getAsJsonObject();

        if (jsonObject.has("creatorId")
                && !jsonObject.get("creatorId").isJsonNull())
        {
            return jsonObject.get("creatorId").getAsInt();
        }

        return null;
    }

    private static List<Integer> getUserIdsToAdd(String config)
    {
        JsonObject jsonObject = JsonParser.parseString(config).getAsJsonObject();

        if (jsonObject.has(JSON_USER_IDS_TO_ADD))
        {
            JsonArray jsonArray = jsonObject.getAsJsonArray(JSON_USER_IDS_TO_ADD);
            Type dataType = new TypeToken<List<Integer>>()
            {
            }.getType();
            // The TypeToken carries the generic List<Integer> type, so Gson builds Integer
            // elements instead of its default Double for untyped numbers.
            return GSON.fromJson(jsonArray, dataType);
        }

        return null;
    }

    private static List<Integer> parseIntList(String value)
    {
        // Blank input returns the shared immutable empty list. Otherwise each comma-separated part
        // is trimmed and parsed, and empty or unparsable parts are skipped without logging.
        if (value == null || value.trim().isEmpty())
        {
            return Collections.emptyList();
        }

        List<Integer> result = new ArrayList<>();
        for (String part : value.split(","))
        {
            String s = part.trim();
            if (s.isEmpty())
            {
                continue;
            }
            try
            {
                result.add(Integer.parseInt(s));
            }
            catch (NumberFormatException ignored)
            {
            }
        }

        return result;
    }
}
