/*
 * Numeric ids for the node kinds, where jjtNodeName holds the matching name at the same index. For
 * example, JJTCOMPARISON, 5, maps to "Comparison".
 */
package net.sollatro.validator.rules.expressions.parser;

public interface ASTExpressionTreeConstants {
  int JJTROOT =0;
  int JJTVOID =1;
  int JJTSUBEXPRESSION =2;
  int JJTANDEXPRESSIONBODY =3;
  int JJTOREXPRESSIONBODY =4;
  int JJTCOMPARISON =5;
  int JJTFUNCTION =6;
  int JJTCOMPLEXIDENTIFIER =7;
  int JJTIDENTIFIER =8;
  int JJTLITERAL =9;

  String[] jjtNodeName = {
    "Root",
    "void",
    "SubExpression",
    "AndExpressionBody",
    "OrExpressionBody",
    "Comparison",
    "Function",
    "ComplexIdentifier",
    "Identifier",
    "Literal",
  };
}
