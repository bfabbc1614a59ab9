/*
 * Maps each tile type to a resource key and looks up its text through getResourceByName;
 * fromString goes the other way by scanning the types in declaration order for the first whose
 * text equals the string.
 */
package norvivex.plugins.favorite_ptt.view.configurator;

import javafx.util.StringConverter;

import norvivex.plugins.favorite_ptt.FavoritePtt;
import norvivex.plugins.favorite_ptt.FavoritePttPlugin;

/**
 * Shows a tile type by its text in the plugin's resources.
 */
public class TypeStringConverter extends StringConverter<FavoritePtt.Type> {

    static String text(FavoritePtt.Type type) {
        if (type == null) {
            return "";
        }
        // The switch has no default, so adding a type to FavoritePtt.Type without a case here
        // fails to compile.
        return FavoritePttPlugin.getResourceByName(switch (type) {
            case STATIC -> "channel";
            case DYNAMIC -> "dynamic_call";
            case PTV -> "ptv_call";
            case MPTV -> "mptv_call";
            case SIP_CALL -> "sip_call";
            case TETRA_CALL -> "tetra_call";
            case LXR_CALL -> "lxr_call";
            case CHANNEL_LISTEN -> "channel_listen";
            case USER_MONITORING -> "user_monitoring";
            case INNER_PAGE -> "add_sub_page";
            case EMERGENCY -> "emergency_call";
        });
    }

    @Override
    public String toString(FavoritePtt.Type type) {
        return text(type);
    }

    @Override
    public FavoritePtt.Type fromString(String string) {
        // Unknown text or null gives null; if two types resolve to the same text, the one declared
        // first wins.
        for (FavoritePtt.Type type : FavoritePtt.Type.values()) {
            if (text(type).equals(string)) {
                return type;
            }
        }
        return null;
    }
}
