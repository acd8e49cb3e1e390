/*
 * Handles spreadsheet.table.read. Each call goes through GoogleSheetsSource.execute, which passes
 * reads on without recording an effect, and executeExisting then reads rows from Google Sheets or
 * an XLSX file into a context variable. It reports the row count and the variable name.
 */
package soltenix.spreadsheet.executor;

import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.spreadsheet.internal.GoogleTableSupport;
import soltenix.spreadsheet.internal.XlsxTableSupport;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads an existing worksheet table without writing to it.
 */
public final class SpreadsheetTableReadExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "spreadsheet.table.read";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        return GoogleSheetsSource.execute(step, context, parameters -> executeExisting(step, context, parameters));
    }

    private StepResult executeExisting(Step step, Object context, Map<String, Object> parameters) {
        if (!(context instanceof ExecutionContext executionContext)) {
            return StepResult.failure("Invalid execution context");
        }
        try {
            boolean google = GoogleSheetsSource.isGoogle(parameters.get("source"));
            // Only a file source requires sheetName; for Google a blank name falls back to the
            // first sheet.
            String sheetName = google ? null : SpreadsheetParameterSupport.requireNonBlank(
                    getRequiredStringParam(parameters, "sheetName"), "sheetName");
            // Defaults to "__spreadsheet_rows__" when no outputVariable is given; an explicit
            // blank value fails.
            String outputVariable = SpreadsheetParameterSupport.requireNonBlank(
                    getOptionalStringParam(parameters, "outputVariable", "__spreadsheet_rows__"),
                    "outputVariable");
            // headerRow defaults to 1 and dataStartRow to 2, and both go to the table support
            // classes without range checks here.
            int headerRow = getOptionalIntegerParam(parameters, "headerRow", 1);
            int dataStartRow = getOptionalIntegerParam(parameters, "dataStartRow", 2);

            List<Map<String, Object>> rows;
            if (google) {
                GoogleSheetsSource target = GoogleSheetsSource.open(executionContext, parameters);
                sheetName = target.sheetNameOrFirst(parameters.get("sheetName"));
                // The optional range goes only to the Google reader and may be null.
                rows = GoogleTableSupport.read(target.client, target.spreadsheetId,
                        sheetName, headerRow, dataStartRow,
                        getOptionalStringParamOrNull(parameters, "range"));
            } else {
                // A non-blank range with a file source is rejected before the other file-only
                // checks run.
                if (parameters.get("range") != null
                        && !String.valueOf(parameters.get("range")).isBlank()) {
                    throw new IllegalArgumentException(
                            "range applies only when source is google_sheets");
                }
                GoogleSheetsSource.requireFileOnly(parameters);
                Path filePath = SpreadsheetParameterSupport.requireFile(
                        executionContext, parameters);
                rows = XlsxTableSupport.read(filePath, sheetName, headerRow, dataStartRow);
            }
            // The variable is set only after a successful read; when an exception is thrown, the
            // variable is left as it was.
            executionContext.setVariable(outputVariable, rows);

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("rowCount", rows.size());
            data.put("outputVariable", outputVariable);

            return StepResult.success("Read " + rows.size()
                    + " spreadsheet row(s) from worksheet '" + sheetName + "'", data);
        } catch (Exception e) {
            Logger.getLogger("SpreadsheetTableReadExecutor").log(Level.WARNING, "Failure: {0}",
                    FailureDiagnostics.describe(e));
            return StepResult.failure("Spreadsheet table read failed: " + safeMessage(e));
        }
    }

    @Override
    public String getDescription() {
        return "Reads an XLSX or Google Sheets worksheet table into a list of row objects";
    }

    /**
     * Falls back to the exception class name so the failure text never ends in "null".
     */
    private static String safeMessage(Exception error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
