/*
 * Writes a list of row maps as a table to a CSV or XLSX file or to a Google Sheets worksheet,
 * either overwriting or appending. Columns are resolved before branching, so bad column specs fail
 * before anything is written. The file branch infers the format from the extension unless one is
 * set. In confined runs it writes into a temporary copy next to the target, checks sizes and the
 * target, then moves the copy over the target under a lock on the RunFiles object. The result map
 * of path, row count and format is optionally stored in a context variable and returned as step
 * data.
 */
package soltenix.spreadsheet.executor;

import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.RunFiles;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.spreadsheet.internal.CsvTableSupport;
import soltenix.spreadsheet.internal.GoogleTableSupport;
import soltenix.spreadsheet.internal.TableColumn;
import soltenix.spreadsheet.internal.XlsxTableSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpreadsheetTableWriteExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "spreadsheet.table.write";
    }

    @Override
    public StepResult execute(Step step, Object input) {
        return GoogleSheetsSource.execute(step, input,
                params -> executeExisting(step, input, params));
    }

    private StepResult executeExisting(Step step, Object input, Map<String, Object> params) {
        if (!(input instanceof ExecutionContext context)) {
            return StepResult.failure("Invalid execution context");
        }
        try {
            boolean google = GoogleSheetsSource.isGoogle(params.get("source"));
            List<Map<String, Object>> rows = SpreadsheetParameterSupport.toRows(
                    getRequiredParam(params, "rows"), "rows");
            // Columns come from the "columns" parameter or, if absent, from the first row's keys.
            List<TableColumn> columns = resolveColumns(getParam(params, "columns"), rows);
            // Any mode other than "append", including none, means overwrite.
            boolean append = "append".equals(getEnumParam(params, "mode"));
            // The "Sheet1" default is used only for XLSX files; the Google branch resolves its own
            // worksheet from the raw parameter.
            String sheetName = getOptionalStringParam(params, "sheetName", "Sheet1");
            String output = getOptionalStringParamOrNull(params, "output");
            String target;
            String format;
            if (google) {
                Object requestedFormat = params.get("format");
                // For Google the format must be absent or "auto" (any case, surrounding spaces
                // ignored); anything else fails before the spreadsheet is opened.
                if (requestedFormat != null
                        && !"auto".equalsIgnoreCase(String.valueOf(requestedFormat).trim())) {
                    throw new IllegalArgumentException("format does not apply when source is google_sheets");
                }
                GoogleSheetsSource sheets = GoogleSheetsSource.open(context, params);
                String googleSheet = sheets.sheetNameOrFirst(params.get("sheetName"));
                GoogleTableSupport.write(sheets.client, sheets.spreadsheetId, googleSheet,
                        columns, rows, append);
                target = sheets.link();
                format = "google_sheets";
            } else {
                GoogleSheetsSource.requireFileOnly(params);
                Path path = SpreadsheetParameterSupport.requireFile(context, params);
                format = resolveFormat(getEnumParam(params, "format"), path);

                boolean csvBom = getOptionalBooleanParam(params, "csvBom", true);
                RunFiles runFiles = RunFiles.ofContext(context);
                Path finalTarget = path;
                boolean confined = runFiles != null && runFiles.isConfined();
                // Computed before path is swapped for the temp file. It is true only when
                // confined, appending, and the target is already a non-empty regular file.
                boolean appendToExisting = confined && append && Files.isRegularFile(finalTarget)
                        && Files.size(finalTarget) > 0L;
                // Confined runs write into a temp file that is moved over the target after the size checks.
                if (confined) {
                    runFiles.validateTarget(path);
                    Files.createDirectories(path.getParent());
                    // From here path is the temp file and finalTarget is the real destination;
                    // finalTarget also lets the lambda below capture a variable that is not
                    // reassigned.
                    path = Files.createTempFile(path.getParent(), ".cloud-output-", ".tmp");
                }
                // No-op outside confined runs; otherwise each size the writer reports is checked
                // against the limits for the real target.
                RunFiles.SizeCheck limit = size -> {
                    if (confined) {
                        runFiles.validateSize(finalTarget, size);
                    }
                };
                try {
                    // Seeding the temp file with the existing target gives the writer the current
                    // content to append to or replace.
                    if (confined && Files.exists(finalTarget)) {
                        Files.copy(finalTarget, path, StandardCopyOption.REPLACE_EXISTING);
                    }
                    if ("csv".equals(format)) {
                        CsvTableSupport.write(path, columns, rows, append, csvBom, limit);
                    } else {
                        XlsxTableSupport.write(path,
                                SpreadsheetParameterSupport.requireNonBlank(sheetName, "sheetName"),
                                columns, rows, append, limit, confined);
                    }
                    if (confined) {
                        // The target and size checks, the move and the recording happen as one
                        // unit for threads locking the same RunFiles.
                        synchronized (runFiles) {
                            runFiles.validateTarget(finalTarget);
                            runFiles.validateSize(finalTarget, Files.size(path));
                            Files.move(path, finalTarget, StandardCopyOption.REPLACE_EXISTING);
                            runFiles.recordWritten(
                                    getOperationTypeIdentifier(), finalTarget, appendToExisting);
                        }
                    }
                } finally {
                    if (confined) {
                        // After a successful move the temp file is gone and this does nothing;
                        // after a failure it removes the partial copy and leaves the target
                        // untouched.
                        Files.deleteIfExists(path);
                    }
                }
                // Restored so the reported path is the destination, not the temp file.
                path = finalTarget;
                target = path.toString();
                if (!confined) {
                    // Confined runs already recorded the write inside the lock; this covers the
                    // unconfined case, passing the append flag.
                    RunFiles.recordWritten(context, getOperationTypeIdentifier(), path, append);
                }
            }

            Map<String, Object> resultValue = new LinkedHashMap<>();
            resultValue.put("path", target);
            resultValue.put("rowCount", rows.size());
            resultValue.put("format", format);
            // The variable name is trimmed, and a blank name stores nothing.
            if (output != null && !output.trim().isEmpty()) {
                context.setVariable(output.trim(), resultValue);
            }
            return StepResult.success("Wrote " + rows.size() + " row(s) to " + target
                    + " (" + format + ", " + (append ? "append" : "overwrite") + ")",
                    new LinkedHashMap<>(resultValue));
        } catch (Exception e) {
            Logger.getLogger(SpreadsheetTableWriteExecutor.class.getSimpleName())
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return StepResult.failure("Spreadsheet table write failed: " + safeMessage(e));
        }
    }

    @Override
    public String getDescription() {
        return "Writes row objects to a CSV or XLSX file or a Google Sheets worksheet";
    }

    /**
     * Explicit csv or xlsx wins in any case, for example " CSV " gives "csv". With null or "auto",
     * "Report.XLSX" gives "xlsx" and "notes.txt" throws.
     */
    private static String resolveFormat(String requested, Path path) {
        String format = requested == null ? "auto" : requested.trim().toLowerCase(Locale.ROOT);
        if ("csv".equals(format) || "xlsx".equals(format)) {
            return format;
        }
        if (!"auto".equals(format)) {
            throw new IllegalArgumentException("format must be auto, csv or xlsx: " + requested);
        }
        Path fileName = path.getFileName();
        String name = fileName == null ? "" : fileName.toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".csv")) {
            return "csv";
        }
        if (name.endsWith(".xlsx")) {
            return "xlsx";
        }
        throw new IllegalArgumentException("Cannot infer the format from the file extension; use a "
                + ".csv or .xlsx file name or set format: " + path);
    }

    /**
     * Given ["id", {"field":"name","header":"Name"}], this returns (id, id) and (name, Name). A
     * missing, null or empty header falls back to the field. With no spec, only the first row's
     * keys become columns, each used as both field and header.
     */
    private static List<TableColumn> resolveColumns(Object requested, List<Map<String, Object>> rows) {
        List<?> items = asList(requested);
        List<TableColumn> columns = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            if (rows.isEmpty()) {
                throw new IllegalArgumentException("columns is required when rows is empty because no header can be derived");
            }
            for (String key : rows.get(0).keySet()) {
                // Derived keys always report index 0 if one is blank.
                columns.add(new TableColumn(requireField(key, 0), requireField(key, 0)));
            }
        } else {
            for (int index = 0; index < items.size(); index++) {
                Object item = items.get(index);
                if (item instanceof JSONObject jsonObject) {
                    item = jsonObject.toMap();
                }
                String field;
                String header;
                if (item instanceof Map<?, ?> map) {
                    field = requireField(map.get("field"), index);
                    Object rawHeader = map.get("header");
                    header = rawHeader == null || rawHeader == JSONObject.NULL
                            || String.valueOf(rawHeader).isEmpty() ? field : String.valueOf(rawHeader);
                } else if (item instanceof CharSequence) {
                    field = requireField(item, index);
                    header = field;
                } else {
                    throw new IllegalArgumentException("columns[" + index + "] must be an object with a field");
                }
                columns.add(new TableColumn(field, header));
            }
        }
        // Reached when no spec is given and the first row has no keys.
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("columns must contain at least one column");
        }
        // Headers must be unique; two columns may still share a field under different headers.
        Set<String> headers = new LinkedHashSet<>();
        for (TableColumn column : columns) {
            if (!headers.add(column.getHeader())) {
                throw new IllegalArgumentException("columns contains duplicate header: " + column.getHeader());
            }
        }
        return columns;
    }

    private static List<?> asList(Object value) {
        // Null or JSON null means "derive from rows"; a non-array value fails instead of being
        // ignored.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof List<?> list) {
            return list;
        }
        if (value instanceof JSONArray jsonArray) {
            return jsonArray.toList();
        }
        throw new IllegalArgumentException("columns must be an array of {field, header} objects");
    }

    private static String requireField(Object value, int index) {
        String field = value == null ? "" : String.valueOf(value);
        // Blankness is tested on the trimmed text, but the field is returned untrimmed, so " id"
        // stays " id".
        if (field.trim().isEmpty()) {
            throw new IllegalArgumentException("columns[" + index + "].field cannot be blank");
        }
        return field;
    }

    private static String safeMessage(Exception error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
