/*
 * Handles spreadsheet.google.create. Each call goes through GoogleSheetsSource.execute, which
 * records the effect for an official connection, and then executeExisting validates title and
 * connection, creates the spreadsheet through a connection-backed client, and returns the new ID
 * with its edit link.
 */
package soltenix.spreadsheet.executor;

import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.spreadsheet.internal.GoogleSheetsLinks;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates a Google spreadsheet through a connection and returns its ID and
 * link, optionally storing them in an output variable.
 */
public final class GoogleSpreadsheetCreateExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "spreadsheet.google.create";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        // The lambda captures step and context so GoogleSheetsSource can invoke this executor's
        // logic with the parameters it resolved.
        return GoogleSheetsSource.execute(step, context, parameters -> executeExisting(step, context, parameters));
    }

    private StepResult executeExisting(Step step, Object context, Map<String, Object> parameters) {
        if (!(context instanceof ExecutionContext executionContext)) {
            return StepResult.failure("Invalid execution context");
        }
        try {
            // The title must be non-blank; requireNonBlank returns it untrimmed.
            String title = SpreadsheetParameterSupport.requireNonBlank(
                    getRequiredStringParam(parameters, "title"), "title");
            String connectionId = GoogleSheetsSource.requireConnection(parameters);
            String outputVariable = getOptionalStringParamOrNull(parameters, "output");

            // client() throws ConnectionException when the runtime has no connections, and the
            // catch below turns that into a failed result.
            String spreadsheetId = GoogleSheetsSource.client(executionContext,
                    connectionId).createSpreadsheet(title);

            // The same reference map becomes both the step data and the optional output variable
            // value.
            Map<String, Object> reference = Map.of("spreadsheetId", spreadsheetId,
                    "spreadsheetUrl", GoogleSheetsLinks.editLink(spreadsheetId));
            // A null or blank output skips storing, and the variable name is trimmed before use.
            if (outputVariable != null && !outputVariable.isBlank()) {
                executionContext.setVariable(outputVariable.trim(), reference);
            }
            return StepResult.success("Google spreadsheet created", reference);
        } catch (Exception e) {
            Logger.getLogger("GoogleSpreadsheetCreateExecutor").log(Level.WARNING, "Failure: {0}",
                    FailureDiagnostics.describe(e));
            // Exceptions without a message fall back to the class simple name, so the failure text
            // is never "null".
            String message = e.getMessage();
            return StepResult.failure("Google spreadsheet creation failed: "
                    + (message == null ? e.getClass().getSimpleName() : message));
        }
    }

    @Override
    public String getDescription() {
        return "Creates a Google spreadsheet and returns its ID and link";
    }
}
