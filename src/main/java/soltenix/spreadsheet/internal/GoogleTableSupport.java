/*
 * Maps a worksheet in a Google spreadsheet to a list of header-keyed row maps and back. Reading
 * fetches sheet metadata, then the cell values, builds a header layout from one header row, and
 * turns each later non-blank row into a map. The three write paths (ensure adds header columns,
 * upsert merges rows by key columns, write overwrites or appends with a fixed column list) share
 * one order: find or create the sheet, grow its grid with appendDimension requests if needed, send
 * one values update, and for upsert only, delete rows last. No state is kept between calls; each
 * call reads sheet metadata afresh.
 */
package soltenix.spreadsheet.internal;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleTableSupport {
    /**
     * 2^53 - 1: every integer of this magnitude or less converts to and from double exactly, so
     * readCell can turn such doubles into longs without changing them.
     */
    private static final long MAX_EXACT_DOUBLE_INTEGER = 9_007_199_254_740_991L;

    private GoogleTableSupport() {
    }

    public static List<Map<String, Object>> read(
            GoogleSheetsClient client,
            String spreadsheetId,
            String sheetName,
            int headerRow,
            int firstDataRow) throws IOException {
        // A null range makes the read cover the whole worksheet.
        return read(client, spreadsheetId, sheetName, headerRow, firstDataRow, null);
    }

    public static List<Map<String, Object>> read(
            GoogleSheetsClient client,
            String spreadsheetId,
            String sheetName,
            int headerRow,
            int firstDataRow,
            String range) throws IOException {
        // Both row numbers are 1-based and checked before any network call; the data must start
        // strictly below the header.
        TableRules.validatePositiveRowNumber(headerRow, "headerRow");
        TableRules.validatePositiveRowNumber(firstDataRow, "dataStartRow");
        if (firstDataRow <= headerRow) {
            throw new IllegalArgumentException("dataStartRow must be greater than headerRow");
        }

        String boundedRange = boundedRange(range);

        SheetInfo sheet = requireSheet(client, spreadsheetId, sheetName);
        // The returned list is indexed from zero, so headerRow - 1 and firstDataRow - 1 below are
        // positions in it; with a bounded range they count from the first row the range returns.
        List<List<Object>> values = client.values(spreadsheetId, GoogleSheetsClient.sheetRange(sheet.title) + boundedRange);
        TableRules.HeaderLayout layout = headerLayout(values, headerRow - 1, sheet.title, true);
        List<Map<String, Object>> rows = new ArrayList<>();
        // Only rows present in the returned values are visited, so rows past the last returned row
        // never appear.
        for (int index = firstDataRow - 1; index < values.size(); index++) {
            Map<String, Object> row = readRow(values.get(index), layout);
            // Blank rows are dropped, so a position in the result does not map back to a sheet
            // row.
            if (!TableRules.isBlankRow(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static String boundedRange(String range) {
        if (range == null || range.isBlank()) {
            return "";
        }
        // matches() requires the whole string to fit, so a sheet prefix such as Sheet1!A1:B2,
        // lowercase letters or a leading zero row are all rejected.
        Matcher matcher = Pattern.compile("([A-Z]{1,3})([1-9][0-9]{0,6}):([A-Z]{1,3})([1-9][0-9]{0,6})").matcher(range);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                    "range must be a bounded A1 rectangle, for example A1:D20; use sheetName for the worksheet");
        }
        int firstColumn = columnNumber(matcher.group(1));
        int lastColumn = columnNumber(matcher.group(3));
        int firstRow = Integer.parseInt(matcher.group(2));
        int lastRow = Integer.parseInt(matcher.group(4));
        // 18_278 is the column number of ZZZ: 26*26*26 + 26*26 + 26. Rows are capped at one
        // million even though the pattern allows seven digits.
        if (firstColumn > lastColumn || firstRow > lastRow || lastColumn > 18_278 || lastRow > 1_000_000) {
            throw new IllegalArgumentException(
                    "range must be ordered and within supported grid limits (ZZZ, 1000000 rows)");
        }
        // The leading '!' joins the rectangle onto the worksheet reference built by sheetRange.
        return "!" + range;
    }

    /**
     * Converts column letters to a 1-based number in bijective base 26: A is 1, Z is 26, AA is 27,
     * and AD is 1*26 + 4 = 30. Only called with letters the pattern has already matched.
     */
    private static int columnNumber(String letters) {
        int value = 0;
        for (char c : letters.toCharArray()) {
            value = value * 26 + (c - 'A' + 1);
        }
        return value;
    }

    /**
     * Makes sure the named worksheet exists and that every requested header is present in row 1,
     * appending missing ones to the right of the existing headers without moving or removing any.
     */
    public static XlsxTableSupport.EnsureResult ensure(
            GoogleSheetsClient client,
            String spreadsheetId,
            String sheetName,
            List<String> headers) throws IOException {
        List<String> columnNames = TableRules.validateHeaders(headers, "headers");
        validateSheetName(sheetName);
        SheetInfo sheet = findSheet(client, spreadsheetId, sheetName);
        boolean createdSheet = false;
        if (sheet == null) {
            sheet = addSheet(client, spreadsheetId, sheetName);
            createdSheet = true;
        }
        // A worksheet created just now is known to be empty, so its values are not read back.
        List<List<Object>> values = createdSheet
                ? new ArrayList<>()
                : client.values(spreadsheetId, GoogleSheetsClient.sheetRange(sheet.title));
        // The header is always row 1 here, and requireHeader is false, so an empty sheet yields an
        // empty layout instead of an error.
        TableRules.HeaderLayout layout = headerLayout(values, 0, sheet.title, false);
        int next = layout.nextColumnIndex();
        JSONArray data = new JSONArray();
        JSONArray appended = new JSONArray();
        int startIndex = next;
        // Registering each appended name in the layout as it is added means a name repeated in
        // columnNames is appended only once.
        for (String column : columnNames) {
            if (layout.contains(column)) {
                continue;
            }
            appended.put(column);
            layout.add(column, next++);
        }
        // New headers form one contiguous run in row 1 starting at startIndex, so a single range
        // write covers them; the grid is widened first so the write fits.
        if (!appended.isEmpty()) {
            ensureGrid(client, spreadsheetId, sheet, 1, next);
            data.put(range(GoogleSheetsClient.cell(sheet.title, 0, startIndex), new JSONArray().put(appended)));
            client.updateValues(spreadsheetId, data);
        }
        boolean changed = createdSheet || !appended.isEmpty();
        return new XlsxTableSupport.EnsureResult(false, createdSheet, appended.length(), changed);
    }

    /**
     * Merges rows into a worksheet by the composite key of keyColumns: rows whose key exists are
     * overwritten in place, new keys are appended, and with deleteMissingRows, existing keyed
     * rows not in the input are deleted.
     */
    public static XlsxTableSupport.UpsertResult upsert(
            GoogleSheetsClient client,
            String spreadsheetId,
            String sheetName,
            List<Map<String, Object>> rows,
            List<String> keyColumns,
            List<String> headers,
            boolean deleteMissingRows) throws IOException {
        List<String> keys = TableRules.validateHeaders(keyColumns, "keyColumns");
        // A null rows list acts as an empty one, so the sheet can still be created or, with
        // deleteMissingRows, emptied of keyed rows.
        List<Map<String, Object>> inputRows = rows == null ? new ArrayList<>() : rows;
        List<String> requestedHeaders = headers == null ? null : TableRules.validateHeaders(headers, "headers");
        SheetInfo sheet = findSheet(client, spreadsheetId, sheetName);
        boolean createdSheet = false;
        List<List<Object>> values;
        JSONArray data = new JSONArray();
        if (sheet == null) {
            // headers are used only to create a missing sheet; for an existing sheet the header
            // row already in it wins.
            if (requestedHeaders == null || requestedHeaders.isEmpty()) {
                throw new IllegalArgumentException(
                        "Worksheet '" + sheetName + "' does not exist; headers are required to create it");
            }
            validateSheetName(sheetName);
            sheet = addSheet(client, spreadsheetId, sheetName);
            createdSheet = true;
            values = new ArrayList<>();
            // The header is also put into the local values so the layout and key checks below see
            // it without reading the sheet back; its write is queued in data and sent together
            // with the row writes.
            values.add(new ArrayList<>(requestedHeaders));
            data.put(range(GoogleSheetsClient.cell(sheet.title, 0, 0),
                    new JSONArray().put(new JSONArray(requestedHeaders))));
        } else {
            values = client.values(spreadsheetId, GoogleSheetsClient.sheetRange(sheet.title));
        }

        TableRules.HeaderLayout layout = headerLayout(values, 0, sheet.title, true);
        TableRules.validateKeyColumns(layout, keys);
        List<TableRules.PreparedRow> prepared = TableRules.prepareInputRows(inputRows, layout, keys);
        Map<TableRules.CompositeKey, Integer> existing = existingKeys(values, layout, keys);

        int remainingBeforeWrite = existing.size();
        int inserted = 0;
        int updated = 0;
        // New rows go after the last returned row; Math.max keeps row 0 for the header when no
        // values came back. With a header and three data rows, size is 4 and the first insert
        // lands at index 4, sheet row 5.
        int nextRowIndex = Math.max(1, values.size());
        Set<TableRules.CompositeKey> inputKeys = new HashSet<>();
        for (TableRules.PreparedRow row : prepared) {
            inputKeys.add(row.key);
        }
        List<Integer> rowsToDelete = new ArrayList<>();
        // Deletion candidates are chosen from rows that existed before this call, so rows inserted
        // now are never deleted.
        if (deleteMissingRows) {
            for (Map.Entry<TableRules.CompositeKey, Integer> entry : existing.entrySet()) {
                if (!inputKeys.contains(entry.getKey())) {
                    rowsToDelete.add(entry.getValue());
                }
            }
        }
        int lastColumn = layout.nextColumnIndex();
        for (TableRules.PreparedRow row : prepared) {
            Integer rowIndex = existing.get(row.key);
            // Registering a new key makes a later prepared row with the same key, if any,
            // overwrite that same new row instead of appending another.
            if (rowIndex == null) {
                rowIndex = nextRowIndex++;
                existing.put(row.key, rowIndex);
                inserted++;
            } else {
                updated++;
            }
            putRowCells(data, sheet.title, rowIndex, layout, row.values);
        }
        // nextRowIndex is one past the last row written, which equals the row count needed; the
        // grid is grown before values are sent so no write falls outside it.
        ensureGrid(client, spreadsheetId, sheet, nextRowIndex, lastColumn);
        client.updateValues(spreadsheetId, data);
        // Deletes run only after the values update, so the row indices used for writing are still
        // the ones the rows had when read.
        if (!rowsToDelete.isEmpty()) {
            rowsToDelete.sort(null);
            JSONArray deleteRequests = new JSONArray();
            // Requests go from the highest row down so each delete leaves the lower rows still to
            // be deleted in place: deleting index 7 then 3 removes both intended rows, while 3
            // first would shift the old row 7 to 6.
            for (int index = rowsToDelete.size() - 1; index >= 0; index--) {
                int rowIndex = rowsToDelete.get(index);
                deleteRequests.put(new JSONObject().put("deleteDimension", new JSONObject()
                        .put("range", new JSONObject()
                                .put("sheetId", sheet.sheetId)
                                .put("dimension", "ROWS")
                                .put("startIndex", rowIndex)
                                .put("endIndex", rowIndex + 1))));
            }
            client.batchUpdate(spreadsheetId, deleteRequests);
        }
        int deleted = rowsToDelete.size();
        boolean changed = createdSheet || !prepared.isEmpty() || deleted > 0;
        // The remaining count is keyed rows before the write plus inserts minus deletes: 10
        // existing, 3 inserted and 2 deleted gives 11.
        return new XlsxTableSupport.UpsertResult(
                inserted,
                updated,
                deleted,
                remainingBeforeWrite + inserted - deleted,
                changed);
    }

    /**
     * Maps the key of each non-blank row below the header to its zero-based row position.
     */
    static Map<TableRules.CompositeKey, Integer> existingKeys(
            List<List<Object>> values, TableRules.HeaderLayout layout, List<String> keys) {
        Map<TableRules.CompositeKey, Integer> existing = new LinkedHashMap<>();
        // Starts at 1 to skip the header. A duplicate key already in the sheet aborts before any
        // value is written, though a sheet created above stays.
        for (int rowIndex = 1; rowIndex < values.size(); rowIndex++) {
            Map<String, Object> row = readRow(values.get(rowIndex), layout);
            if (!TableRules.isBlankRow(row)) {
                TableRules.CompositeKey key = TableRules.buildKey(
                        row, keys, "worksheet row " + (rowIndex + 1));
                // The stored value is the zero-based row position, which is also the API row index
                // used for writes and deletes.
                Integer existingRow = existing.putIfAbsent(key, rowIndex);
                if (existingRow != null) {
                    throw new IllegalArgumentException(
                            "Worksheet contains duplicate key in rows "
                                    + (existingRow + 1) + " and " + (rowIndex + 1) + ": " + key);
                }
            }
        }
        return existing;
    }

    /**
     * Writes rows under a fixed column list. Without append an existing sheet is cleared and
     * rewritten from row 1; with append rows go after the existing content, which must start with
     * exactly these headers.
     */
    public static void write(
            GoogleSheetsClient client,
            String spreadsheetId,
            String sheetName,
            List<TableColumn> columns,
            List<Map<String, Object>> rows,
            boolean append) throws IOException {
        validateSheetName(sheetName);
        List<String> headers = new ArrayList<>();
        for (TableColumn column : columns) {
            headers.add(column.getHeader());
        }
        SheetInfo sheet = findSheet(client, spreadsheetId, sheetName);
        boolean createdSheet = false;
        if (sheet == null) {
            sheet = addSheet(client, spreadsheetId, sheetName);
            createdSheet = true;
        }
        int firstRowIndex = 0;
        // A new sheet starts at row 0. Appending to a sheet with content reads it to check the
        // header and find the end; an empty existing sheet keeps row 0 so the header is written.
        if (createdSheet || append) {
            if (createdSheet) {
                firstRowIndex = 0;
            } else {
                List<List<Object>> existing = client.values(
                        spreadsheetId, GoogleSheetsClient.sheetRange(sheet.title));
                if (!existing.isEmpty()) {
                    requireHeader(existing.get(0), headers, sheetName);
                    firstRowIndex = existing.size();
                }
            }
        } else {
            client.clearValues(spreadsheetId, GoogleSheetsClient.sheetRange(sheet.title));
        }

        JSONArray values = new JSONArray();
        int outputRows = firstRowIndex;
        // The header row is written only when output starts at the top of the sheet.
        if (outputRows == 0) {
            values.put(new JSONArray(headers));
            outputRows = 1;
        }
        for (Map<String, Object> row : rows) {
            JSONArray cells = new JSONArray();
            for (TableColumn column : columns) {
                // Cells are looked up by the column's field, not its header; a missing field gives
                // null, which tableCellValue writes as an empty string.
                cells.put(tableCellValue(row.get(column.getField())));
            }
            values.put(cells);
            outputRows++;
        }
        // This only happens when appending zero rows to a sheet that already has content.
        if (values.isEmpty()) {
            return;
        }
        // outputRows counts every row from the top of the sheet through the last one written, so
        // it is the row count the grid needs.
        ensureGrid(client, spreadsheetId, sheet, outputRows, columns.size());
        client.updateValues(spreadsheetId, new JSONArray().put(range(
                GoogleSheetsClient.cell(sheet.title, firstRowIndex, 0), values)));
    }

    /**
     * Fails unless the existing header row holds exactly these headers. Trailing blank header
     * cells are dropped before the comparison, which is otherwise exact in order and text.
     */
    static void requireHeader(List<Object> headerRow, List<String> headers, String sheetName) {
        List<String> existingHeaders = headerTexts(headerRow);
        if (!existingHeaders.equals(headers)) {
            throw new IllegalArgumentException(
                    "Existing worksheet header " + existingHeaders +
                            " does not match the columns to write " + headers +
                            " in worksheet '" + sheetName + "'");
        }
    }

    /**
     * Builds the header-to-column-index layout from one row: cell text is trimmed, blank cells are
     * skipped so gaps are allowed, and a repeated header is rejected.
     */
    static TableRules.HeaderLayout headerLayout(
            List<List<Object>> values,
            int headerRowIndex,
            String sheetName,
            boolean requireHeader) {
        TableRules.HeaderLayout layout = new TableRules.HeaderLayout();
        if (headerRowIndex < values.size()) {
            List<Object> row = values.get(headerRowIndex);
            for (int index = 0; index < row.size(); index++) {
                Object value = readCell(row.get(index));
                String header = value == null ? "" : String.valueOf(value).trim();
                if (header.isEmpty()) {
                    continue;
                }
                if (layout.contains(header)) {
                    throw new IllegalArgumentException("Worksheet header contains duplicate column: " + header);
                }
                layout.add(header, index);
            }
        }
        if (requireHeader && layout.isEmpty()) {
            throw new IllegalArgumentException("Worksheet '" + sheetName + "' does not contain a header row");
        }
        return layout;
    }

    /**
     * Header cell texts in order, with trailing empty cells removed so the list can be compared
     * against a column list.
     */
    private static List<String> headerTexts(List<Object> headerRow) {
        List<String> headers = new ArrayList<>();
        for (Object cell : headerRow) {
            headers.add(TableValues.text(readCell(cell)));
        }
        while (!headers.isEmpty() && headers.get(headers.size() - 1).isEmpty()) {
            headers.remove(headers.size() - 1);
        }
        return headers;
    }

    /**
     * Produces one entry per layout column in layout order; a null row or a row shorter than a
     * column's index gives null for that column.
     */
    static Map<String, Object> readRow(List<Object> row, TableRules.HeaderLayout layout) {
        Map<String, Object> output = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : layout.columns.entrySet()) {
            int index = entry.getValue();
            output.put(entry.getKey(), row != null && index < row.size() ? readCell(row.get(index)) : null);
        }
        return output;
    }

    /**
     * Normalises a value from the API: empty text becomes null, integral doubles within
     * MAX_EXACT_DOUBLE_INTEGER become longs (42.0 becomes 42L), larger integral ones become plain
     * digit strings (1e20 becomes "100000000000000000000"), fractions stay double, and NaN or
     * infinities become their text.
     */
    private static Object readCell(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof CharSequence) {
            String text = value.toString();
            return text.isEmpty() ? null : text;
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (!Double.isFinite(number)) {
                return String.valueOf(number);
            }
            if (Math.rint(number) == number) {
                if (Math.abs(number) <= MAX_EXACT_DOUBLE_INTEGER) {
                    return (long) number;
                }
                return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
            }
            return number;
        }
        return String.valueOf(value);
    }

    /**
     * Cell conversion for write: null becomes an empty string, numbers that
     * TableValues.fitsNumericCell accepts are sent as JSON numbers, and everything else as
     * TableValues text.
     */
    static Object tableCellValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        if (value instanceof Number && TableValues.fitsNumericCell((Number) value)) {
            return jsonNumber((Number) value);
        }
        return TableValues.text(value);
    }

    /**
     * Cell conversion for upsert. Integral values with more than 15 digits, not counting a minus
     * sign, are sent as text, so 1234567890123456 (16 digits) stays a string; shorter ones go
     * through jsonNumber.
     */
    static Object upsertCellValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        if (value instanceof CharSequence || value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof BigInteger || value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long) {
            String text = value.toString();
            String digits = text.startsWith("-") ? text.substring(1) : text;
            return digits.length() > 15 ? text : jsonNumber((Number) value);
        }
        if (value instanceof BigDecimal) {
            // A BigDecimal is sent as its double value; only when that is infinite is the exact
            // plain string used instead.
            double rounded = ((BigDecimal) value).doubleValue();
            return Double.isFinite(rounded) ? rounded : ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return Double.isFinite(number) ? number : String.valueOf(value);
        }
        return String.valueOf(value);
    }

    /**
     * Integral types become long and all other numbers double, so the JSON shows integers without
     * a fractional part. From upsert a BigInteger arrives here only with at most 15 digits, which
     * fits in a long.
     */
    private static Object jsonNumber(Number value) {
        if (value instanceof BigInteger || value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long) {
            return value.longValue();
        }
        return value.doubleValue();
    }

    /**
     * Queues one range per run of adjacent columns in the row, so cells of unlisted columns
     * between them are left untouched. Columns 0, 1 and 3 give two ranges: one starting at column
     * 0 with two values, one at column 3 with one.
     */
    private static void putRowCells(
            JSONArray data,
            String sheetName,
            int rowIndex,
            TableRules.HeaderLayout layout,
            Map<String, Object> row) {
        // The TreeMap orders cells by column index, which the run detection below needs.
        Map<Integer, Object> cells = new TreeMap<>();
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            cells.put(layout.columnIndex(entry.getKey()), upsertCellValue(entry.getValue()));
        }
        int firstColumn = -1;
        // Starting at -2 means the first column, even 0, never equals previousColumn + 1, so it
        // always opens a new run.
        int previousColumn = -2;
        JSONArray current = null;
        for (Map.Entry<Integer, Object> entry : cells.entrySet()) {
            if (entry.getKey() != previousColumn + 1) {
                if (current != null) {
                    data.put(range(
                            GoogleSheetsClient.cell(sheetName, rowIndex, firstColumn),
                            new JSONArray().put(current)));
                }
                current = new JSONArray();
                firstColumn = entry.getKey();
            }
            current.put(entry.getValue());
            previousColumn = entry.getKey();
        }
        // The last run is flushed here because the loop only writes a run when the next one
        // starts.
        if (current != null) {
            data.put(range(
                    GoogleSheetsClient.cell(sheetName, rowIndex, firstColumn),
                    new JSONArray().put(current)));
        }
    }

    /**
     * Builds one value-range entry for a values update: an A1 range plus a row-major 2D array.
     */
    private static JSONObject range(String a1Range, JSONArray values) {
        return new JSONObject()
                .put("range", a1Range)
                .put("majorDimension", "ROWS")
                .put("values", values);
    }

    /**
     * Compares against the row and column counts taken when the SheetInfo was read and appends
     * only the shortfall: with 1000 rows and 1005 required, 5 rows are appended. No request is
     * sent when nothing is missing.
     */
    private static void ensureGrid(
            GoogleSheetsClient client,
            String spreadsheetId,
            SheetInfo sheet,
            int requiredRows,
            int requiredColumns) throws IOException {
        JSONArray requests = new JSONArray();
        if (requiredRows > sheet.rowCount) {
            requests.put(appendDimension(sheet.sheetId, "ROWS", requiredRows - sheet.rowCount));
        }
        if (requiredColumns > sheet.columnCount) {
            requests.put(appendDimension(sheet.sheetId, "COLUMNS", requiredColumns - sheet.columnCount));
        }
        if (!requests.isEmpty()) {
            client.batchUpdate(spreadsheetId, requests);
        }
    }

    private static JSONObject appendDimension(int sheetId, String dimension, int length) {
        return new JSONObject().put("appendDimension", new JSONObject()
                .put("sheetId", sheetId)
                .put("dimension", dimension)
                .put("length", length));
    }

    /**
     * Returns the title of the first worksheet, failing when there is none.
     */
    public static String firstSheetName(GoogleSheetsClient client, String spreadsheetId) throws IOException {
        String sheetName = client.firstSheetTitle(spreadsheetId);
        if (sheetName == null || sheetName.isEmpty()) {
            throw new IllegalArgumentException("The spreadsheet has no worksheets; set sheetName");
        }
        return sheetName;
    }

    /**
     * Like findSheet but treats a blank name or a missing sheet as an error, for read paths that
     * must not create sheets.
     */
    private static SheetInfo requireSheet(
            GoogleSheetsClient client,
            String spreadsheetId,
            String sheetName) throws IOException {
        if (sheetName == null || sheetName.trim().isEmpty()) {
            throw new IllegalArgumentException("sheetName is required");
        }
        SheetInfo sheet = findSheet(client, spreadsheetId, sheetName);
        if (sheet == null) {
            throw new IllegalArgumentException("Worksheet does not exist: " + sheetName);
        }
        return sheet;
    }

    /**
     * Fetches the spreadsheet metadata and returns the first sheet whose title matches ignoring
     * case. The SheetInfo carries the sheet's own title, which callers then use in every range.
     */
    private static SheetInfo findSheet(
            GoogleSheetsClient client,
            String spreadsheetId,
            String sheetName) throws IOException {
        JSONArray sheets = client.spreadsheet(spreadsheetId).optJSONArray("sheets");
        if (sheets == null) {
            return null;
        }
        for (int index = 0; index < sheets.length(); index++) {
            JSONObject properties = sheets.getJSONObject(index).optJSONObject("properties");
            if (properties != null && properties.optString("title").equalsIgnoreCase(sheetName)) {
                return new SheetInfo(properties);
            }
        }
        return null;
    }

    /**
     * Takes the new sheet's properties from the first addSheet reply; if the reply lacks them,
     * looks the sheet up by name and fails with IOException when it still cannot be found.
     */
    private static SheetInfo addSheet(
            GoogleSheetsClient client,
            String spreadsheetId,
            String sheetName) throws IOException {
        JSONObject response = client.batchUpdate(spreadsheetId, new JSONArray().put(new JSONObject()
                .put("addSheet", new JSONObject().put("properties", new JSONObject().put("title", sheetName)))));
        JSONArray replies = response.optJSONArray("replies");
        JSONObject properties = replies == null || replies.isEmpty()
                ? null
                : replies.getJSONObject(0).optJSONObject("addSheet") == null
                        ? null
                        : replies.getJSONObject(0).getJSONObject("addSheet").optJSONObject("properties");
        if (properties != null) {
            return new SheetInfo(properties);
        }
        SheetInfo created = findSheet(client, spreadsheetId, sheetName);
        if (created == null) {
            throw new IOException("Google Sheets did not create worksheet: " + sheetName);
        }
        return created;
    }

    /**
     * Only used on paths that can create a sheet; names must be non-blank and at most 100
     * characters.
     */
    private static void validateSheetName(String sheetName) {
        if (sheetName == null || sheetName.trim().isEmpty()) {
            throw new IllegalArgumentException("sheetName is required");
        }
        if (sheetName.length() > 100) {
            throw new IllegalArgumentException("sheetName must be at most 100 characters");
        }
    }

    /**
     * Snapshot of a worksheet's id, title and grid size as read. It is not updated after
     * ensureGrid grows the sheet, so each instance serves a single operation.
     */
    private static final class SheetInfo {
        final int sheetId;
        final String title;
        final int rowCount;
        final int columnCount;

        SheetInfo(JSONObject properties) {
            this.sheetId = properties.optInt("sheetId");
            this.title = properties.optString("title");
            JSONObject grid = properties.optJSONObject("gridProperties");
            // Defaults of 1000 rows and 26 columns apply when the grid properties or their counts
            // are absent from the metadata.
            this.rowCount = grid == null ? 1000 : grid.optInt("rowCount", 1000);
            this.columnCount = grid == null ? 26 : grid.optInt("columnCount", 26);
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s(%d)", title, sheetId);
        }
    }
}
