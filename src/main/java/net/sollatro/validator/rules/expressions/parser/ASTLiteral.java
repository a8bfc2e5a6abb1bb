/*
 * Value node for a literal operand, storing its text without the surrounding single quotes and
 * with escaped quotes unescaped.
 */
package net.sollatro.validator.rules.expressions.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASTLiteral extends ASTValueNode {
    private String value;

    private final Pattern valuePattern = Pattern.compile("'(.*)'");

    public ASTLiteral(ASTExpression parser, int id) {
        super(parser, id);
    }

    @Override
    public String toString() {
        return "Literal: " + getValue();
    }

    @Override
    public void setValue(String value) {
        // The text null leaves the value unset, so getValue returns null.
        if ("null".equals(value)) {
            return;
        }

        // The greedy group spans from the first quote to the last one. For example, 'it\'s' yields
        // it's, and unquoted 42 is kept as is.
        Matcher matcher = valuePattern.matcher(value);

        if (matcher.find()) {
            this.value = matcher.group(1);
        } else {
            this.value = value;
        }

        this.value = this.value.replace("\\'", "'");
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public <T> T accept(ASTVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
