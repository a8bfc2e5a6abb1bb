package net.sollatro.validator.api.events.util;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Hands a value to each listener in turn. A listener that throws is logged through the error
 * logger of its own class, and the remaining listeners still get the value.
 */
public final class Dispatcher {

    private final Function<Class<?>, BiConsumer<String, Throwable>> errorLoggers;

    public Dispatcher(Function<Class<?>, BiConsumer<String, Throwable>> errorLoggers) {
        this.errorLoggers = errorLoggers;
    }

    public <T> void dispatchTo(Collection<? extends Consumer<? super T>> listeners, T value) {
        dispatchTo(listeners, l -> l, value);
    }

    /**
     * The adapter turns each listener into the consumer to call, for example {@code d -> d::complete}.
     */
    public <L, T> void dispatchTo(Collection<? extends L> listeners, Function<? super L, ? extends Consumer<? super T>> adapter,
            T value) {
        // Listeners are called in the collection's iteration order, on the caller's thread.
        for (L listener : listeners) {
            try {
                // Only RuntimeException is caught, so an Error still propagates and the remaining
                // listeners do not get the value.
                adapter.apply(listener).accept(value);
            } catch (RuntimeException ex) {
                // The logger is chosen by the listener's class, not the adapter's, so a lambda
                // listener logs under its generated class.
                errorLoggers.apply(listener.getClass()).accept("Listener failed to handle a dispatched value.", ex);
            }
        }
    }
}
