/*
 * Routes spreadsheet table steps either to the executor's own file or Sheets logic or through the
 * official-connection effect path, and validates the source, connection and spreadsheet parameters
 * for those executors. The static execute resolves step parameters against context variables and
 * then chooses a path: for an official connection it checks the operation type, confirms the run
 * is active and that a token can be obtained, and wraps writes in OfficialEffects.step. Otherwise
 * it passes the parameters unchanged to the executor callback. Executors call isGoogle,
 * requireFileOnly or open, and open builds a GoogleSheetsClient whose TokenSource asks the same
 * ConnectionResolver for tokens. Each instance holds one step's connection, extracted spreadsheet
 * ID and client.
 */
package soltenix.spreadsheet.executor;

import soltenix.interfaces.engine.ConnectionResolver;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.OfficialEffects;
import soltenix.interfaces.engine.RunEffectJournal;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.spreadsheet.internal.GoogleSheetsClient;
import soltenix.spreadsheet.internal.GoogleSheetsLinks;
import soltenix.spreadsheet.internal.GoogleTableSupport;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Resolves the {@code source}/{@code connection}/{@code spreadsheet}
 * parameters shared by the table operations. {@code file}
 * (the default) keeps the file-based behavior;
 * {@code google_sheets} routes through the connected account.
 */
final class GoogleSheetsSource {

    /**
     * Operation types allowed on the official branch; any other type that reaches that branch
     * throws and is reported as OFFICIAL_SHEETS_FAILED.
     */
    private static final Set<String> OFFICIAL_OPERATIONS = Set.of(
            "spreadsheet.google.create", "spreadsheet.table.ensure",
            "spreadsheet.table.read", "spreadsheet.table.write",
            "spreadsheet.table.upsert");

    /**
     * The existing callback is the executor's own logic and receives the resolved parameter map;
     * its StepResult is returned as is on the non-official path and for reads.
     */
    static StepResult execute(Step step, Object rawContext,
                              Function<Map<String, Object>, StepResult> existing) {
        if (!(rawContext instanceof ExecutionContext context)) {
            return StepResult.failure("Invalid execution context");
        }
        final Map<String, Object> params;
        try {
            // A resolution failure is logged and reported with an operation-specific prefix,
            // because no parameters exist yet to route on.
            params = step.getOperation().resolveParametersDeep(context.getVariables());
        } catch (Exception e) {
            Logger.getLogger("GoogleSheetsSource").log(Level.WARNING, "Failure: {0}",
                    FailureDiagnostics.describe(e));
            String operation = step.getOperation().getOperationType();
            // The prefix uses the text after the last dot, so "spreadsheet.table.write" yields
            // "Spreadsheet table write failed: ", while create has its own wording.
            String prefix = "spreadsheet.google.create".equals(operation)
                    ? "Google spreadsheet creation failed: "
                    : "Spreadsheet table "
                    + operation.substring(operation.lastIndexOf('.') + 1)
                    + " failed: ";
            return StepResult.failure(
                    prefix + (e.getMessage() == null ? e.getClass().getSimpleName()
                            : e.getMessage()));
        }
        try {
            String operation = step.getOperation().getOperationType();
            // Create always counts as Google; other operations need source equal to google_sheets
            // ignoring case, after text() trims it.
            boolean google = "spreadsheet.google.create".equals(operation)
                    || GOOGLE_SHEETS.equalsIgnoreCase(text(params.get("source")));
            RuntimeExecutionControl control = context.getRuntimeExecutionControl();
            ConnectionResolver resolver = control == null ? null : control.getConnections();
            String connectionId = text(params.get("connection"));
            // If the step is not Google, no resolver exists, or the connection is not official,
            // the executor runs directly and does its own parameter checks, so a non-official
            // google_sheets step still reaches GoogleSheetsSource.open.
            if (!google || resolver == null || !resolver.isOfficialConnection(connectionId)) {
                return existing.apply(params);
            }
            // Thrown here and caught by the generic handler below, so the caller sees
            // OFFICIAL_SHEETS_FAILED rather than this message.
            if (!OFFICIAL_OPERATIONS.contains(operation)) {
                throw new IOException("Unsupported official Sheets operation");
            }
            // The run must still be active before a token is requested. The returned token is not
            // used here, but a connection that cannot supply one fails before any effect is
            // recorded.
            control.checkActive();
            resolver.accessToken(connectionId, CONNECTOR);
            // A read writes nothing, so it skips effect recording once the token check has passed.
            if ("spreadsheet.table.read".equals(operation)) {
                return existing.apply(params);
            }
            // A copy, so the default added for upsert appears only in the recorded parameters and
            // never in the map given to the executor.
            Map<String, Object> recordedParameters = new LinkedHashMap<>(params);
            if ("spreadsheet.table.upsert".equals(operation)) {
                recordedParameters.putIfAbsent("outputVariable", "__spreadsheet_upsert_result__");
            }
            // The effect is recorded with the copied parameters, while the supplier runs the
            // executor with the original resolved map.
            return OfficialEffects.step(context, step,
                    recordedParameters, () -> existing.apply(params));
        } catch (RunEffectJournal.UnknownEffect e) {
            // UnknownEffect keeps its own message and is tagged with errorCode UNKNOWN_EFFECT.
            Logger.getLogger("GoogleSheetsSource").log(Level.WARNING,
                    "Failure: {0}", FailureDiagnostics.describe(e));
            return StepResult.failure(e.getMessage(), Map.of("errorCode", "UNKNOWN_EFFECT"));
        } catch (Exception e) {
            Logger.getLogger("GoogleSheetsSource").log(Level.WARNING,
                    "Failure: {0}", FailureDiagnostics.describe(e));
            // Any other exception, including an unsupported operation or a token failure, gets a
            // fixed message and errorCode OFFICIAL_SHEETS_FAILED.
            return StepResult.failure(
                    "Official Sheets execution did not complete. Check the connection and reconcile any write before a new run.",
                    Map.of("errorCode", "OFFICIAL_SHEETS_FAILED"));
        }
    }

