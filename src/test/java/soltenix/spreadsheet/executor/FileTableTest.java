package soltenix.spreadsheet.executor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltenix.spreadsheet.executor.TestRun.map;

import soltenix.interfaces.engine.RunFiles;
import soltenix.interfaces.model.StepResult;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTableTest {
    @TempDir
    Path folder;
    TestRun run;

    @BeforeEach
    void setUp() {
        run = new TestRun(folder, 100_000);
    }

    private StepResult read(Object... more) {
        return run.run(new SpreadsheetTableReadExecutor(), concat(more, "filePath", "t.xlsx", "sheetName", "People"));
    }

    private StepResult write(Object... parameters) {
        return run.run(new SpreadsheetTableWriteExecutor(), parameters);
    }

    private StepResult upsert(Object... more) {
        return run.run(new SpreadsheetTableUpsertExecutor(), concat(more, "filePath", "t.xlsx", "sheetName", "People",
                "keyColumns", List.of("id")));
    }

    private static Object[] concat(Object[] more, Object... base) {
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    void ensureCreatesWorkbookAndAddsOnlyMissingHeaders() {
        SpreadsheetTableEnsureExecutor ensure = new SpreadsheetTableEnsureExecutor();
        assertEquals(map("workbookCreated", true, "sheetCreated", true, "headersAdded", 2, "changed", true),
                run.data(run.run(ensure, "filePath", "t.xlsx", "sheetName", "People",
                        "headers", List.of("id", "name"), "createWorkbook", true)));
        assertEquals(map("workbookCreated", false, "sheetCreated", false, "headersAdded", 1, "changed", true),
                run.data(run.run(ensure, "filePath", "t.xlsx", "sheetName", "People",
                        "headers", List.of("name", "score", "id"))));
        assertEquals(false, run.data(run.run(ensure, "filePath", "t.xlsx", "sheetName", "People",
                "headers", List.of("score"))).get("changed"));
        // Only the two changes were recorded as written.
        assertEquals(2, RunFiles.ofContext(run.context).written().size());
        // The existing headers kept their places: an append under id, name, score matches them.
        assertTrue(write("filePath", "t.xlsx", "sheetName", "People", "mode", "append",
                "rows", List.of(map("id", 1)), "columns", List.of("id", "name", "score")).isSuccess());
    }

    @Test
    void ensureOfMissingWorkbookWithoutCreateWorkbookFails() {
        StepResult result = run.run(new SpreadsheetTableEnsureExecutor(), "filePath", "t.xlsx", "sheetName", "People",
                "headers", List.of("id"));
        assertEquals("Spreadsheet table ensure failed: Workbook does not exist: " + folder.resolve("t.xlsx"),
                result.getMessage());
    }

    @Test
    void xlsxWriteAppendAndReadBack() {
        run.data(write("filePath", "t.xlsx", "sheetName", "People",
                "rows", List.of(map("id", 1, "name", "Ann", "score", 81.5), map("id", 2, "name", "", "score", null))));
        run.data(write("filePath", "t.xlsx", "sheetName", "People", "mode", "append",
                "rows", List.of(map("id", 3, "name", "Cy", "score", true))));
        assertEquals(3, run.data(read()).get("rowCount"));
        assertEquals(List.of(map("id", 1L, "name", "Ann", "score", 81.5), map("id", 2L, "name", null, "score", null),
                map("id", 3L, "name", "Cy", "score", "true")), run.variable("__spreadsheet_rows__"));

        StepResult mismatch = write("filePath", "t.xlsx", "sheetName", "People", "mode", "append",
                "rows", List.of(map("id", 4, "other", "x")));
        assertEquals("Spreadsheet table write failed: Existing worksheet header [id, name, score] does not match "
                + "the columns to write [id, other] in worksheet 'People'", mismatch.getMessage());
        run.data(write("filePath", "t.xlsx", "sheetName", "People", "rows", List.of(map("id", 9))));
        run.data(read("outputVariable", "rows"));
        assertEquals(List.of(map("id", 9L)), run.variable("rows"));
    }

    @Test
    void csvWriteQuotesAppendsRowsAndOverwrites() throws Exception {
        run.data(write("filePath", "t.csv", "rows", List.of(map("id", 1, "note", "a, \"b\""), map("id", 2.5, "note", null))));
        run.data(write("filePath", "t.csv", "mode", "append", "rows", List.of(map("id", 3, "note", "x\ny"))));
        assertEquals("\uFEFFid,note\r\n1,\"a, \"\"b\"\"\"\r\n2.5,\r\n3,\"x\ny\"\r\n",
                Files.readString(folder.resolve("t.csv"), StandardCharsets.UTF_8));
        run.data(write("filePath", "t.csv", "csvBom", false, "rows", List.of(map("id", 4))));
        assertEquals("id\r\n4\r\n", Files.readString(folder.resolve("t.csv")));
    }

    @Test
    void writePastTheRunLimitFailsAndLeavesNoFile() throws Exception {
        run = new TestRun(folder, 20);
        StepResult result = write("filePath", "t.csv", "rows", List.of(map("text", "more than twenty bytes")));
        assertEquals("Spreadsheet table write failed: t.csv would be 33 bytes, over the run's limit of 20 bytes",
                result.getMessage());
        try (var files = Files.list(folder)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void upsertInsertsUpdatesAndDeletesMissingRows() {
        assertEquals(map("inserted", 3, "updated", 0, "deleted", 0, "total", 3), run.variable(
                (String) run.data(upsert("headers", List.of("id", "name", "score"), "rows", List.of(
                        map("id", 1, "name", "A", "score", 1), map("id", 2, "name", "B", "score", 2),
                        map("id", 3, "name", "C", "score", 3)))).get("outputVariable")));
        assertEquals(map("inserted", 1, "updated", 1, "deleted", 2, "total", 2, "outputVariable",
                "__spreadsheet_upsert_result__", "changed", true), run.data(upsert("deleteMissingRows", true,
                "rows", List.of(map("id", 3, "score", 30), map("id", 4, "name", "D")))));
        run.data(read());
        assertEquals(List.of(map("id", 3L, "name", "C", "score", 30L), map("id", 4L, "name", "D", "score", null)),
                run.variable("__spreadsheet_rows__"));
    }

    @Test
    void upsertFailsBeforeSavingOnMissingHeadersOrDuplicateKeys() throws Exception {
        assertEquals("Spreadsheet table upsert failed: Worksheet 'People' does not exist; headers are required to "
                + "create it", upsert("rows", List.of(map("id", 1))).getMessage());
        assertFalse(Files.exists(folder.resolve("t.xlsx")));

        run.data(write("filePath", "t.xlsx", "sheetName", "People", "rows", List.of(map("id", 1), map("id", 1))));
        assertEquals("Spreadsheet table upsert failed: Worksheet contains duplicate key in rows 2 and 3: [1]",
                upsert("rows", List.of(map("id", 5))).getMessage());
        run.data(write("filePath", "t.xlsx", "sheetName", "People", "rows", List.of(map("id", 1))));
        byte[] before = Files.readAllBytes(folder.resolve("t.xlsx"));
        assertEquals("Spreadsheet table upsert failed: rows contains duplicate key at index 1: [2]",
                upsert("rows", List.of(map("id", 2), map("id", 2.0))).getMessage());
        assertArrayEquals(before, Files.readAllBytes(folder.resolve("t.xlsx")));
    }

    @Test
    void readChecksTheSheetAndRowsAndNormalisesCells() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(folder.resolve("t.xlsx"))) {
            Row header = workbook.createSheet("People").createRow(1);
            header.createCell(0).setCellValue(" id ");
            header.createCell(2).setCellValue("sum");
            Row row = workbook.getSheet("People").createRow(3);
            row.createCell(0).setCellValue(7.0);
            row.createCell(2).setCellFormula("A4*2");
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            workbook.write(out);
        }
        assertEquals("Spreadsheet table read failed: Worksheet does not exist: Nope",
                run.run(new SpreadsheetTableReadExecutor(), "filePath", "t.xlsx", "sheetName", "Nope").getMessage());
        assertEquals("Spreadsheet table read failed: dataStartRow must be greater than headerRow",
                read("headerRow", 2, "dataStartRow", 2).getMessage());
        assertEquals("Spreadsheet table read failed: Worksheet 'People' does not contain a header row",
                read().getMessage());
        run.data(read("headerRow", 2, "dataStartRow", 3));
        assertEquals(List.of(map("id", 7L, "sum", 14L)), run.variable("__spreadsheet_rows__"));
    }
}
