package net.sollatro.validator.api.events;

/**
 * Progress of a validation: a named step at position current of maximum, with an optional
 * sub-event for the step's own progress.
 */
public interface ValidationEvent {

    enum State {
        Start,
        InProgress,
        Stop
    }

    enum Type {
        Processing
    }

    /**
     * One-based. Start and Stop events carry the domain's index; progress sub-events carry the
     * rule's number.
     */
    long getCurrent();

    long getMaximum();

    String getName();

    State getState();

    /**
     * Null when the event has no sub-event.
     */
    ValidationEvent getSubevent();

    long getTimestamp();

    Type getType();
}
