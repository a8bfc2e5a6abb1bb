/*
 * Tree node for a grouped expression that may be negated. markNegated only ever sets the flag to
 * true and nothing here clears it. The flag shows as "!" in toString. setup forwards to each
 * child.
 */
package net.sollatro.validator.rules.expressions.parser;

import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.data.DataEntryFactory;

public class ASTSubExpression extends SimpleNode {
    private boolean isNegated;

    public ASTSubExpression(ASTExpression parser, int id) {
        super(parser, id);
    }

    public void markNegated() {
        this.isNegated = true;
    }

    public boolean isNegated() {
        return isNegated;
    }

    @Override
    public String toString() {
        return "SubExpression (" + (isNegated ? "!" : "") + ")";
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
