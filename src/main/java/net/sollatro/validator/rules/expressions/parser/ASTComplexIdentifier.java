/*
 * Value node for an identifier that carries a nested identifier with an optional padding spec.
 * setNestedIdentifier strips surrounding brackets and cuts off the padding after the last colon.
 * Visitors skip it, because accept returns null.
 */
package net.sollatro.validator.rules.expressions.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASTComplexIdentifier extends ASTValueNode {
    /**
     * The greedy .* anchors on the last colon. The class [L|R] matches L, | or R, followed by
     * exactly one more character.
     */
    private static final Pattern PADDING_REG = Pattern.compile(".*:([0-9][L|R].)");

    private String nestedIdentifier;
    private String padding;
    private String value;

    public ASTComplexIdentifier(ASTExpression parser, int id) {
        super(parser, id);
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    public void setNestedIdentifier(String nestedIdentifier) {
        this.nestedIdentifier = nestedIdentifier;

        // Drops the first and last characters whenever the text starts with "[", without checking
        // the closing one.
        if (this.nestedIdentifier.startsWith("[")) {
            this.nestedIdentifier = this.nestedIdentifier.substring(1, this.nestedIdentifier.length() - 1);
        }

        if (this.nestedIdentifier.contains(":")) {
            Matcher m = PADDING_REG.matcher(this.nestedIdentifier);

            if (m.find()) {
                this.padding = m.group(1);
                // For example, "[name:3L0]" becomes "name:3L0", then the padding is "3L0" and the
                // identifier is "name". replace removes every occurrence of ":3L0".
                this.nestedIdentifier = this.nestedIdentifier.replace(":" + this.padding, "");
            }
        }
    }

    @Override
    public String getValue() {
        return value;
    }

    public String getNestedIdentifier() {
        return nestedIdentifier;
    }

    public String getPadding() {
        return padding;
    }

    // Complex identifiers are not visited
    @Override
    public <T> T accept(ASTVisitor<T> visitor) {
        return null;
    }

    @Override
    public String toString() {
        return "Complex: " + this.value + " local=" + this.nestedIdentifier + " padding=" + this.padding;
    }
}
