/*
 * Base for nodes that join their child conditions with a single logical operator. Each subclass
 * fixes that operator through isAnded, and isOred is its negation, so each body is exactly one of
 * the two. setup forwards the factory and options to every child.
 */
package net.sollatro.validator.rules.expressions.parser;

import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.data.DataEntryFactory;

public abstract class ASTExpressionBody extends SimpleNode {
    public ASTExpressionBody(ASTExpression parser, int id) {
        super(parser, id);
    }

    public abstract boolean isAnded();

    public boolean isOred() {
        return !isAnded();
    }

    @Override
    public String toString() {
        return "ExpressionBody (" + (isAnded() ? "&&" : "||") + ")";
    }

    @Override
    public void setup(DataEntryFactory factory, ValidationOptions options) {
        for (Node child : children) {
            child.setup(factory, options);
        }
    }

    @Override
    public <T> T accept(ASTVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
