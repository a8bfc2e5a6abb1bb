package net.sollatro.validator.rules.expressions.parser;

import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.data.DataEntryFactory;

/**
 * Extension of node allowing for {@link ASTValueNode#setValue(String)}
 */
public abstract class ASTValueNode extends SimpleNode {
    public ASTValueNode(ASTExpression parser, int id) {
        super(parser, id);
    }

    /**
     * Parser text is passed in raw; each subclass decides how it is normalised.
     */
    abstract public void setValue(String value);

    abstract public String getValue();

    @Override
    public void setup(DataEntryFactory factory, ValidationOptions options) {
        // Do nothing, not expected to have children
    }
}
