/*
 * Turns cell values into display text and checks whether a number fits a numeric cell. text maps
 * null and JSONObject.NULL to an empty string and writes maps, collections and arrays as JSON
 * through org.json. It passes numbers to numberText, which fitsNumericCell also uses to count
 * digits.
 */
package soltenix.spreadsheet.internal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TableValues {
  private static final double MAX_EXACT_DOUBLE_INTEGER = 9007199254740991.0d;

  private TableValues() {}

  static String text(Object value) {
    if (value == null || value == JSONObject.NULL) return "";
    if (value instanceof CharSequence || value instanceof Character) return value.toString();
    if (value instanceof Number) return numberText((Number) value);
    if (value instanceof Boolean) return value.toString();
    if (value instanceof JSONObject || value instanceof JSONArray) return value.toString();
    if (value instanceof Map<?, ?>) return new JSONObject((Map<?, ?>) value).toString();
    if (value instanceof Collection<?>) return new JSONArray((Collection<?>) value).toString();
    if (value.getClass().isArray()) return new JSONArray(value).toString();
    return String.valueOf(value);
  }

  static String numberText(Number value) {
    if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
    if (value instanceof BigInteger
        || value instanceof Byte
        || value instanceof Short
        || value instanceof Integer
        || value instanceof Long) {
      return value.toString();
    }
    // A whole double within the limit prints without a fraction, so 3.0 gives "3". Other finite
    // values print in plain BigDecimal form: 0.5 gives "0.5" and 1e20 gives
    // "100000000000000000000". NaN and infinity print as "NaN" and "Infinity".
    double number = value.doubleValue();
    if (!Double.isFinite(number)) return String.valueOf(number);
    if (Math.rint(number) == number && Math.abs(number) <= MAX_EXACT_DOUBLE_INTEGER) {
      return Long.toString((long) number);
    }
    return BigDecimal.valueOf(number).toPlainString();
  }

  // Numeric cells keep at most 15 significant digits.
  static boolean fitsNumericCell(Number value) {
    if (value instanceof BigInteger || value instanceof BigDecimal) {
      if (!Double.isFinite(value.doubleValue())) return false;
      // Digits are counted after removing the sign, the decimal point and leading zeros, so
      // 0.00123 counts 3. Trailing zeros count, so BigDecimal 1.500 counts 4.
      String digits = numberText(value).replace("-", "").replace(".", "").replaceFirst("^0+", "");
      return digits.length() <= 15;
    }
    if (value instanceof Long) {
      return value.longValue() >= -999999999999999L && value.longValue() <= 999999999999999L;
    }
    // Other types, such as Integer and Double, only need to be finite.
    return Double.isFinite(value.doubleValue());
  }
}
