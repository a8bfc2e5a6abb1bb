/*
 * Represents an immutable event for a validation run, built through a mutable builder whose values
 * are copied into the event at build time. The event takes its timestamp in epoch milliseconds
 * when it is constructed. It may carry a nested sub-event.
 */
package net.sollatro.validator.cdisc.report;

import net.sollatro.validator.api.events.ValidationEvent;

public final class ValidationEventImpl implements ValidationEvent {

    private final long current;
    private final long maximum;
    private final String name;
    private final State state;
    /**
     * Set when build constructs the event, not when the builder is created.
     */
    private final long timestamp = System.currentTimeMillis();
    private final Type type;
    private final ValidationEvent subEvent;

    /**
     * Private, so events come only from Builder.build, which passes itself in.
     */
    private ValidationEventImpl(Builder builder) {
        current = builder.current;
        maximum = builder.maximum;
        name = builder.name;
        state = builder.state;
        type = builder.type;
        subEvent = builder.subEvent;
    }

    public long getCurrent() {
        return current;
    }

    public long getMaximum() {
        return maximum;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public ValidationEvent getSubevent() {
        return subEvent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Type getType() {
        return type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public final static class Builder {

        private long current;
        private long maximum;
        private String name;
        private State state;
        private Type type;
        private ValidationEvent subEvent;

        /**
         * Builders are obtained through ValidationEventImpl.builder(). Any field left unset stays
         * 0 or null in the built event.
         */
        private Builder() {
        }

        /**
         * The setters return nothing, so calls cannot be chained.
         */
        public void setCurrent(long current) {
            this.current = current;
        }

        public void setMaximum(long maximum) {
            this.maximum = maximum;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setState(State state) {
            this.state = state;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public void setSubEvent(ValidationEvent subEvent) {
            this.subEvent = subEvent;
        }

        public ValidationEvent build() {
            // Each call creates a new event from the builder's current values. One builder can
            // therefore produce several events, and later setter calls do not change events
            // already built.
            return new ValidationEventImpl(this);
        }

    }

}
