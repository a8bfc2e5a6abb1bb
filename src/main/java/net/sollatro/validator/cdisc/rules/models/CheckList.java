package net.sollatro.validator.cdisc.rules.models;

import java.util.List;

/**
 * Represents a conditional operation.
 * <br>
 * A conditional operation is either an AND check which will evaluate to
 * true if all nested checks evaluate to true; or an OR operation which
 * will evaluate to true if any of its nested checks evaluates to true.
 *
 */
public interface CheckList {

    /**
     * Lists are never null but are empty when the YAML gives no nested checks.
     */
    List<Check> getAll();

    List<Check> getAny();

}
