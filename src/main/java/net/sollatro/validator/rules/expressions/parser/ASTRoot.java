/*
 * Top node of a parsed expression tree: setup passes the factory and options to each child to set
 * up its own subtree, and accept hands the root to the visitor.
 */
package net.sollatro.validator.rules.expressions.parser;

import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.data.DataEntryFactory;

public class ASTRoot extends SimpleNode {
    public ASTRoot(ASTExpression parser, int id) {
        super(parser, id);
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
