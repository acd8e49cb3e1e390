/*
 * Merges row maps into a worksheet by matching on key columns, either in a local XLSX file or in a
 * Google Sheets spreadsheet. The "source" parameter picks the branch, and the matching support
 * class does the upsert. Both branches yield one UpsertResult. Its inserted, updated, deleted and
 * total counts are stored in a context variable and echoed in the step result, along with the
 * variable name and the changed flag. Any exception is logged and turned into a failure result
 * instead of propagating.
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

public final class SpreadsheetTableUpsertExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "spreadsheet.table.upsert";
    }

    @Override
    public StepResult execute(Step step, Object input) {
        // The parameter map reaches executeExisting only through the callback given to
        // GoogleSheetsSource.execute.
        return GoogleSheetsSource.execute(step, input,
                params -> executeExisting(step, input, params));
    }

    private StepResult executeExisting(Step step, Object input, Map<String, Object> params) {
        if (!(input instanceof ExecutionContext context)) {
            return StepResult.failure("Invalid execution context");
        }
        try {
            boolean google = GoogleSheetsSource.isGoogle(params.get("source"));
            // The sheet name is required up front only for files; for Google it stays null here
            // and is resolved after the spreadsheet is opened.
            String sheetName = google ? null
                    : SpreadsheetParameterSupport.requireNonBlank(getRequiredStringParam(params, "sheetName"), "sheetName");
            List<Map<String, Object>> rows = SpreadsheetParameterSupport.toRows(getRequiredParam(params, "rows"), "rows");
            List<String> keyColumns = SpreadsheetParameterSupport.toStringList(getRequiredParam(params, "keyColumns"), "keyColumns", false);
            List<String> headers = SpreadsheetParameterSupport.toStringList(getParam(params, "headers"), "headers", true);
            boolean deleteMissingRows = getOptionalBooleanParam(params, "deleteMissingRows", false);
            // An outputVariable supplied as blank is rejected rather than replaced by the default
            // name.
            String outputVariable = SpreadsheetParameterSupport.requireNonBlank(
                    getOptionalStringParam(params, "outputVariable", "__spreadsheet_upsert_result__"),
                    "outputVariable");

            XlsxTableSupport.UpsertResult result;
            if (google) {
                GoogleSheetsSource target = GoogleSheetsSource.open(context, params);
                // Reassigned so the success message names the worksheet actually used.
                sheetName = target.sheetNameOrFirst(params.get("sheetName"));
                result = GoogleTableSupport.upsert(target.client, target.spreadsheetId, sheetName,
                        rows, keyColumns, headers, deleteMissingRows);
            } else {
                GoogleSheetsSource.requireFileOnly(params);
                Path file = SpreadsheetParameterSupport.requireFile(context, params);
                result = XlsxTableSupport.upsert(file, sheetName, rows, keyColumns, headers,
                        deleteMissingRows);
                // Recorded only after the upsert returns, so a failed upsert never registers the
                // file as written.
                RunFiles.recordWritten(context, getOperationTypeIdentifier(), file);
            }

            Map<String, Object> resultValue = new LinkedHashMap<>();
            resultValue.put("inserted", result.getInserted());
            resultValue.put("updated", result.getUpdated());
            resultValue.put("deleted", result.getDeleted());
            resultValue.put("total", result.getTotal());
            // The context variable holds just the four counts; outputVariable and changed go only
            // into the result data copied below.
            context.setVariable(outputVariable, resultValue);
            Map<String, Object> data = new LinkedHashMap<>(resultValue);
            data.put("outputVariable", outputVariable);
            data.put("changed", result.isChanged());
            return StepResult.success("Upserted spreadsheet rows in worksheet '" + sheetName
                    + "' (inserted: " + result.getInserted()
                    + ", updated: " + result.getUpdated()
                    + ", deleted: " + result.getDeleted()
                    + ", total: " + result.getTotal() + ")", data);
        } catch (Exception e) {
            Logger.getLogger(SpreadsheetTableUpsertExecutor.class.getSimpleName())
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            // With a message-less exception the text falls back to the class name, for example
            // "Spreadsheet table upsert failed: NullPointerException".
            return StepResult.failure("Spreadsheet table upsert failed: " + safeMessage(e));
        }
    }

    @Override
    public String getDescription() {
        return "Updates or appends XLSX or Google Sheets worksheet rows using one or more key columns";
    }

    private static String safeMessage(Exception error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
