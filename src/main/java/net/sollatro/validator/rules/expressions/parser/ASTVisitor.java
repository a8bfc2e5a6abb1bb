/*
 * Visitor over the expression tree with one overload per node kind. The AND and OR bodies share
 * one overload.
 */
package net.sollatro.validator.rules.expressions.parser;

public interface ASTVisitor<T> {
    T visit(ASTComparison node);
    T visit(ASTSubExpression node);
    T visit(ASTExpressionBody node);
    T visit(ASTFunction node);
    T visit(ASTIdentifier node);
    T visit(ASTComplexIdentifier node);
    T visit(ASTLiteral node);
    T visit(ASTRoot node);
}
