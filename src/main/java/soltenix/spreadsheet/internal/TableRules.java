/*
 * Validates worksheet headers and input rows, and builds canonical composite keys from the key
 * columns of each row. prepareInputRows trims each row's property names and checks them against a
 * HeaderLayout. It then calls buildKey, which turns each key column's value into a string through
 * normalizeKeyValue, and it rejects repeated keys through CompositeKey equality. The resulting
 * PreparedRow objects pair each normalized row with its key.
 */
package soltenix.spreadsheet.internal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TableRules {
  private TableRules() {}

  static void validatePositiveRowNumber(int rowNumber, String name) {
    if (rowNumber < 1) throw new IllegalArgumentException(name + " must be at least 1");
  }

  /**
   * Each name is trimmed and a null becomes blank, which is rejected. Duplicates are judged after
   * trimming, so "A" and " A " clash as "A". The trimmed names are returned in input order.
   */
  static List<String> validateHeaders(List<String> headers, String name) {
    if (headers == null || headers.isEmpty()) {
      throw new IllegalArgumentException(name + " must contain at least one column name");
    }
    List<String> out = new ArrayList<>();
    Set<String> seen = new LinkedHashSet<>();
    for (Object raw : headers) {
      String column = raw == null ? "" : String.valueOf(raw).trim();
      if (column.isEmpty()) {
        throw new IllegalArgumentException(name + " cannot contain blank column names");
      }
      if (!seen.add(column)) {
        throw new IllegalArgumentException(name + " contains duplicate column: " + column);
      }
      out.add(column);
    }
    return out;
  }

  /**
   * A row is blank only when every value is null or whitespace-only text. Any number, boolean or
   * other object, even 0 or false, makes it non-blank, and an empty map counts as blank.
   */
  static boolean isBlankRow(Map<String, Object> row) {
    for (Object value : row.values()) {
      if (value != null && (!(value instanceof CharSequence) || !value.toString().trim().isEmpty())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Each row is copied into a new map keyed by trimmed names. Two input names that trim to the
   * same column overwrite each other, and the later one in iteration order wins. A duplicate key
   * is reported at the index of its second occurrence.
   */
  static List<PreparedRow> prepareInputRows(
      List<Map<String, Object>> rows, HeaderLayout headers, List<String> keyColumns) {
    List<PreparedRow> prepared = new ArrayList<>();
    Set<CompositeKey> keys = new HashSet<>();
    for (int i = 0; i < rows.size(); i++) {
      Map<String, Object> row = rows.get(i);
      if (row == null) throw new IllegalArgumentException("rows[" + i + "] must be an object");
      Map<String, Object> normalized = new LinkedHashMap<>();
      for (Map.Entry<String, Object> entry : row.entrySet()) {
        String column = entry.getKey() == null ? "" : String.valueOf(entry.getKey()).trim();
        if (column.isEmpty()) {
          throw new IllegalArgumentException("rows[" + i + "] contains a blank property name");
        }
        if (!headers.contains(column)) {
          throw new IllegalArgumentException("rows[" + i + "] contains unknown column: " + column);
        }
        normalized.put(column, entry.getValue());
      }
      // The key is built from the normalized map so that key column names match the trimmed
      // headers.
      CompositeKey key = buildKey(normalized, keyColumns, "rows[" + i + "]");
      if (!keys.add(key)) {
        throw new IllegalArgumentException("rows contains duplicate key at index " + i + ": " + key);
      }
      prepared.add(new PreparedRow(normalized, key));
    }
    return prepared;
  }

  static void validateKeyColumns(HeaderLayout headers, List<String> keyColumns) {
    for (String key : keyColumns) {
      if (!headers.contains(key)) {
        throw new IllegalArgumentException("Key column is missing from worksheet header: " + key);
      }
    }
  }

  /**
   * A key column that is present but holds null counts as blank. With no key columns every row
   * gets the same empty key, so a second row fails as a duplicate in prepareInputRows.
   */
  static CompositeKey buildKey(
      Map<String, Object> row, List<String> keyColumns, String location) {
    List<String> parts = new ArrayList<>();
    for (String column : keyColumns) {
      if (!row.containsKey(column)) {
        throw new IllegalArgumentException(location + " is missing key column: " + column);
      }
      String value = normalizeKeyValue(row.get(column));
      if (value == null || value.isEmpty()) {
        throw new IllegalArgumentException(location + " has a blank key value for column: " + column);
      }
      parts.add(value);
    }
    return new CompositeKey(parts);
  }

  /**
   * Equal numbers of different types map to one string: Integer 5, Long 5, BigDecimal 5.00, Double
   * 5.0 and the text "5" all give "5". NaN and infinity give null, which buildKey rejects as
   * blank.
   */
  static String normalizeKeyValue(Object raw) {
    if (raw == null) return null;
    if (raw instanceof CharSequence || raw instanceof Character) return raw.toString().trim();
    if (raw instanceof BigDecimal) return ((BigDecimal) raw).stripTrailingZeros().toPlainString();
    if (raw instanceof BigInteger
        || raw instanceof Byte
        || raw instanceof Short
        || raw instanceof Integer
        || raw instanceof Long) {
      return raw.toString();
    }
    if (raw instanceof Float || raw instanceof Double) {
      double value = ((Number) raw).doubleValue();
      if (!Double.isFinite(value)) return null;
      return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
    return String.valueOf(raw).trim();
  }

  /**
   * Maps each column name to its index in insertion order, and add overwrites the index of an
   * existing name.
   */
  static final class HeaderLayout {
    final LinkedHashMap<String, Integer> columns = new LinkedHashMap<>();

    void add(String name, int index) {
      columns.put(name, index);
    }

    boolean contains(String name) {
      return columns.containsKey(name);
    }

    boolean isEmpty() {
      return columns.isEmpty();
    }

    int columnIndex(String name) {
      Integer index = columns.get(name);
      if (index == null) {
        throw new IllegalArgumentException("Worksheet header does not contain column: " + name);
      }
      return index;
    }

    /**
     * Returns one past the largest index, or 0 when empty. For example, indexes 0 and 3 give 4, so
     * gaps are not filled.
     */
    int nextColumnIndex() {
      int next = 0;
      for (int index : columns.values()) next = Math.max(next, index + 1);
      return next;
    }
  }

  /**
   * Equality follows the ordered parts, so ["a","b"] differs from ["b","a"]. The constructor
   * copies the list, so later changes by the caller cannot change the hash.
   */
  static final class CompositeKey {
    private final List<String> parts;

    CompositeKey(List<String> parts) {
      this.parts = new ArrayList<>(parts);
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof CompositeKey && parts.equals(((CompositeKey) other).parts);
    }

    @Override
    public int hashCode() {
      return parts.hashCode();
    }

    @Override
    public String toString() {
      return parts.toString();
    }
  }

  /**
   * The values map is stored as given and is not copied.
   */
  static final class PreparedRow {
    final Map<String, Object> values;
    final CompositeKey key;

    PreparedRow(Map<String, Object> values, CompositeKey key) {
      this.values = values;
      this.key = key;
    }
  }
}
