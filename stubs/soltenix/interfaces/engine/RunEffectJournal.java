/*
 * Stand-in for the host engine's RunEffectJournal: the effects that official steps recorded in one
 * run, each with its parameters and whether it ended in success.
 */
package soltenix.interfaces.engine;

import soltenix.interfaces.model.Step;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RunEffectJournal {
    private final List<Effect> effects = new ArrayList<>();

    public synchronized List<Effect> effects() {
        return List.copyOf(effects);
    }

    /** Records a new effect of the step, unless an earlier one of the same step did not succeed. */
    synchronized Effect begin(Step step, Map<String, Object> parameters) {
        for (Effect effect : effects) {
            if (effect.step == step && !effect.succeeded) {
                throw new UnknownEffect("The earlier " + step.getOperation().getOperationType()
                        + " effect of this step did not complete; reconcile it before running the step again");
            }
        }
        Effect effect = new Effect(step, new LinkedHashMap<>(parameters));
        effects.add(effect);
        return effect;
    }

    synchronized void succeeded(Effect effect) {
        effect.succeeded = true;
    }

    public static final class Effect {
        public final Step step;
        public final Map<String, Object> parameters;
        private boolean succeeded;

        Effect(Step step, Map<String, Object> parameters) {
            this.step = step;
            this.parameters = parameters;
        }

        public synchronized boolean isSucceeded() {
            return succeeded;
        }
    }

    public static final class UnknownEffect extends RuntimeException {
        public UnknownEffect(String message) {
            super(message);
        }
    }
}
