/*
 * Stand-in for the host engine's Step: one step of an automation, whose operation carries the
 * operation type and the parameters that are resolved against the run's variables.
 */
package soltenix.interfaces.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Step {
    private final Operation operation;

    public Step(String operationType, Map<String, Object> parameters) {
        this.operation = new Operation(operationType, parameters);
    }

    public Operation getOperation() {
        return operation;
    }

    public static final class Operation {
        private static final Pattern REFERENCE = Pattern.compile("\\{\\{([^.{}]+)(?:\\.([^{}]+))?}}");

        private final String operationType;
        private final Map<String, Object> parameters;

        Operation(String operationType, Map<String, Object> parameters) {
            this.operationType = operationType;
            this.parameters = parameters;
        }

        public String getOperationType() {
            return operationType;
        }

        /** A deep copy of the parameters in which a whole-string {{name}} or {{name.key}} is that value. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> resolveParametersDeep(Map<String, Object> variables) {
            return (Map<String, Object>) resolve(parameters, variables);
        }

        private static Object resolve(Object value, Map<String, Object> variables) {
            if (value instanceof Map<?, ?> map) {
                Map<String, Object> copy = new LinkedHashMap<>();
                map.forEach((key, item) -> copy.put(String.valueOf(key), resolve(item, variables)));
                return copy;
            }
            if (value instanceof List<?> list) {
                List<Object> copy = new ArrayList<>();
                list.forEach(item -> copy.add(resolve(item, variables)));
                return copy;
            }
            if (!(value instanceof String text)) {
                return value;
            }
            Matcher matcher = REFERENCE.matcher(text);
            if (!matcher.matches()) {
                return value;
            }
            String name = matcher.group(1);
            String key = matcher.group(2);
            Object variable = variables.get(name);
            if (key != null) {
                variable = variable instanceof Map<?, ?> map ? map.get(key) : null;
            }
            if (variable == null) {
                throw new IllegalArgumentException("Unknown variable: " + name + (key == null ? "" : "." + key));
            }
            return variable;
        }
    }
}
