/*
 * Stand-in for the Google Sheets API, which these machines cannot reach: a small HTTP server on
 * 127.0.0.1 that keeps spreadsheets in memory and answers the v4 REST requests GoogleSheetsClient
 * sends (create, metadata, values get, values:batchUpdate, values:clear, and batchUpdate with
 * addSheet, appendDimension and deleteDimension of rows). It refuses a bearer token it was not
 * given with 401 and a write outside a sheet's grid with 400, as the API does.
 */
package soltenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SheetsApiStub implements AutoCloseable {
    private static final String PREFIX = "/v4/spreadsheets";
    private static final Pattern CELLS = Pattern.compile("([A-Z]+)([0-9]+)(?::([A-Z]+)([0-9]+))?");

    private final HttpServer server;
    private final Set<String> tokens;
    private final Map<String, Spreadsheet> spreadsheets = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private SheetsApiStub(Collection<String> tokens) throws IOException {
        this.tokens = Set.copyOf(tokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, this::handle);
    }

    /** Starts a server on a free loopback port that accepts only these bearer tokens. */
    public static SheetsApiStub start(Collection<String> acceptedTokens) throws IOException {
        SheetsApiStub stub = new SheetsApiStub(acceptedTokens);
        stub.server.start();
        return stub;
    }

    public URI baseUri() {
        InetSocketAddress address = server.getAddress();
        return URI.create("http://" + address.getHostString() + ":" + address.getPort());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !tokens.contains(authorization.substring(7))) {
                throw new ApiError(401, "Request had invalid authentication credentials.");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The query string is never read, so options such as valueRenderOption or
            // majorDimension have no effect here, whereas the API applies them.
            answer = route(exchange.getRequestMethod(),
                    exchange.getRequestURI().getRawPath().substring(PREFIX.length()),
                    body.isBlank() ? new JSONObject() : new JSONObject(body));
        } catch (ApiError e) {
            status = e.status;
            answer = error(status, e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error(status, "Invalid request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, JSONObject body) {
        if (path.isEmpty() || "/".equals(path)) {
            requireMethod(method, "POST");
            return create(body.optJSONObject("properties", new JSONObject()).optString("title", "Untitled spreadsheet"));
        }
        String[] parts = path.substring(1).split("/", 3);
        if (parts.length == 1 && parts[0].endsWith(":batchUpdate")) {
            requireMethod(method, "POST");
            return batchUpdate(spreadsheet(parts[0].substring(0, parts[0].length() - 12)), body.getJSONArray("requests"));
        }
        Spreadsheet spreadsheet = spreadsheet(parts[0]);
        if (parts.length == 1) {
            requireMethod(method, "GET");
            return spreadsheet.metadata();
        }
        if (parts.length == 2 && "values:batchUpdate".equals(parts[1])) {
            requireMethod(method, "POST");
            // The body's valueInputOption is neither checked nor used, and values are stored as
            // sent, whereas the API requires it and parses USER_ENTERED input.
            return updateValues(spreadsheet, body.getJSONArray("data"));
        }
        if (parts.length == 3 && "values".equals(parts[1])) {
            if (parts[2].endsWith(":clear")) {
                requireMethod(method, "POST");
                Range range = spreadsheet.range(decode(parts[2].substring(0, parts[2].length() - 6)));
                range.sheet.clear(range);
                return new JSONObject().put("spreadsheetId", spreadsheet.id).put("clearedRange", range.text);
            }
            requireMethod(method, "GET");
            Range range = spreadsheet.range(decode(parts[2]));
            JSONArray values = range.sheet.read(range);
            // The range is echoed as the caller wrote it, whereas the API answers with a
            // normalized A1 range.
            JSONObject answer = new JSONObject().put("range", range.text).put("majorDimension", "ROWS");
            return values.isEmpty() ? answer : answer.put("values", values);
        }
        throw new ApiError(404, "Requested entity was not found.");
    }

    private JSONObject create(String title) {
        byte[] id = new byte[33];
        random.nextBytes(id);
        Spreadsheet spreadsheet = new Spreadsheet(Base64.getUrlEncoder().withoutPadding().encodeToString(id), title);
        // Any sheets listed in the create body are ignored and one Sheet1 is always made, whereas
        // the API creates the listed sheets.
        spreadsheet.addSheet("Sheet1");
        spreadsheets.put(spreadsheet.id, spreadsheet);
        return spreadsheet.metadata();
    }

    private JSONObject updateValues(Spreadsheet spreadsheet, JSONArray data) {
        List<Range> ranges = new ArrayList<>();
        // Every range is checked against its grid before any value is written.
        for (int index = 0; index < data.length(); index++) {
            JSONObject item = data.getJSONObject(index);
            Range range = spreadsheet.range(item.getString("range"));
            JSONArray rows = item.getJSONArray("values");
            int width = 0;
            for (int row = 0; row < rows.length(); row++) {
                width = Math.max(width, rows.getJSONArray(row).length());
            }
            if (range.row + rows.length() > range.sheet.rowCount || range.column + width > range.sheet.columnCount) {
                throw new ApiError(400, "Range (" + item.getString("range") + ") exceeds grid limits. Max rows: "
                        + range.sheet.rowCount + ", max columns: " + range.sheet.columnCount);
            }
            ranges.add(range);
        }
        for (int index = 0; index < data.length(); index++) {
            ranges.get(index).sheet.write(ranges.get(index), data.getJSONObject(index).getJSONArray("values"));
        }
        // totalUpdatedCells here counts ranges written, not cells as in the API, and
        // totalUpdatedRows and responses are left out.
        return new JSONObject().put("spreadsheetId", spreadsheet.id).put("totalUpdatedCells", ranges.size());
    }

    private JSONObject batchUpdate(Spreadsheet spreadsheet, JSONArray requests) {
        JSONArray replies = new JSONArray();
        for (int index = 0; index < requests.length(); index++) {
            JSONObject request = requests.getJSONObject(index);
            if (request.has("addSheet")) {
                String title = request.getJSONObject("addSheet").getJSONObject("properties").getString("title");
                if (spreadsheet.sheet(title) != null) {
                    throw new ApiError(400, "A sheet with the name \"" + title + "\" already exists.");
                }
                // Only the title is taken from addSheet, and a requested sheetId, index or grid
                // size is ignored while ids count up from 0, whereas the API honors them and
                // otherwise picks a random id.
                replies.put(new JSONObject().put("addSheet",
                        new JSONObject().put("properties", spreadsheet.addSheet(title).properties())));
            } else if (request.has("appendDimension")) {
                JSONObject append = request.getJSONObject("appendDimension");
                Sheet sheet = spreadsheet.sheet(append.getInt("sheetId"));
                if ("ROWS".equals(append.getString("dimension"))) {
                    sheet.rowCount += append.getInt("length");
                } else {
                    // Any dimension other than ROWS grows the columns, whereas the API accepts
                    // only ROWS or COLUMNS.
                    sheet.columnCount += append.getInt("length");
                }
                replies.put(new JSONObject());
            } else if (request.has("deleteDimension")
                    && "ROWS".equals(request.getJSONObject("deleteDimension").getJSONObject("range").getString("dimension"))) {
                JSONObject range = request.getJSONObject("deleteDimension").getJSONObject("range");
                spreadsheet.sheet(range.getInt("sheetId")).deleteRows(range.getInt("startIndex"), range.getInt("endIndex"));
                replies.put(new JSONObject());
            } else {
                // Deleting columns and any other request kind fail here with 400, though the API
                // supports them.
                throw new ApiError(400, "Unsupported request: " + request.keySet());
            }
        }
        return new JSONObject().put("spreadsheetId", spreadsheet.id).put("replies", replies);
    }

    private Spreadsheet spreadsheet(String rawId) {
        Spreadsheet spreadsheet = spreadsheets.get(decode(rawId));
        if (spreadsheet == null) {
            throw new ApiError(404, "Requested entity was not found.");
        }
        return spreadsheet;
    }

    private static void requireMethod(String method, String expected) {
        if (!expected.equals(method)) {
            throw new ApiError(405, "Method " + method + " is not allowed here.");
        }
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment, StandardCharsets.UTF_8);
    }

    private static JSONObject error(int status, String message) {
        // The error body has only code and message, whereas the API also sends a status name such
        // as UNAUTHENTICATED.
        return new JSONObject().put("error", new JSONObject().put("code", status).put("message", message));
    }

    private static int columnIndex(String letters) {
        int number = 0;
        for (char letter : letters.toCharArray()) {
            number = number * 26 + (letter - 'A' + 1);
        }
        return number - 1;
    }

    private static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A parsed A1 range: its sheet and 0-based cells, the end exclusive. */
    private record Range(String text, Sheet sheet, int row, int column, int endRow, int endColumn) {
    }

    private static final class Spreadsheet {
        final String id;
        final String title;
        final List<Sheet> sheets = new ArrayList<>();
        int nextSheetId;

        Spreadsheet(String id, String title) {
            this.id = id;
            this.title = title;
        }

        Sheet addSheet(String sheetTitle) {
            Sheet sheet = new Sheet(nextSheetId++, sheetTitle, sheets.size());
            sheets.add(sheet);
            return sheet;
        }

        Sheet sheet(String sheetTitle) {
            return sheets.stream().filter(sheet -> sheet.title.equalsIgnoreCase(sheetTitle)).findFirst().orElse(null);
        }

        Sheet sheet(int sheetId) {
            return sheets.stream().filter(sheet -> sheet.sheetId == sheetId).findFirst()
                    .orElseThrow(() -> new ApiError(400, "No grid with id: " + sheetId));
        }

        JSONObject metadata() {
            JSONArray list = new JSONArray();
            sheets.forEach(sheet -> list.put(new JSONObject().put("properties", sheet.properties())));
            return new JSONObject().put("spreadsheetId", id)
                    .put("properties", new JSONObject().put("title", title))
                    .put("sheets", list);
        }

        /** Parses 'Title'!A1:B2, Title!A1 or a bare title, a quote inside quotes doubled. */
        Range range(String text) {
            String title = text;
            String cells = "";
            if (text.startsWith("'")) {
                StringBuilder unquoted = new StringBuilder();
                int index = 1;
                while (index < text.length() && (text.charAt(index) != '\'' || text.startsWith("''", index))) {
                    unquoted.append(text.charAt(index));
                    index += text.startsWith("''", index) ? 2 : 1;
                }
                title = unquoted.toString();
                cells = text.substring(Math.min(index + 1, text.length()));
            } else if (text.contains("!")) {
                title = text.substring(0, text.lastIndexOf('!'));
                cells = text.substring(text.lastIndexOf('!'));
            }
            Sheet sheet = sheet(title);
            if (sheet == null) {
                throw new ApiError(400, "Unable to parse range: " + text);
            }
            if (cells.isEmpty()) {
                return new Range(text, sheet, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
            // Both ends need a row number, so open ranges such as A:B are rejected with 400,
            // though the API accepts them.
            Matcher matcher = CELLS.matcher(cells.substring(1));
            if (!cells.startsWith("!") || !matcher.matches()) {
                throw new ApiError(400, "Unable to parse range: " + text);
            }
            int row = Integer.parseInt(matcher.group(2)) - 1;
            int column = columnIndex(matcher.group(1));
            return matcher.group(3) == null
                    ? new Range(text, sheet, row, column, row + 1, column + 1)
                    : new Range(text, sheet, row, column, Integer.parseInt(matcher.group(4)), columnIndex(matcher.group(3)) + 1);
        }
    }

    private static final class Sheet {
        final int sheetId;
        final String title;
        final int index;
        int rowCount = 1000;
        int columnCount = 26;
        final List<List<Object>> rows = new ArrayList<>();

        Sheet(int sheetId, String title, int index) {
            this.sheetId = sheetId;
            this.title = title;
            this.index = index;
        }

        JSONObject properties() {
            return new JSONObject().put("sheetId", sheetId).put("title", title).put("index", index)
                    .put("sheetType", "GRID").put("gridProperties",
                            new JSONObject().put("rowCount", rowCount).put("columnCount", columnCount));
        }

        /** The range's rows from its first one, each without trailing empty cells, trailing empty rows left out. */
        JSONArray read(Range range) {
            JSONArray values = new JSONArray();
            for (int row = range.row; row < Math.min(range.endRow, rows.size()); row++) {
                List<Object> cells = rows.get(row);
                int end = Math.min(range.endColumn, cells.size());
                while (end > range.column && isEmpty(cells.get(end - 1))) {
                    end--;
                }
                JSONArray out = new JSONArray();
                for (int column = range.column; column < end; column++) {
                    // Values come back with their stored JSON type, whereas the API's default
                    // formatted rendering returns numbers as strings.
                    out.put(cells.get(column) == null ? "" : cells.get(column));
                }
                values.put(out);
            }
            while (!values.isEmpty() && values.getJSONArray(values.length() - 1).isEmpty()) {
                values.remove(values.length() - 1);
            }
            return values;
        }

        /** Writes the rows from the range's first cell; a JSON null leaves its cell as it is. */
        void write(Range range, JSONArray values) {
            for (int row = 0; row < values.length(); row++) {
                JSONArray cells = values.getJSONArray(row);
                for (int column = 0; column < cells.length(); column++) {
                    if (!cells.isNull(column)) {
                        set(range.row + row, range.column + column, cells.get(column));
                    }
                }
            }
        }

        void clear(Range range) {
            for (int row = range.row; row < Math.min(range.endRow, rows.size()); row++) {
                List<Object> cells = rows.get(row);
                for (int column = range.column; column < Math.min(range.endColumn, cells.size()); column++) {
                    cells.set(column, null);
                }
            }
        }

        void deleteRows(int start, int end) {
            if (start < 0 || end <= start || end > rowCount) {
                throw new ApiError(400, "Invalid deleteDimension range: " + start + " to " + end);
            }
            rows.subList(Math.min(start, rows.size()), Math.min(end, rows.size())).clear();
            rowCount -= end - start;
        }

        private void set(int row, int column, Object value) {
            while (rows.size() <= row) {
                rows.add(new ArrayList<>());
            }
            List<Object> cells = rows.get(row);
            while (cells.size() <= column) {
                cells.add(null);
            }
            cells.set(column, value);
        }

        private static boolean isEmpty(Object value) {
            return value == null || "".equals(value);
        }
    }
}
