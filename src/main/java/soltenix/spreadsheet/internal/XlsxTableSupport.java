/*
 * Maps a worksheet of an XLSX workbook to a list of header-keyed row maps and back, with the rules
 * GoogleTableSupport applies to a Google worksheet: the sheet's cells are read into the same rows
 * of values the Sheets API returns, so header, row, key and cell rules are shared. Each call loads
 * the workbook into memory, changes it, and writes the file again only when something changed.
 */
package soltenix.spreadsheet.internal;

import soltenix.interfaces.engine.RunFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class XlsxTableSupport {

    private XlsxTableSupport() {
    }

    /** What ensure found missing and created. */
    public static final class EnsureResult {
        private final boolean workbookCreated;
        private final boolean sheetCreated;
        private final int headersAdded;
        private final boolean changed;

        EnsureResult(boolean workbookCreated, boolean sheetCreated, int headersAdded, boolean changed) {
            this.workbookCreated = workbookCreated;
            this.sheetCreated = sheetCreated;
            this.headersAdded = headersAdded;
            this.changed = changed;
        }

        public boolean isWorkbookCreated() {
            return workbookCreated;
        }

        public boolean isSheetCreated() {
            return sheetCreated;
        }

        public int getHeadersAdded() {
            return headersAdded;
        }

        public boolean isChanged() {
            return changed;
        }
    }

    /** The counts of an upsert; total is the keyed rows the sheet holds afterwards. */
    public static final class UpsertResult {
        private final int inserted;
        private final int updated;
        private final int deleted;
        private final int total;
        private final boolean changed;

        UpsertResult(int inserted, int updated, int deleted, int total, boolean changed) {
            this.inserted = inserted;
            this.updated = updated;
            this.deleted = deleted;
            this.total = total;
            this.changed = changed;
        }

        public int getInserted() {
            return inserted;
        }

        public int getUpdated() {
            return updated;
        }

        public int getDeleted() {
            return deleted;
        }

        public int getTotal() {
            return total;
        }

        public boolean isChanged() {
            return changed;
        }
    }

    /**
     * Makes sure the workbook, the worksheet and every header exist; missing headers are appended
     * to the right of the existing ones in row 1, which never move.
     */
    public static EnsureResult ensure(Path file, String sheetName, List<String> headers,
                                      boolean createWorkbook) throws IOException {
        List<String> columnNames = TableRules.validateHeaders(headers, "headers");
        boolean workbookCreated = createWorkbook && !Files.exists(file);
        try (XSSFWorkbook workbook = open(file, workbookCreated)) {
            Sheet sheet = workbook.getSheet(sheetName);
            boolean sheetCreated = sheet == null;
            if (sheetCreated) {
                sheet = workbook.createSheet(sheetName);
            }
            TableRules.HeaderLayout layout = GoogleTableSupport.headerLayout(
                    values(sheet), 0, sheet.getSheetName(), false);
            int added = 0;
            for (String column : columnNames) {
                if (!layout.contains(column)) {
                    int index = layout.nextColumnIndex();
                    layout.add(column, index);
                    setCell(sheet, 0, index, column);
                    added++;
                }
            }
            boolean changed = workbookCreated || sheetCreated || added > 0;
            if (changed) {
                Files.write(file, bytes(workbook));
            }
            return new EnsureResult(workbookCreated, sheetCreated, added, changed);
        }
    }

    /** Reads the rows below the header row of an existing worksheet, blank rows dropped. */
    public static List<Map<String, Object>> read(Path file, String sheetName, int headerRow,
                                                 int dataStartRow) throws IOException {
        TableRules.validatePositiveRowNumber(headerRow, "headerRow");
        TableRules.validatePositiveRowNumber(dataStartRow, "dataStartRow");
        if (dataStartRow <= headerRow) {
            throw new IllegalArgumentException("dataStartRow must be greater than headerRow");
        }
        try (XSSFWorkbook workbook = open(file, false)) {
            Sheet sheet = workbook.getSheet(sheetName);
            if (sheet == null) {
                throw new IllegalArgumentException("Worksheet does not exist: " + sheetName);
            }
            List<List<Object>> values = values(sheet);
            TableRules.HeaderLayout layout = GoogleTableSupport.headerLayout(
                    values, headerRow - 1, sheet.getSheetName(), true);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (List<Object> cells : values.subList(Math.min(dataStartRow - 1, values.size()), values.size())) {
                Map<String, Object> row = GoogleTableSupport.readRow(cells, layout);
                if (!TableRules.isBlankRow(row)) {
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /**
     * Merges rows by the composite key of keyColumns: an existing key gets the input row's cells,
     * a new key is appended after the last row, and with deleteMissingRows the keyed rows that
     * existed before and are not in the input are deleted. A missing worksheet or workbook needs
     * headers.
     */
    public static UpsertResult upsert(Path file, String sheetName, List<Map<String, Object>> rows,
                                      List<String> keyColumns, List<String> headers,
                                      boolean deleteMissingRows) throws IOException {
        List<String> keys = TableRules.validateHeaders(keyColumns, "keyColumns");
        List<String> requestedHeaders = headers == null ? null : TableRules.validateHeaders(headers, "headers");
        boolean workbookCreated = !Files.exists(file);
        try (XSSFWorkbook workbook = open(file, workbookCreated)) {
            Sheet sheet = workbook.getSheet(sheetName);
            boolean sheetCreated = sheet == null;
            if (sheetCreated) {
                if (requestedHeaders == null) {
                    throw new IllegalArgumentException(
                            "Worksheet '" + sheetName + "' does not exist; headers are required to create it");
                }
                sheet = workbook.createSheet(sheetName);
                for (int index = 0; index < requestedHeaders.size(); index++) {
                    setCell(sheet, 0, index, requestedHeaders.get(index));
                }
            }
            List<List<Object>> values = values(sheet);
            TableRules.HeaderLayout layout = GoogleTableSupport.headerLayout(values, 0, sheet.getSheetName(), true);
            TableRules.validateKeyColumns(layout, keys);
            List<TableRules.PreparedRow> prepared = TableRules.prepareInputRows(
                    rows == null ? List.of() : rows, layout, keys);
            Map<TableRules.CompositeKey, Integer> existing = GoogleTableSupport.existingKeys(values, layout, keys);
            int before = existing.size();
            Set<TableRules.CompositeKey> inputKeys = new HashSet<>();
            prepared.forEach(row -> inputKeys.add(row.key));
            List<Integer> rowsToDelete = new ArrayList<>();
            if (deleteMissingRows) {
                existing.forEach((key, rowIndex) -> {
                    if (!inputKeys.contains(key)) {
                        rowsToDelete.add(rowIndex);
                    }
                });
            }
            int inserted = 0;
            int nextRowIndex = Math.max(1, values.size());
            for (TableRules.PreparedRow row : prepared) {
                Integer rowIndex = existing.get(row.key);
                if (rowIndex == null) {
                    rowIndex = nextRowIndex++;
                    inserted++;
                }
                for (Map.Entry<String, Object> cell : row.values.entrySet()) {
                    setCell(sheet, rowIndex, layout.columnIndex(cell.getKey()),
                            GoogleTableSupport.upsertCellValue(cell.getValue()));
                }
            }
            // From the bottom up, so the rows still to delete keep their positions.
            rowsToDelete.sort(null);
            for (int index = rowsToDelete.size() - 1; index >= 0; index--) {
                deleteRow(sheet, rowsToDelete.get(index));
            }
            int deleted = rowsToDelete.size();
            boolean changed = workbookCreated || sheetCreated || !prepared.isEmpty() || deleted > 0;
            if (changed) {
                Files.write(file, bytes(workbook));
            }
            return new UpsertResult(inserted, prepared.size() - inserted, deleted,
                    before + inserted - deleted, changed);
        }
    }

    /**
     * Writes rows under the columns' headers: without append the worksheet is emptied and
     * rewritten from row 1; with append the rows go after the existing content, whose header must
     * match. The serialised workbook's size passes limit before the file is written.
     */
    public static void write(Path file, String sheetName, List<TableColumn> columns,
                             List<Map<String, Object>> rows, boolean append,
                             RunFiles.SizeCheck limit, boolean confined) throws IOException {
        // A confined write works on the temp file the executor created, empty for a new target.
        boolean newWorkbook = !Files.exists(file) || (confined && Files.size(file) == 0L);
        List<String> headers = new ArrayList<>();
        columns.forEach(column -> headers.add(column.getHeader()));
        try (XSSFWorkbook workbook = open(file, newWorkbook)) {
            Sheet sheet = workbook.getSheet(sheetName);
            if (sheet == null) {
                sheet = workbook.createSheet(sheetName);
            }
            List<List<Object>> existing = values(sheet);
            int rowIndex = 0;
            if (!append) {
                for (int index = sheet.getLastRowNum(); index >= 0; index--) {
                    Row row = sheet.getRow(index);
                    if (row != null) {
                        sheet.removeRow(row);
                    }
                }
            } else if (!existing.isEmpty()) {
                GoogleTableSupport.requireHeader(existing.get(0), headers, sheetName);
                rowIndex = existing.size();
            }
            if (rowIndex == 0) {
                for (int column = 0; column < headers.size(); column++) {
                    setCell(sheet, 0, column, headers.get(column));
                }
                rowIndex = 1;
            }
            for (Map<String, Object> row : rows) {
                for (int column = 0; column < columns.size(); column++) {
                    setCell(sheet, rowIndex, column,
                            GoogleTableSupport.tableCellValue(row.get(columns.get(column).getField())));
                }
                rowIndex++;
            }
            byte[] content = bytes(workbook);
            limit.check(content.length);
            Files.write(file, content);
        }
    }

    private static XSSFWorkbook open(Path file, boolean create) throws IOException {
        if (create) {
            return new XSSFWorkbook();
        }
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("Workbook does not exist: " + file);
        }
        try (InputStream in = Files.newInputStream(file)) {
            return new XSSFWorkbook(in);
        }
    }

    private static byte[] bytes(XSSFWorkbook workbook) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }

    /**
     * The sheet's cells as the Sheets API returns a range: one list a row from row 1, trailing
     * empty cells and rows left out.
     */
    private static List<List<Object>> values(Sheet sheet) {
        List<List<Object>> values = new ArrayList<>();
        for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            List<Object> cells = new ArrayList<>();
            for (int column = 0; row != null && column < row.getLastCellNum(); column++) {
                cells.add(cellValue(row.getCell(column)));
            }
            while (!cells.isEmpty() && (cells.get(cells.size() - 1) == null || "".equals(cells.get(cells.size() - 1)))) {
                cells.remove(cells.size() - 1);
            }
            values.add(cells);
        }
        while (!values.isEmpty() && values.get(values.size() - 1).isEmpty()) {
            values.remove(values.size() - 1);
        }
        return values;
    }

    /** A cell's value, or a formula's cached one: text, a double, a boolean or an error's text. */
    private static Object cellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        return switch (type) {
            case STRING -> cell.getStringCellValue();
            case NUMERIC -> cell.getNumericCellValue();
            case BOOLEAN -> cell.getBooleanCellValue();
            case ERROR -> FormulaError.forInt(cell.getErrorCellValue()).getString();
            default -> null;
        };
    }

    /** Replaces a cell with a value as GoogleTableSupport sends it; "" leaves the cell empty. */
    private static void setCell(Sheet sheet, int rowIndex, int columnIndex, Object value) {
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        Cell old = row.getCell(columnIndex);
        if (old != null) {
            row.removeCell(old);
        }
        if ("".equals(value)) {
            return;
        }
        Cell cell = row.createCell(columnIndex);
        if (value instanceof Number number) {
            cell.setCellValue(number.doubleValue());
        } else if (value instanceof Boolean flag) {
            cell.setCellValue(flag);
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    /** Removes the row and moves the rows below it up by one. */
    private static void deleteRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row != null) {
            sheet.removeRow(row);
        }
        if (rowIndex < sheet.getLastRowNum()) {
            sheet.shiftRows(rowIndex + 1, sheet.getLastRowNum(), -1);
        }
    }
}