    static final String FILE = "file";
    /**
     * Accepted value of the source parameter, compared after trimming and lowercasing.
     */
    static final String GOOGLE_SHEETS = "google_sheets";
    /**
     * Connector name passed to accessToken. It has the same text as GOOGLE_SHEETS but a separate
     * role.
     */
    static final String CONNECTOR = "google_sheets";

    /**
     * System property that overrides the Sheets API base URI; when it is unset, client() uses the
     * public Sheets endpoint.
     */
    static final String API_BASE_PROPERTY = "soltenix.googleSheets.apiBase";

    final String connectionId;
    final String spreadsheetId;
    final GoogleSheetsClient client;

    private GoogleSheetsSource(String connectionId, String spreadsheetId,
                               GoogleSheetsClient client) {
        this.connectionId = connectionId;
        this.spreadsheetId = spreadsheetId;
        this.client = client;
    }

    /**
     * Returns true for {@code source = google_sheets}, false for the default
     * {@code file}. Any other value fails fast.
     */
    static boolean isGoogle(Object rawSource) {
        // A null source means file. Values are trimmed and lowercased, so " Google_Sheets "
        // returns true and "" returns false.
        String source = rawSource == null ? FILE
                : String.valueOf(rawSource).trim().toLowerCase(Locale.ROOT);
        if (source.isEmpty() || FILE.equals(source)) {
            return false;
        }
        if (GOOGLE_SHEETS.equals(source)) {
            return true;
        }
        throw new IllegalArgumentException(
                "source must be file or google_sheets: " + rawSource);
    }

    /** Google-only parameters must be absent for source=file. */
    static void requireFileOnly(Map<String, Object> params) {
        // present() treats blank strings and JSON null as absent, so connection: "" is allowed
        // with a file source.
        for (String forbidden : new String[]{"connection", "spreadsheet"}) {
            if (present(params.get(forbidden))) {
                throw new IllegalArgumentException(
                        forbidden + " applies only when source is google_sheets");
            }
        }
    }

