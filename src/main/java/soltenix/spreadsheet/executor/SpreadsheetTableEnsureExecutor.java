/*
 * Handles spreadsheet.table.ensure. Each call goes through GoogleSheetsSource.execute, and
 * executeExisting then picks the Google or file path from source, makes sure the sheet and header
 * row exist through GoogleTableSupport or XlsxTableSupport, and returns what was created. Both
 * paths report through the same XlsxTableSupport.EnsureResult.
 */
package soltenix.spreadsheet.executor;

import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.RunFiles;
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
 * Ensures that a workbook, worksheet and header row exist.
 */
public final class SpreadsheetTableEnsureExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "spreadsheet.table.ensure";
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
            // An unknown source value throws here and ends up as a failed result.
            boolean google = GoogleSheetsSource.isGoogle(parameters.get("source"));
            // Only a file source requires sheetName up front; for Google it may be blank and is
            // resolved to the first sheet later.
            String sheetName = google ? null : SpreadsheetParameterSupport.requireNonBlank(
                    getRequiredStringParam(parameters, "sheetName"), "sheetName");
            // Headers must be an array; null is not allowed, and null cells stay as null entries.
            List<String> headers = SpreadsheetParameterSupport.toStringList(
                    getRequiredParam(parameters, "headers"), "headers", false);
            boolean createWorkbook = getOptionalBooleanParam(parameters, "createWorkbook", false);

            final XlsxTableSupport.EnsureResult result;
            if (google) {
                // Google Sheets cannot create a workbook here, so the flag is rejected instead of
                // ignored.
                if (createWorkbook) {
                    throw new IllegalArgumentException(
                            "createWorkbook does not apply when source is google_sheets; "
                                    + "create the spreadsheet in Google Sheets and choose it in the step");
                }
                // open() rejects filePath and requires connection and spreadsheet before any API
                // call.
                GoogleSheetsSource target = GoogleSheetsSource.open(executionContext, parameters);
                sheetName = target.sheetNameOrFirst(parameters.get("sheetName"));
                result = GoogleTableSupport.ensure(target.client, target.spreadsheetId,
                        sheetName, headers);
            } else {
                // Rejects connection and spreadsheet before the file path is resolved.
                GoogleSheetsSource.requireFileOnly(parameters);
                Path filePath = SpreadsheetParameterSupport.requireFile(
                        executionContext, parameters);
                result = XlsxTableSupport.ensure(filePath, sheetName, headers, createWorkbook);
                // The file is recorded as written only when ensure reports a change, so an already
                // complete table leaves the run's written-file record untouched.
                if (result.isChanged()) {
                    RunFiles.recordWritten(
                            executionContext, getOperationTypeIdentifier(), filePath);
                }
            }

            // A LinkedHashMap keeps these keys in a fixed order in the step data.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("workbookCreated", result.isWorkbookCreated());
            data.put("sheetCreated", result.isSheetCreated());
            data.put("headersAdded", result.getHeadersAdded());
            data.put("changed", result.isChanged());

            // sheetName here is the resolved name, so for Google it may be the first sheet's name
            // rather than the step parameter.
            return StepResult.success("Spreadsheet table is ready in worksheet '" + sheetName
                    + "' (headers added: " + result.getHeadersAdded() + ")", data);
        } catch (Exception e) {
            Logger.getLogger("SpreadsheetTableEnsureExecutor").log(Level.WARNING, "Failure: {0}",
                    FailureDiagnostics.describe(e));
            return StepResult.failure("Spreadsheet table ensure failed: " + safeMessage(e));
        }
    }

    @Override
    public String getDescription() {
        return "Ensures that an XLSX workbook contains a worksheet table and requested headers";
    }

    /**
     * Falls back to the exception class name so the failure text never ends in "null".
     */
    private static String safeMessage(Exception error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
