package net.sollatro.validator.api;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import net.sollatro.validator.api.events.DiagnosticListener;
import net.sollatro.validator.api.events.RuleListener;
import net.sollatro.validator.api.events.ValidationEvent;
import net.sollatro.validator.api.model.CancellationToken;
import net.sollatro.validator.api.model.ValidationResult;

/**
 * A validation that collects listeners before it runs. Adding a listener never changes this
 * instance: it gives back a recreated copy that carries every listener added so far.
 */
public abstract class BaseValidation<T extends BaseValidation<T>> {

    /**
     * Protected so that copy can fill another instance's sets. Insertion order is the order
     * listeners are called in.
     */
    protected final Set<Consumer<ValidationEvent>> eventListeners = new LinkedHashSet<>();
    protected final Set<DiagnosticListener> diagnosticListeners = new LinkedHashSet<>();
    protected final Set<RuleListener> ruleListeners = new LinkedHashSet<>();

    /**
     * Creates a new validation with the same inputs and no listeners.
     */
    protected abstract T recreate();

    public abstract CompletionStage<ValidationResult> executeAsync(CancellationToken cancellationToken);

    /**
     * The receiver keeps its old listeners. If the returned copy is not used, the new listener is
     * dropped.
     */
    public T addEventListener(Consumer<ValidationEvent> listener) {
        T copy = copy();
        copy.eventListeners.add(listener);
        return copy;
    }

    public T addDiagnosticListener(DiagnosticListener listener) {
        T copy = copy();
        copy.diagnosticListeners.add(listener);
        return copy;
    }

    public T addRuleListener(RuleListener listener) {
        T copy = copy();
        copy.ruleListeners.add(listener);
        return copy;
    }

    /**
     * recreate gives the same inputs with empty sets, then every earlier listener is carried over.
     * The new listener is added last by the caller.
     */
    private T copy() {
        T copy = recreate();
        copy.eventListeners.addAll(eventListeners);
        copy.diagnosticListeners.addAll(diagnosticListeners);
        copy.ruleListeners.addAll(ruleListeners);
        return copy;
    }
}
