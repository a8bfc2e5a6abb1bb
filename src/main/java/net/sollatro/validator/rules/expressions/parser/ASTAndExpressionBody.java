/*
 * Expression body whose children are joined with logical AND; isAnded always answers true.
 */
package net.sollatro.validator.rules.expressions.parser;

public class ASTAndExpressionBody extends ASTExpressionBody {
    public ASTAndExpressionBody(ASTExpression parser, int id) {
        super(parser, id);
    }

    @Override
    public boolean isAnded() {
        return true;
    }
}
