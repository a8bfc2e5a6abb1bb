/*
 * Holds the result of a rule operation: an id paired with a read-only list of values, built only
 * through its two static factories.
 */
package net.sollatro.validator.cdisc.rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An operation value descriptor.
 *
 */
public final class OperationCheck {

    private final String id;
    private final List<Object> values;

    private OperationCheck(String id, List<Object> values) {
        this.id = id;
        this.values = values;
    }

    /**
     * A null value, such as the max of an empty column, still gives a one-element list.
     */
    public static OperationCheck forValue(String id, Object value) {
        return new OperationCheck(id, Collections.singletonList(value));
    }

    public static OperationCheck forValues(String id, Collection<Object> values) {
        // The collection is copied before wrapping, so later changes by the caller do not reach
        // this object.
        return new OperationCheck(id, Collections.unmodifiableList(new ArrayList<>(values)));
    }

    public String getId() {
        return id;
    }

    public List<Object> getValues() {
        return values;
    }

}
