/*
 * Stand-in for the host engine's BaseStepExecutor: the base class the engine loads step executors
 * through, with only the parameter helpers the spreadsheet executors call.
 */
package soltenix.interfaces.executor;

import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseStepExecutor {

    protected abstract String getOperationTypeIdentifier();

    public abstract StepResult execute(Step step, Object context);

    public abstract String getDescription();

    protected Object getParam(Map<String, Object> params, String name) {
        Object value = params.get(name);
        return value == JSONObject.NULL ? null : value;
    }

    protected Object getRequiredParam(Map<String, Object> params, String name) {
        Object value = getParam(params, name);
        if (value == null) {
            throw new IllegalArgumentException("Missing required parameter: " + name);
        }
        return value;
    }

    protected String getRequiredStringParam(Map<String, Object> params, String name) {
        return String.valueOf(getRequiredParam(params, name));
    }

    protected String getOptionalStringParam(Map<String, Object> params, String name, String defaultValue) {
        Object value = getParam(params, name);
        return value == null ? defaultValue : String.valueOf(value);
    }

    protected String getOptionalStringParamOrNull(Map<String, Object> params, String name) {
        return getOptionalStringParam(params, name, null);
    }

    protected boolean getOptionalBooleanParam(Map<String, Object> params, String name, boolean defaultValue) {
        Object value = getParam(params, name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean flag) {
            return flag;
        }
        String text = String.valueOf(value).trim();
        if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
            throw new IllegalArgumentException(name + " must be true or false: " + value);
        }
        return Boolean.parseBoolean(text);
    }

    protected int getOptionalIntegerParam(Map<String, Object> params, String name, int defaultValue) {
        Object value = getParam(params, name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " must be an integer: " + value);
        }
    }

    protected String getEnumParam(Map<String, Object> params, String name) {
        Object value = getParam(params, name);
        return value == null ? null : String.valueOf(value).trim().toLowerCase(Locale.ROOT);
    }
}
