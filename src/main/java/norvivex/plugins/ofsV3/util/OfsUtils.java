/*
 * Static helpers for CSV export headers and for converting a flat JSON object of string values to
 * and from a quoted "'key'=value;" text form. parseFieldsForExport turns export entries into
 * column titles through exportObjectToTitle. formatJsonIfNeed parses with tryToParseJson and
 * renders with toFormattedJson, falling back to the input when it is not a JSON object.
 * deformJsonIfNeed reverses that form back to JSON and leaves other text unchanged.
 */
package norvivex.plugins.ofsV3.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import norvivex.plugins.ofsV3.redmine.bean.CSVField;
import norvivex.plugins.ofsV3.redmine.bean.IdName;
import norvivex.plugins.ofsV3.redmine.bean.RedmineCustomField;

public class OfsUtils {
    private static final String ID_SUFFIX = "_ID";
    private static final String NAME_SUFFIX = "_NAME";

    /**
     * Titles come out in the map's key iteration order, and one entry can yield zero, one or two
     * titles, so the array length need not match the map size.
     */
    public static String[] parseFieldsForExport(Map<Integer, Object> fields, boolean extended) {
        List<String> fieldNames = new ArrayList<>();
        fields.keySet().forEach(key -> exportObjectToTitle(fields.get(key), fieldNames, extended));
        return fieldNames.toArray(new String[0]);
    }

    /**
     * Only Field and RedmineCustomField entries add titles; anything else is ignored.
     */
    public static void exportObjectToTitle(Object exportObject, List<String> fieldNames, boolean extended) {
        if (exportObject instanceof Field) {
            Field field = (Field) exportObject;
            CSVField ann = field.getDeclaredAnnotation(CSVField.class);
            // True when the field's declared type is IdName or a supertype of it.
            if (field.getType().isAssignableFrom(IdName.class)){
                // An IdName field without a CSVField annotation adds no title.
                if (ann != null) {
                    // In extended mode the column splits in two, so a field named "Owner" gives
                    // "Owner_ID" and "Owner_NAME".
                    if (extended) {
                        fieldNames.add(ann.name() + ID_SUFFIX);
                        fieldNames.add(ann.name() + NAME_SUFFIX);
                    }
                    else {
                        fieldNames.add(ann.name());
                    }
                }
            }
            else if (field.getType().isAssignableFrom(Date.class)) {
                fieldNames.add(ann.name());
            }
            else {
                fieldNames.add(ann.name());
            }
        }
        else if (exportObject instanceof RedmineCustomField) {
            fieldNames.add(((RedmineCustomField) exportObject).getName());
        }
    }

    /**
     * Keys keep their JSON order because the target type is a LinkedHashMap; input that is not a
     * JSON object of string values throws JsonSyntaxException.
     */
    public static Map<String, String> tryToParseJson(String description) throws JsonSyntaxException
    {
        Type type = new TypeToken<LinkedHashMap<String, String>>() { }.getType();
        Map<String, String> map = new Gson().fromJson(description, type);
        // A null result from Gson is turned into the same exception, so callers only handle one
        // failure path.
        if (map == null) {
            throw new JsonSyntaxException("Empty json string");
        }
        return map;
    }

    /**
     * For {"a":"12","b":"x y"} this yields 'a'=12;'b'='x y'; because values made only of digits
     * and spaces are left unquoted.
     */
    private static String toFormattedJson(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();
        map.forEach((k, v) -> {
            stringBuilder.append("'");
            stringBuilder.append(k);
            stringBuilder.append("'");
            stringBuilder.append("=");
            if (!StringUtils.isNumericSpace(v)) {
                stringBuilder.append("'");
            }
            stringBuilder.append(v);
            if (!StringUtils.isNumericSpace(v)) {
                stringBuilder.append("'");
            }
            stringBuilder.append(";");
        });
        return stringBuilder.toString();
    }

    /**
     * Any text that does not parse as such an object is returned as it was, so the call can be
     * made on every value.
     */
    public static String formatJsonIfNeed(String json) {
        try {
            Map<String, String> map = tryToParseJson(json);
            return toFormattedJson(map);
        }
        catch (JsonSyntaxException e) {
            return json;
        }
    }

    /**
     * Only text starting with a quote is treated as formatted; text with a part that is not a
     * quoted key, or whose quoted value does not end in a quote, is returned unchanged. Keys or
     * values containing ';' or '=' do not survive the split, and null input throws.
     */
    public static String deformJsonIfNeed(String formattedJson) {
        if (formattedJson.startsWith("'")) {
            Map<String, String> map = new LinkedHashMap<>();
            String[] keyValues = formattedJson.split(";");
            for (String keyValueString : keyValues) {
                String[] keyValue = keyValueString.split("=");
                if (!keyValue[0].matches("(?s)'.*'") || keyValue.length > 1 && keyValue[1].startsWith("'") && !keyValue[1].matches("(?s)'.*'")) {
                    return formattedJson;
                }
                // Quoted values lose their quotes, unquoted ones are kept as they are, and a key
                // without "=" gets an empty value, so 'a'=12;'b'='x'; becomes {"a":"12","b":"x"}.
                map.put(trim(keyValue[0]), keyValue.length > 1 ? (keyValue[1].charAt(0) == '\'' ? trim(keyValue[1]) : keyValue[1])  : "");
            }
            return new Gson().toJson(map);
        }
        return formattedJson;
    }

    /**
     * Drops the first and last character; the regex checks above ensure the text is at least two
     * characters long.
     */
    private static String trim(String value) { return value.substring(1, value.length() - 1); }
}