    /**
     * Resolves a Google-backed target: extracts the spreadsheet ID from the
     * spreadsheet parameter, rejects file-source parameters, and opens a
     * client for the connection.
     */
    static GoogleSheetsSource open(ExecutionContext context, Map<String, Object> params,
                                   String... fileOnlyParams) throws IOException {
        // Checks run in a fixed order: filePath, then the caller's file-only names, then
        // connection, then spreadsheet. The first failing check decides the error message.
        if (present(params.get("filePath"))) {
            throw new IllegalArgumentException(
                    "filePath does not apply when source is google_sheets");
        }
        for (String name : fileOnlyParams) {
            if (present(params.get(name))) {
                throw new IllegalArgumentException(
                        name + " does not apply when source is google_sheets");
            }
        }
        String connectionId = requireConnection(params);
        String spreadsheet = text(params.get("spreadsheet"));
        if (spreadsheet.isEmpty()) {
            throw new IllegalArgumentException(
                    "spreadsheet is required when source is google_sheets");
        }
        // The spreadsheet parameter is reduced to an ID here, and that ID is what the client and
        // link() use.
        String spreadsheetId = GoogleSheetsLinks.spreadsheetId(spreadsheet);
        return new GoogleSheetsSource(connectionId, spreadsheetId,
                client(context, connectionId));
    }

    /** Returns the required connection reference. */
    static String requireConnection(Map<String, Object> params) {
        String connectionId = text(params.get("connection"));
        if (connectionId.isEmpty()) {
            throw new IllegalArgumentException(
                    "connection is required for Google Sheets");
        }
        return connectionId;
    }

    /** Builds a Sheets client whose access tokens come from the connection. */
    static GoogleSheetsClient client(ExecutionContext context, String connectionId)
            throws IOException {
        RuntimeExecutionControl control = context.getRuntimeExecutionControl();
        ConnectionResolver connections = control == null ? null : control.getConnections();
        // Without a resolver, client creation fails with the CONNECTIONS_UNAVAILABLE code instead
        // of a null dereference later.
        if (connections == null) {
            throw new ConnectionResolver.ConnectionException(
                    "CONNECTIONS_UNAVAILABLE",
                    "Connections are not available in this runtime; run the automation from SolteNix Desktop");
        }
        URI base = URI.create(
                System.getProperty(API_BASE_PROPERTY, "https://sheets.googleapis.com"));
        // Tokens are obtained lazily. Each get() re-checks that the run is active and then asks
        // the resolver, and rejected() hands a token the API refused back to the resolver for this
        // connection.
        return new GoogleSheetsClient(base, new GoogleSheetsClient.TokenSource() {
            @Override
            public boolean official() {
                return connections.isOfficialConnection(connectionId);
            }

            @Override
            public List<String> secrets() {
                return connections.knownSecretValues();
            }

            @Override
            public ConnectionResolver.AccessToken get() throws IOException {
                control.checkActive();
                return connections.accessToken(connectionId, CONNECTOR);
            }

            @Override
            public void rejected(ConnectionResolver.AccessToken rejected) {
                connections.invalidate(connectionId, rejected);
            }
        });
    }

    /** Optional sheetName defaults to the first sheet. */
    String sheetNameOrFirst(Object rawSheetName) throws IOException {
        String sheetName = text(rawSheetName);
        // A blank or null name costs an API call to find the first sheet. A non-blank name is
        // returned untrimmed, with surrounding spaces kept.
        return sheetName.isEmpty() ? GoogleTableSupport.firstSheetName(client, spreadsheetId)
                : rawSheetName.toString();
    }

    String link() {
        return GoogleSheetsLinks.editLink(spreadsheetId);
    }

    private static boolean present(Object value) {
        // Non-string values count as present whenever they are non-null, so false or 0 for
        // spreadsheet would trip requireFileOnly.
        return value != null && value != JSONObject.NULL
                && (!(value instanceof CharSequence) || !value.toString().trim().isEmpty());
    }

    private static String text(Object value) {
        // Null and JSON null become "", and everything else is stringified and trimmed.
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
    }
}
