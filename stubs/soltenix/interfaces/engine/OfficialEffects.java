/*
 * Stand-in for the host engine's OfficialEffects: records an official step's effect in the run's
 * journal before it runs and marks it succeeded when its result is a success.
 */
package soltenix.interfaces.engine;

import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.Map;
import java.util.function.Supplier;

public final class OfficialEffects {
    private OfficialEffects() {
    }

    public static StepResult step(ExecutionContext context, Step step, Map<String, Object> parameters,
                                  Supplier<StepResult> effect) {
        RunEffectJournal journal = context.getEffectJournal();
        RunEffectJournal.Effect recorded = journal.begin(step, parameters);
        StepResult result = effect.get();
        if (result != null && result.isSuccess()) {
            journal.succeeded(recorded);
        }
        return result;
    }
}
