/*
 * Stand-in for the host engine's StepResult: the outcome a step executor hands back to the engine.
 */
package soltenix.interfaces.model;

public final class StepResult {
    private final boolean success;
    private final String message;
    private final Object data;

    private StepResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static StepResult success(String message, Object data) {
        return new StepResult(true, message, data);
    }

    public static StepResult failure(String message) {
        return new StepResult(false, message, null);
    }

    public static StepResult failure(String message, Object data) {
        return new StepResult(false, message, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
