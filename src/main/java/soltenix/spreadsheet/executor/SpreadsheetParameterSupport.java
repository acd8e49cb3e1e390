/*
 * Normalizes loosely typed step parameters for the spreadsheet executors. toStringList and toRows
 * accept a List, a JSONArray or any Java array, and they turn JSON null cells into Java null so
 * downstream code sees one null form. The file helpers turn filePath into an absolute normalized
 * Path and validate it against the run's files when a RunFiles instance exists.
 */
package soltenix.spreadsheet.executor;

import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.RunFiles;

import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared parameter normalization for spreadsheet step executors.
 */
final class SpreadsheetParameterSupport {

    private SpreadsheetParameterSupport() {
    }

    /**
     * Converts a List, JSONArray or other Java/JSON array representation into
     * an ordered list and preserves explicit JSON null cells as Java nulls.
     */
    static List<String> toStringList(Object value, String parameterName, boolean allowNull) {
        // With allowNull, a missing value returns null instead of an empty list, so callers can
        // tell "not given" from "given as []".
        if (value == null || value == JSONObject.NULL) {
            if (allowNull) {
                return null;
            }
            throw new IllegalArgumentException(parameterName + " must be an array");
        }

        List<?> sourceValues;
        // A List is iterated directly, a JSONArray through toList, and any array through
        // reflection, so primitive arrays such as int[] also work because Array.get boxes each
        // element.
        if (value instanceof List<?> listValue) {
            sourceValues = listValue;
        } else if (value instanceof JSONArray jsonArray) {
            sourceValues = jsonArray.toList();
        } else if (value.getClass().isArray()) {
            List<Object> converted = new ArrayList<>();
            int length = Array.getLength(value);
            for (int index = 0; index < length; index++) {
                converted.add(Array.get(value, index));
            }
            sourceValues = converted;
        } else {
            throw new IllegalArgumentException(parameterName + " must be an array");
        }

        List<String> result = new ArrayList<>();
        for (Object sourceValue : sourceValues) {
            // Each element is stringified and nulls are kept, so [1, null, "a"] becomes ["1",
            // null, "a"].
            result.add(sourceValue == null || sourceValue == JSONObject.NULL
                    ? null
                    : String.valueOf(sourceValue));
        }
        return result;
    }

    /**
     * Converts a List, JSONArray or other Java/JSON array representation into
     * row maps with string keys and preserves explicit JSON null cells as Java nulls.
     */
    static List<Map<String, Object>> toRows(Object value, String parameterName) {
        if (value == null || value == JSONObject.NULL) {
            throw new IllegalArgumentException(parameterName + " must be an array of objects");
        }

        List<?> sourceValues;
        if (value instanceof List<?> listValue) {
            sourceValues = listValue;
        } else if (value instanceof JSONArray jsonArray) {
            sourceValues = jsonArray.toList();
        } else if (value.getClass().isArray()) {
            List<Object> converted = new ArrayList<>();
            int length = Array.getLength(value);
            for (int index = 0; index < length; index++) {
                converted.add(Array.get(value, index));
            }
            sourceValues = converted;
        } else {
            throw new IllegalArgumentException(parameterName + " must be an array of objects");
        }

        List<Map<String, Object>> result = new ArrayList<>();
        // An index loop lets the error name the bad position, for example "rows[2] must be an
        // object".
        for (int index = 0; index < sourceValues.size(); index++) {
            Object candidate = sourceValues.get(index);
            // JSONObject rows are converted to plain maps so the single Map check below covers
            // both forms.
            if (candidate instanceof JSONObject jsonObject) {
                candidate = jsonObject.toMap();
            }

            if (!(candidate instanceof Map<?, ?> sourceRow)) {
                throw new IllegalArgumentException(parameterName + "[" + index + "] must be an object");
            }

            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : sourceRow.entrySet()) {
                // Keys are stringified and a null key stays null. Keys with the same text, such as
                // 1 and "1", collapse into one entry, and the later value wins while insertion
                // order is kept.
                String key = entry.getKey() == null ? null : String.valueOf(entry.getKey());
                // Only top-level cell values are normalized; JSON nulls nested inside a cell value
                // are left as they are.
                row.put(key, normalizeJsonNull(entry.getValue()));
            }
            result.add(row);
        }
        return result;
    }

    static String requireFilePath(Map<String, Object> parameters) {
        Object value = parameters.get("filePath");
        // JSON null and missing both count as empty, and the returned path keeps any surrounding
        // whitespace.
        String filePath = value != null && value != JSONObject.NULL ? String.valueOf(value) : "";
        if (filePath.trim().isEmpty()) {
            throw new IllegalArgumentException("filePath is required when source is file");
        }
        return filePath;
    }

    static Path requireFile(ExecutionContext context, Map<String, Object> parameters) {
        // The path is resolved against the run, made absolute and normalized. It goes through
        // validateTarget only when the context provides RunFiles; otherwise the resolved path is
        // returned.
        Path requested = RunFiles.resolve(
                context, requireFilePath(parameters)).toAbsolutePath().normalize();
        RunFiles files = RunFiles.ofContext(context);
        return files != null ? files.validateTarget(requested) : requested;
    }

    static String requireNonBlank(String value, String parameterName) {
        // Only the check trims; the original value is returned unchanged.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(parameterName + " cannot be blank");
        }
        return value;
    }

    private static Object normalizeJsonNull(Object value) {
        return value == JSONObject.NULL ? null : value;
    }
}
