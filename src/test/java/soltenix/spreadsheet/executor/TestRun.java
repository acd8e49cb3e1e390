/*
 * Builds one ExecutionContext per instance over a fresh ConnectionResolver, and starts at most
 * once per JVM a Sheets API stub that accepts only TOKEN. The Sheets API base property is pointed
 * at that stub. Tests add connections, then call run to build a Step from an executor and
 * key/value pairs and execute it on the shared context. data and variable read results and
 * variables back out.
 */
package soltenix.spreadsheet.executor;

import soltenix.interfaces.engine.ConnectionResolver;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.RunFiles;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.stubs.SheetsApiStub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One run's context, as the host joins executors to it; the Sheets API stand-in is shared. */
final class TestRun {
    static final String TOKEN = "valid-access-token";
    /**
     * Static, so one stub and its stored spreadsheets serve every TestRun in the JVM.
     */
    private static SheetsApiStub api;

    /**
     * The context's execution control holds this same resolver, so connections added after
     * construction are seen by the executors.
     */
    final ConnectionResolver connections = new ConnectionResolver();
    final ExecutionContext context;

    /**
     * maxBytes only matters with a folder; a null folder gives a context without RunFiles.
     */
    TestRun(Path folder, long maxBytes) {
        startApi();
        context = new ExecutionContext(new RuntimeExecutionControl(connections),
                folder == null ? null : new RunFiles(folder, maxBytes));
    }

    /**
     * Synchronized, so parallel constructors cannot start two stubs. The property is set only once
     * the stub is running.
     */
    private static synchronized void startApi() {
        if (api == null) {
            try {
                api = SheetsApiStub.start(List.of(TOKEN));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty(GoogleSheetsSource.API_BASE_PROPERTY, api.baseUri().toString());
        }
    }

    /** A map of the key/value pairs in order; values may be null. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Pairs are key then value. An odd count throws ArrayIndexOutOfBoundsException, and a
        // non-String key throws ClassCastException. A repeated key keeps its first position but
        // takes the later value.
        for (int index = 0; index < pairs.length; index += 2) {
            map.put((String) pairs[index], pairs[index + 1]);
        }
        return map;
    }

    static Step step(BaseStepExecutor executor, Object... parameters) {
        // The create executor has its own type. Any other executor's class name is cut down, so
        // for example SpreadsheetTableUpsertExecutor becomes spreadsheet.table.upsert.
        String type = executor instanceof GoogleSpreadsheetCreateExecutor ? "spreadsheet.google.create"
                : "spreadsheet.table." + executor.getClass().getSimpleName()
                .replaceAll("SpreadsheetTable(\\w+)Executor", "$1").toLowerCase();
        return new Step(type, map(parameters));
    }

    StepResult run(BaseStepExecutor executor, Object... parameters) {
        // Every step shares the one context, so a variable set by one step can be read by later
        // templates.
        return executor.execute(step(executor, parameters), context);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> data(StepResult result) {
        // Fails the test with the step's own message, rather than a null-data or cast error later
        // on.
        if (!result.isSuccess()) {
            throw new AssertionError("Step failed: " + result.getMessage());
        }
        return (Map<String, Object>) result.getData();
    }

    Object variable(String name) {
        // Gives null for a variable no step has set.
        return context.getVariables().get(name);
    }
}
