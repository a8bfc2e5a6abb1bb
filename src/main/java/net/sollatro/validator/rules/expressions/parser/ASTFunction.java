/*
 * Tree node for a named function call, whose children are its arguments. setName must run before
 * setup. setup sets up each argument, then passes the name, the arguments and the factory to
 * Functions.create to get the function object. computeValue delegates to that object for each
 * record. The boolean-context flag only shows in toString here.
 */
package net.sollatro.validator.rules.expressions.parser;

import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;
import net.sollatro.validator.rules.expressions.functions.Function;
import net.sollatro.validator.rules.expressions.functions.Functions;

public class ASTFunction extends SimpleNode {
    private static final Node[] EMPTY_CHILDREN = new Node[0];

    private boolean isBooleanContext;
    private Function function;
    private String name;

    public ASTFunction(ASTExpression parser, int id) {
        super(parser, id);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBooleanContext() {
        this.isBooleanContext = true;
    }

    public boolean isBooleanContext() {
        return isBooleanContext;
    }

    public DataEntry computeValue(DataRecord entry) {
        // Before setup the function is null, so evaluation fails with this RuntimeException.
        if (function == null) {
            throw new RuntimeException("Function has not not been initialized: " + this);
        }

        return function.compute(entry);
    }

    @Override
    public String toString() {
        return "Function: " + name + (isBooleanContext ? " (boolean)" : "");
    }

    @Override
    public void setup(DataEntryFactory factory, ValidationOptions options) {
        Node[] children = getChildren();

        // A null child array becomes an empty one, so a call without arguments still reaches
        // Functions.create with an empty array.
        if (this.children == null) {
            children = EMPTY_CHILDREN;
        }

        for (Node child : children) {
            child.setup(factory, options);
        }

        function = Functions.create(name, children, factory);
    }

    @Override
    public <T> T accept(ASTVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
