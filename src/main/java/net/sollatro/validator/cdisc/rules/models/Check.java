/*
 * Maps one node of a rule's Check tree from YAML. A node is either a leaf described by name,
 * operator, value and related fields, or a compound node whose nested checks sit in the all or any
 * lists. The two kinds are told apart only by whether either list has entries. The lists and
 * values have no setters and are filled in place during deserialization.
 */
package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A validation rule check descriptor.
 * <br>
 * A check can be either a check item or a compound check with checks.
 *
 */
public final class Check implements CheckList, CheckItem {

    /**
     * Nested checks that must all hold. This list and any decide, by being non-empty, whether this
     * node is compound.
     */
    private final List<Check> all = new ArrayList<>();
    private final List<Check> any = new ArrayList<>();

    private String context;
    private String dateComponent;
    private String name;
    private String operator;
    private Integer prefix;
    private Integer suffix;

    /**
     * A single YAML scalar such as value: 5 is accepted and becomes the one-element list [5]. A
     * YAML sequence stays a list.
     */
    @JsonProperty("value")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private final List<Object> values = new ArrayList<>();

    /**
     * Mapped from the value_is_literal key, and false when the key is absent.
     */
    @JsonProperty("value_is_literal")
    private boolean valueLiteral;

    /**
     * Both flags are derived, and JsonIgnore keeps them out of (de)serialization as properties.
     */
    @JsonIgnore
    public boolean isCheckList() {
        // A node with entries in both all and any still counts as a list. A node with neither
        // counts as a leaf even if its name is null.
        return !all.isEmpty() || !any.isEmpty();
    }

    @JsonIgnore
    public boolean isCheckItem() {
        // Always the exact complement of isCheckList.
        return !isCheckList();
    }

    @Override
    public List<Check> getAll() {
        return all;
    }

    @Override
    public List<Check> getAny() {
        return any;
    }

    @Override
    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    @Override
    public String getDateComponent() {
        return dateComponent;
    }

    public void setDateComponent(String dateComponent) {
        this.dateComponent = dateComponent;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    @Override
    public Integer getPrefix() {
        return prefix;
    }

    public void setPrefix(Integer prefix) {
        this.prefix = prefix;
    }

    @Override
    public Integer getSuffix() {
        return suffix;
    }

    public void setSuffix(Integer suffix) {
        this.suffix = suffix;
    }

    @Override
    public List<Object> getValues() {
        return values;
    }

    @Override
    public boolean isValueLiteral() {
        return valueLiteral;
    }

    public void setValueLiteral(boolean valueLiteral) {
        this.valueLiteral = valueLiteral;
    }

}
