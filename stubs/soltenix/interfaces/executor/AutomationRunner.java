/*
 * Does the host engine's part for a short run, in place of the automation engine that is not
 * rebuilt: reads one automation file, creates the spreadsheet executors, and runs its steps in
 * order through execute(step, context) with one ExecutionContext, confined to the file's folder.
 * When the file names connections and soltenix.googleSheets.apiBase is unset, it starts the Google
 * Sheets API stand-in for the run and points the property at it.
 *
 * File: {"steps": [{"operationType": ..., "parameters": {...}}],
 *        "connections": {"id": {"official": true|false, "token": "..."}}, "maxFileBytes": n}
 */
package soltenix.interfaces.executor;

import soltenix.interfaces.engine.ConnectionResolver;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.RunFiles;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.spreadsheet.executor.GoogleSpreadsheetCreateExecutor;
import soltenix.spreadsheet.executor.SpreadsheetTableEnsureExecutor;
import soltenix.spreadsheet.executor.SpreadsheetTableReadExecutor;
import soltenix.spreadsheet.executor.SpreadsheetTableUpsertExecutor;
import soltenix.spreadsheet.executor.SpreadsheetTableWriteExecutor;
import soltenix.stubs.SheetsApiStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AutomationRunner {
    private static final String API_BASE_PROPERTY = "soltenix.googleSheets.apiBase";

    private AutomationRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: AutomationRunner <automation.json>");
            System.exit(2);
        }
        Path file = Path.of(args[0]).toAbsolutePath().normalize();
        JSONObject automation = new JSONObject(Files.readString(file));
        ConnectionResolver connections = new ConnectionResolver();
        JSONObject configured = automation.optJSONObject("connections", new JSONObject());
        List<String> tokens = new ArrayList<>();
        for (String id : configured.keySet()) {
            JSONObject connection = configured.getJSONObject(id);
            tokens.add(connection.getString("token"));
            connections.add(id, connection.optBoolean("official"), connection.getString("token"));
        }
        ExecutionContext context = new ExecutionContext(new RuntimeExecutionControl(connections),
                new RunFiles(file.getParent(), automation.optLong("maxFileBytes", 50_000_000L)));
        List<BaseStepExecutor> executors = List.of(new GoogleSpreadsheetCreateExecutor(),
                new SpreadsheetTableEnsureExecutor(), new SpreadsheetTableReadExecutor(),
                new SpreadsheetTableWriteExecutor(), new SpreadsheetTableUpsertExecutor());

        SheetsApiStub api = null;
        if (!tokens.isEmpty() && System.getProperty(API_BASE_PROPERTY) == null) {
            api = SheetsApiStub.start(tokens);
            System.setProperty(API_BASE_PROPERTY, api.baseUri().toString());
        }
        int status = 0;
        try {
            JSONArray steps = automation.getJSONArray("steps");
            for (int index = 0; index < steps.length() && status == 0; index++) {
                JSONObject step = steps.getJSONObject(index);
                String type = step.getString("operationType");
                BaseStepExecutor executor = executors.stream()
                        .filter(candidate -> candidate.getOperationTypeIdentifier().equals(type))
                        .findFirst().orElse(null);
                StepResult result = executor == null
                        ? StepResult.failure("No executor for operation type: " + type)
                        : executor.execute(new Step(type,
                                step.optJSONObject("parameters", new JSONObject()).toMap()), context);
                System.out.println(new JSONObject().put("operationType", type)
                        .put("success", result.isSuccess()).put("message", result.getMessage())
                        .put("data", result.getData() == null ? JSONObject.NULL : result.getData())
                        .toString(2));
                status = result.isSuccess() ? 0 : 1;
            }
            System.out.println(new JSONObject().put("variables", context.getVariables()).toString(2));
        } finally {
            if (api != null) {
                api.close();
            }
        }
        System.exit(status);
    }
}
