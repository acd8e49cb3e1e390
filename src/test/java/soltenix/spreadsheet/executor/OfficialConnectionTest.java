/*
 * Runs the spreadsheet executors through connections flagged official, whose effects the run's
 * journal tracks. The "official" connection holds the stub's valid token, and "no-token" holds
 * none. The tests check four things: writes add journal entries and reads do not, a tokenless
 * official connection fails with one fixed message, re-running a step whose recorded effect failed
 * is refused, and unresolved variables fail with each operation's own prefix.
 */
package soltenix.spreadsheet.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltenix.spreadsheet.executor.TestRun.map;

import soltenix.interfaces.engine.RunEffectJournal;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OfficialConnectionTest {
    /**
     * Expected verbatim in place of the underlying error when the official connection has no
     * token.
     */
    private static final String FIXED = "Official Sheets execution did not complete. Check the connection and "
            + "reconcile any write before a new run.";
    TestRun run;

    @BeforeEach
    void setUp() {
        run = new TestRun(null, 0);
        // add returns the resolver, so both connections are registered in one chain. "no-token"
        // gets an empty token list.
        run.connections.add("official", true, TestRun.TOKEN).add("no-token", true);
    }

    /**
     * Returns a copy each call, so each assertion sees the journal as it is at that moment.
     */
    private List<RunEffectJournal.Effect> effects() {
        return run.context.getEffectJournal().effects();
    }

    @Test
    void writesAreRecordedInTheJournalAndReadsAreNot() {
        String id = (String) run.data(run.run(new GoogleSpreadsheetCreateExecutor(),
                "title", "T", "connection", "official")).get("spreadsheetId");
        StepResult upsert = run.run(new SpreadsheetTableUpsertExecutor(), "source", "google_sheets",
                "connection", "official", "spreadsheet", id, "sheetName", "New", "keyColumns", List.of("id"),
                "headers", List.of("id"), "rows", List.of(map("id", 1)));
        assertEquals(1, run.data(upsert).get("inserted"));
        run.data(run.run(new SpreadsheetTableReadExecutor(), "source", "google_sheets", "connection", "official",
                "spreadsheet", id, "sheetName", "New"));
        // Two entries: the create and the upsert. The read added none, so index 1 is the upsert.
        assertEquals(2, effects().size());
        assertTrue(effects().get(1).isSucceeded());
        Map<String, Object> recorded = effects().get(1).parameters;
        // The step never passed outputVariable, yet the recorded parameters hold its default name.
        assertEquals("__spreadsheet_upsert_result__", recorded.get("outputVariable"));
        // The id written as an Integer reads back as a Long.
        assertEquals(List.of(map("id", 1L)), run.variable("__spreadsheet_rows__"));
    }

    @Test
    void aConnectionWithoutTokenFailsWithTheFixedMessage() {
        StepResult result = run.run(new SpreadsheetTableWriteExecutor(), "source", "google_sheets",
                "connection", "no-token", "spreadsheet", "abc", "rows", List.of(map("id", 1)));
        assertEquals(FIXED, result.getMessage());
        assertEquals(Map.of("errorCode", "OFFICIAL_SHEETS_FAILED"), result.getData());
        // The failure came before any effect was recorded.
        assertTrue(effects().isEmpty());
    }

    @Test
    void aStepWhoseEarlierEffectDidNotSucceedIsAnUnknownEffect() {
        SpreadsheetTableWriteExecutor write = new SpreadsheetTableWriteExecutor();
        // The same Step object is run twice, because the journal matches an earlier effect to its
        // step by identity.
        Step step = TestRun.step(write, "source", "google_sheets", "connection", "official",
                "spreadsheet", "missing", "sheetName", "S", "rows", List.of(map("id", 1)));
        StepResult first = write.execute(step, run.context);
        // The spreadsheet "missing" does not exist. The first run records an effect, gets the
        // API's 404, and the effect stays unsucceeded.
        assertEquals("Spreadsheet table write failed: Google Sheets API returned HTTP 404: Requested entity was not found.",
                first.getMessage());
        StepResult again = write.execute(step, run.context);
        assertFalse(again.isSuccess());
        assertEquals(Map.of("errorCode", "UNKNOWN_EFFECT"), again.getData());
        // The refused second run added no new entry.
        assertEquals(1, effects().size());
    }

    @Test
    void anUnknownVariableFailsWithTheOperationsOwnPrefix() {
        // No connection is given; the template fails to resolve first and is reported with the
        // operation's own prefix.
        assertEquals("Spreadsheet table write failed: Unknown variable: nothing.id",
                run.run(new SpreadsheetTableWriteExecutor(), "spreadsheet", "{{nothing.id}}").getMessage());
        assertEquals("Google spreadsheet creation failed: Unknown variable: nothing",
                run.run(new GoogleSpreadsheetCreateExecutor(), "title", "{{nothing}}").getMessage());
    }
}
