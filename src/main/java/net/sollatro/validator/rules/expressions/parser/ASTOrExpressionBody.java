/*
 * Expression body whose children are joined with logical OR; isAnded always answers false.
 */
package net.sollatro.validator.rules.expressions.parser;

public class ASTOrExpressionBody extends ASTExpressionBody {
    public ASTOrExpressionBody(ASTExpression parser, int id) {
        super(parser, id);
    }

    @Override
    public boolean isAnded() {
        return false;
    }
}
