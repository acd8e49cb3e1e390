/*
 * Exercises the spreadsheet executors end to end against the shared Sheets API stub that TestRun
 * starts, through a non-official connection named "google". Each test first calls create(), which
 * stores the new spreadsheet's id and link in the variable "sheet". onSheet then points later
 * steps at that spreadsheet through the template {{sheet.spreadsheetId}} and the worksheet
 * "People", so it only works after create() has run in the same test. Later steps read what
 * earlier steps wrote, because every step shares one context.
 */
package soltenix.spreadsheet.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltenix.spreadsheet.executor.TestRun.map;

import soltenix.interfaces.model.StepResult;
import soltenix.spreadsheet.internal.GoogleSheetsClient;
import soltenix.spreadsheet.internal.GoogleSheetsLinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoogleSheetsTest {
    /**
     * Replaced before each test, so variables, connections and the effect journal start empty. The
     * API stub is static in TestRun and keeps its spreadsheets between tests, so each test creates
     * its own spreadsheet.
     */
    TestRun run;

    @BeforeEach
    void setUp() {
        run = new TestRun(null, 0);
        // Not flagged official, and it holds only the token the stub was started with, so every
        // call here is accepted.
        run.connections.add("google", false, TestRun.TOKEN);
    }

    /**
     * run.data throws an AssertionError if creation failed. The output name "sheet" is the
     * variable that onSheet's template reads.
     */
    private String create() {
        return (String) run.data(run.run(new GoogleSpreadsheetCreateExecutor(),
                "title", "Team", "connection", "google", "output", "sheet")).get("spreadsheetId");
    }

    /**
     * Puts the eight fixed entries (four key/value pairs) first and the caller's pairs after them.
     * TestRun.map uses put, so a caller key that repeats a fixed one replaces its value. For
     * example, passing "range", "A1:B3" gives a 10-element array.
     */
    private StepResult onSheet(soltenix.interfaces.executor.BaseStepExecutor executor, Object... more) {
        Object[] all = new Object[more.length + 8];
        System.arraycopy(new Object[]{"source", "google_sheets", "connection", "google",
                "spreadsheet", "{{sheet.spreadsheetId}}", "sheetName", "People"}, 0, all, 0, 8);
        System.arraycopy(more, 0, all, 8, more.length);
        return run.run(executor, all);
    }

    @Test
    void createReturnsIdAndLinkAndSetsTheOutputVariable() {
        String id = create();
        assertEquals(map("spreadsheetId", id, "spreadsheetUrl", "https://docs.google.com/spreadsheets/d/" + id + "/edit"),
                run.variable("sheet"));
        // Checks that editLink and spreadsheetId are inverses for a created id.
        assertEquals(id, GoogleSheetsLinks.spreadsheetId(GoogleSheetsLinks.editLink(id)));
    }

    @Test
    void ensureWriteUpsertAndReadBackPastTheDefaultGrid() {
        create();
        // The spreadsheet already exists, so only the "People" worksheet and its two headers are
        // added.
        assertEquals(map("workbookCreated", false, "sheetCreated", true, "headersAdded", 2, "changed", true),
                run.data(onSheet(new SpreadsheetTableEnsureExecutor(), "headers", List.of("id", "name"))));
        // 1005 data rows plus the header row are more rows than the 1000 a new Google Sheets
        // worksheet has, so the write must extend the grid.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int id = 1; id <= 1005; id++) {
            rows.add(map("id", id, "name", "n" + id));
        }
        run.data(onSheet(new SpreadsheetTableWriteExecutor(), "mode", "append", "rows", rows));
        // Key 1005 exists, so it is updated; key 2000 does not, so it is inserted. The total is
        // therefore 1005 + 1 = 1006. The counts are read from the variable whose name the step
        // returns as outputVariable.
        assertEquals(map("inserted", 1, "updated", 1, "deleted", 0, "total", 1006),
                run.variable((String) run.data(onSheet(new SpreadsheetTableUpsertExecutor(), "keyColumns", List.of("id"),
                        "rows", List.of(map("id", 1005, "name", "last"), map("id", 2000, "name", "new"))))
                        .get("outputVariable")));
        run.data(onSheet(new SpreadsheetTableReadExecutor(), "outputVariable", "read"));
        List<?> read = (List<?>) run.variable("read");
        // Integers come back as Long. Index 1004 is id 1005 because the list is zero-based, and
        // the inserted row 2000 is appended last at index 1005.
        assertEquals(List.of(map("id", 1L, "name", "n1"), map("id", 1005L, "name", "last"), map("id", 2000L, "name", "new")),
                List.of(read.get(0), read.get(1004), read.get(1005)));

        // Only id 2 is given with deleteMissingRows, so all 1006 − 1 = 1005 other rows are
        // deleted.
        assertEquals(1005, run.data(onSheet(new SpreadsheetTableUpsertExecutor(), "keyColumns", List.of("id"),
                "deleteMissingRows", true, "rows", List.of(map("id", 2, "name", "two")))).get("deleted"));
        // A link reaches the same spreadsheet, and the worksheet name matches ignoring case.
        run.data(run.run(new SpreadsheetTableReadExecutor(), "source", "google_sheets", "connection", "google",
                "spreadsheet", "{{sheet.spreadsheetUrl}}", "sheetName", "people"));
        // Without outputVariable, the read lands in __spreadsheet_rows__. Only the row with id 2
        // survived the delete.
        assertEquals(List.of(map("id", 2L, "name", "two")), run.variable("__spreadsheet_rows__"));
    }

    @Test
    void overwriteClearsTheSheetAndRangeBoundsTheRead() {
        create();
        // The same executor instance serves both writes. Neither passes a mode, and the second
        // write replaces the first write's rows.
        SpreadsheetTableWriteExecutor write = new SpreadsheetTableWriteExecutor();
        run.data(onSheet(write, "rows", List.of(map("a", 1, "b", 0.5, "c", "x"), map("a", 2), map("a", 3))));
        run.data(onSheet(write, "rows", List.of(map("a", 4, "b", "1234567890123456789"), map("a", 5, "b", true), map("a", 6))));
        run.data(onSheet(new SpreadsheetTableReadExecutor(), "range", "A1:B3"));
        // A1:B3 covers the header row and two data rows, so the row a=6 and column c are left out.
        // The long digit string stays a string, and the boolean reads back as the string "true".
        assertEquals(List.of(map("a", 4L, "b", "1234567890123456789"), map("a", 5L, "b", "true")),
                run.variable("__spreadsheet_rows__"));
        // A range that carries its own sheet prefix is rejected; the worksheet must come from
        // sheetName.
        assertEquals("Spreadsheet table read failed: range must be a bounded A1 rectangle, for example A1:D20; "
                + "use sheetName for the worksheet",
                onSheet(new SpreadsheetTableReadExecutor(), "range", "People!A1:B3").getMessage());
    }

    @Test
    void missingConnectionOrRefusedTokenFailsWithoutTheSecret() {
        // The resolver's "Connection not found" message is wrapped in the read executor's own
        // prefix.
        assertEquals("Spreadsheet table read failed: Connection not found: nobody",
                run.run(new SpreadsheetTableReadExecutor(), "source", "google_sheets", "connection", "nobody",
                        "spreadsheet", "abc").getMessage());
        // The stub accepts neither of these tokens, so the call ends with the API's 401 message
        // whichever one is tried.
        run.connections.add("stale", false, "stale-secret-1", "stale-secret-2");
        StepResult refused = run.run(new GoogleSpreadsheetCreateExecutor(), "title", "T", "connection", "stale");
        assertEquals("Google spreadsheet creation failed: Google Sheets API returned HTTP 401: "
                + "Request had invalid authentication credentials.", refused.getMessage());
        // Neither token value may leak into the failure message.
        assertFalse(refused.getMessage().contains("stale-secret"));
    }

    @Test
    void aTokenRefusedOnceIsReplacedAndTheCallRetried() {
        // The resolver hands out its first token until it is invalidated. Success here means the
        // executor dropped the refused "expired-token" and retried with TestRun.TOKEN.
        run.connections.add("rotating", false, "expired-token", TestRun.TOKEN);
        assertTrue(run.run(new GoogleSpreadsheetCreateExecutor(), "title", "T", "connection", "rotating").isSuccess());
    }

    @Test
    void a1NotationAndSpreadsheetIdForms() {
        // Arguments are sheet, zero-based row and zero-based column. The sheet name is
        // single-quoted, with its inner quote doubled.
        assertEquals("'It''s'!A1", GoogleSheetsClient.cell("It's", 0, 0));
        // Columns use base-26 letters: 25 is Z, 26 is AA, 51 is 26 + 25 = AZ and 52 is BA. Row
        // index 2 becomes row 3.
        assertEquals(List.of("'S'!Z3", "'S'!AA1", "'S'!AZ2", "'S'!BA1"), List.of(GoogleSheetsClient.cell("S", 2, 25),
                GoogleSheetsClient.cell("S", 0, 26), GoogleSheetsClient.cell("S", 1, 51), GoogleSheetsClient.cell("S", 0, 52)));
        // The id is the path segment after /d/, and it may contain _ and -.
        assertEquals("abc_-1", GoogleSheetsLinks.spreadsheetId("https://docs.google.com/spreadsheets/d/abc_-1/edit#gid=0"));
        assertEquals("abc", GoogleSheetsLinks.spreadsheetId("  abc "));
        // Input that is blank after trimming is rejected, as is a link that is not a Sheets
        // spreadsheet link.
        assertThrows(IllegalArgumentException.class, () -> GoogleSheetsLinks.spreadsheetId(" "));
        assertThrows(IllegalArgumentException.class, () -> GoogleSheetsLinks.spreadsheetId("https://example.com/d/x"));
    }
}
