/*
 * Stand-in for the host engine's ExecutionContext: one run's variables, its execution control, its
 * file confinement and its effect journal.
 */
package soltenix.interfaces.engine;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ExecutionContext {
    private final Map<String, Object> variables = new LinkedHashMap<>();
    private final RuntimeExecutionControl control;
    final RunFiles files;
    private final RunEffectJournal journal = new RunEffectJournal();

    /** files is null for a run without file confinement. */
    public ExecutionContext(RuntimeExecutionControl control, RunFiles files) {
        this.control = control;
        this.files = files;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public RuntimeExecutionControl getRuntimeExecutionControl() {
        return control;
    }

    public RunEffectJournal getEffectJournal() {
        return journal;
    }
}
