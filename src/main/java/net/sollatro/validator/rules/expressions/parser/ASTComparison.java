/*
 * Represents one binary comparison in the expression tree, holding its operator, two operands, a
 * compiled regex for the ~= operator and a numeric tolerance. setOperator must be called before
 * setup, because setup reads the operator to decide whether to compile the right operand as a
 * pattern. setup then takes the operands from the first two children, sets up every child and
 * reads the tolerance from the options. After that, the entry-getter methods turn each operand
 * into a function from a record to a data entry for evaluation.
 */
package net.sollatro.validator.rules.expressions.parser;

import java.util.function.Function;
import java.util.regex.Pattern;

import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;

public class ASTComparison extends SimpleNode {
    private String operator;
    private Pattern pattern;
    private double epsilon;

    private Node rhs;
    private Node lhs;

    public ASTComparison(ASTExpression parser, int id) {
        super(parser, id);
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    public double getEpsilon() {
        return epsilon;
    }

    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public String toString() {
        return "Comparison via " + operator;
    }

    public Function<DataRecord, DataEntry> getLeftHandEntryGetter(DataEntryFactory factory) {
        return ASTComparison.getEntryGetter(factory, lhs);
    }

    public Function<DataRecord, DataEntry> getRightHandEntryGetter(DataEntryFactory factory) {
        return ASTComparison.getEntryGetter(factory, rhs);
    }

    /**
     * Functions are computed for each record, and identifiers are looked up by name in each
     * record. Any other node, including a null operand before setup, throws
     * IllegalArgumentException.
     */
    private static Function<DataRecord, DataEntry> getEntryGetter(DataEntryFactory factory, Node node) {
        if (node instanceof ASTFunction) {
            ASTFunction fn = (ASTFunction)node;

            return fn::computeValue;
        }
        if (node instanceof ASTIdentifier) {
            String identifier = ((ASTIdentifier)node).getValue();

            return r -> r.getValue(identifier);
        }
        if (node instanceof ASTLiteral) {
            String literal = ((ASTLiteral)node).getValue();
            // The literal is converted once, when the getter is built, and the same entry is
            // returned for every record.
            DataEntry entry = factory.create(literal);

            return r -> entry;
        }

        throw new IllegalArgumentException("Unexpected node type to compare against: " + node);
    }

    @Override
    public <T> T accept(ASTVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void setup(DataEntryFactory factory, ValidationOptions options) {
        // Needs at least two children. Any further children are set up by the loop below but never
        // used as operands.
        lhs = children[0];
        rhs = children[1];

        if ("~=".equals(getOperator())) {
            if (!ASTValueNode.class.isAssignableFrom(rhs.getClass())) {
                throw new IllegalArgumentException("Unable to process regex for right hand side operand: " + rhs);
            }

            // Read before the children are set up, which works because value nodes do nothing in
            // setup. An invalid regex makes Pattern.compile throw PatternSyntaxException.
            String rhsValue = ((ASTValueNode)rhs).getValue();

            pattern = Pattern.compile(rhsValue);
        }

        for (Node child : children) {
            child.setup(factory, options);
        }

        // Reset on each setup call and replaced only by a parseable Engine.FuzzyTolerance value.
        // For example, "0.01" gives 0.01, while "abc" keeps 0.001.
        epsilon = 1E-3;

        if (options.hasProperty("Engine.FuzzyTolerance")) {
            try {
                epsilon = Double.parseDouble(options.getProperty("Engine.FuzzyTolerance"));
            } catch (NumberFormatException ignore) {
                // Ignore, default value was already set;
            }
        }
    }

    public Node getRhs() {
        return rhs;
    }

    public Node getLhs() {
        return lhs;
    }
}
