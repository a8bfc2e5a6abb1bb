package net.sollatro.validator.cdisc.rules.models;

import java.util.List;

/**
 * A check item.
 * <br>
 * A check item itself represents the finest granularity check operation,
 * meaning that it itself is not a conditional check (AND/OR operation) with nested checks.
 * <br>
 * To check if a {@link Check} value is a check item or a conditional operation,
 * use {@link Check#isCheckItem()}.
 *
 */
public interface CheckItem {

    /**
     * Item properties are read directly from the YAML check fields and may be null when not given.
     */
    String getContext();

    String getDateComponent();

    String getName();

    String getOperator();

    Integer getPrefix();

    Integer getSuffix();

    List<Object> getValues();

    boolean isValueLiteral();

}
