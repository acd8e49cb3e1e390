/*
 * Stand-in for the host engine's FailureDiagnostics: a one-line description of a failure for logs.
 */
package soltenix.interfaces.util;

public final class FailureDiagnostics {
    private FailureDiagnostics() {
    }

    public static String describe(Throwable error) {
        return error.getClass().getName() + (error.getMessage() == null ? "" : ": " + error.getMessage());
    }
}
