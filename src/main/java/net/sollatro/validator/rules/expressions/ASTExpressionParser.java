/*
 * Turns a condition string into an expression tree and offers three walks over it: a per-record
 * filter, the set of referenced variable names, and a readable rendering. createFrom first
 * rewrites the @-keyword aliases into symbolic operators, then parses the text with ASTExpression,
 * and then hands the factory and options to the root before wrapping it. getPredicate,
 * getVariables and toString each build a new visitor and run it from that root. The filter is
 * assembled once from the tree, with operators, getters, patterns and epsilons resolved while
 * building, and then applied to each DataRecord.
 */
package net.sollatro.validator.rules.expressions;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;
import net.sollatro.validator.rules.expressions.parser.ASTComparison;
import net.sollatro.validator.rules.expressions.parser.ASTComplexIdentifier;
import net.sollatro.validator.rules.expressions.parser.ASTExpression;
import net.sollatro.validator.rules.expressions.parser.ASTExpressionBody;
import net.sollatro.validator.rules.expressions.parser.ASTFunction;
import net.sollatro.validator.rules.expressions.parser.ASTIdentifier;
import net.sollatro.validator.rules.expressions.parser.ASTLiteral;
import net.sollatro.validator.rules.expressions.parser.ASTRoot;
import net.sollatro.validator.rules.expressions.parser.ASTSubExpression;
import net.sollatro.validator.rules.expressions.parser.ASTVisitor;
import net.sollatro.validator.rules.expressions.parser.Node;
import net.sollatro.validator.rules.expressions.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTExpressionParser {
    private final static Logger LOG = LoggerFactory.getLogger(ASTExpressionParser.class);

    private final DataEntryFactory factory;
    private final ValidationOptions options;
    /**
     * Tree parsed and set up by createFrom; each public method walks it with its own new visitor.
     */
    private final ASTRoot root;

    private ASTExpressionParser(ASTRoot root, ValidationOptions options, DataEntryFactory factory) {
        this.root = root;
        this.options = options;
        this.factory = factory;
    }

    @Override
    public String toString() {
        // Rendering goes through StringVisitor, so the output shows AND/OR words, quoted literals
        // and symbolic operators rather than the @ aliases of the input.
        return new StringVisitor().visit(root);
    }

    public static ASTExpressionParser createFrom(String raw, ValidationOptions options, DataEntryFactory factory)
        throws ParseException
    {
        // Logs the text as given, before any alias rewriting.
        LOG.trace(raw);

        // Order matters. @ge and @le are first widened to @gteq and @lteq, and those long forms
        // are replaced before @lt and @gt, or @gteq would become >eq. A pair of single quotes
        // becomes null unless a backslash directly precedes it. Example: a @ge '5' @and b @neqic
        // '' becomes a >= '5' && b .= null.
        raw = raw
            .replaceAll("(?<!\\\\)''", "null")
            .replace("@ge", "@gteq")
            .replace("@le", "@lteq")
            .replace("@and", "&&")
            .replace("@gteq", ">=")
            .replace("@lteq", "<=")
            .replace("@lt", "<")
            .replace("@gt", ">")
            .replace("@or", "||")
            .replace("@eqic", "^=")
            .replace("@neqic", ".=")
            .replace("@re", "~=")
            .replace("@feq", "%=")
            .replace("@seq", "===");

        // The rewritten text is parsed here, and text the grammar rejects surfaces as
        // ParseException from Root().
        ASTExpression expression = new ASTExpression(new StringReader(raw));
        ASTRoot root = expression.Root();

        // The tree receives the factory and options here, before any visitor walks it.
        root.setup(factory, options);
        return new ASTExpressionParser(root, options, factory);
    }

    /**
     * Builds a predicate for queries.
     * @return A {@code java.util.function.Predicate<DataRecord>}
     * filter function.
     */
    public Predicate<DataRecord> getPredicate() {
        // The returned predicate is built once and can then be applied to any number of records.
        PredicateVisitor visitor = new PredicateVisitor(factory);
        return visitor.visit(root);
    }

    /**
     * Gathers all variables in a condition expression.
     * @return The set of variables.
     */
    public Set<String> getVariables() {
        // Names are gathered into a set, so a variable used twice appears once.
        VariableVisitor visitor = new VariableVisitor();
        return visitor.visit(root);
    }

    /**
     * Unions the names found under each node. Literals add nothing, and a complex identifier adds
     * both its value and its nested identifier.
     */
    private static class VariableVisitor implements ASTVisitor<Set<String>> {
        @Override
        public Set<String> visit(ASTComparison comparison) {
            Set<String> values = new HashSet<>();
            for (Node child : comparison.getChildren()) {
                values.addAll(child.accept(this));
            }

            return values;
        }

        @Override
        public Set<String> visit(ASTSubExpression subExpression) {
            // Only the first child is walked, because a sub-expression holds its single inner node
            // there.
            return subExpression.getChildren()[0].accept(this);
        }

        @Override
        public Set<String> visit(ASTExpressionBody expressionBody) {
            Set<String> values = new HashSet<>();
            for (Node child : expressionBody.getChildren()) {
                values.addAll(child.accept(this));
            }

            return values;
        }

        @Override
        public Set<String> visit(ASTFunction function) {
            Set<String> values = new HashSet<>();
            // A function called without arguments has null children, so it contributes no names.
            if (function.getChildren() == null) {
                return values;
            }

            for (Node child : function.getChildren()) {
                values.addAll(child.accept(this));
            }

            return values;
        }

        @Override
        public Set<String> visit(ASTIdentifier identifier) {
            // The immutable singleton is copied by the parent's addAll into a HashSet, so the set
            // that is finally returned can still be modified.
            return Collections.singleton(identifier.getValue());
        }

        @Override
        public Set<String> visit(ASTLiteral literal) {
            return Collections.emptySet();
        }

        @Override
        public Set<String> visit(ASTRoot root) {
            Set<String> values = new HashSet<>();
            for (Node child : root.getChildren()) {
                values.addAll(child.accept(this));
            }

            return values;
        }

        @Override
        public Set<String> visit(ASTComplexIdentifier identifier) {
            Set<String> values = new HashSet<>();
            // Both parts of a complex identifier count as variables.
            values.add(identifier.getValue());
            values.add(identifier.getNestedIdentifier());

            return values;
        }
    }

    /**
     * This visitor walks the {@link ASTRoot} and produces a
     * {@link String} representation of the structure.
     */
    public static class StringVisitor implements ASTVisitor<String> {
        @Override
        public String visit(ASTComparison comparison) {
            // Child 0 is the left operand and child 1 the right, joined by the operator with
            // single spaces, e.g. amount >= '5'.
            return comparison.getChildren()[0].accept(this) + " " +
                comparison.getOperator() + " " +
                comparison.getChildren()[1].accept(this);
        }

        @Override
        public String visit(ASTSubExpression subExpression) {
            Node expressionBody = subExpression.getChildren()[0];
            String expressionBodyStr = expressionBody.accept(this);

            // Negation is checked first, so even a negated single comparison gets parentheses: !(a
            // == 'x').
            if (subExpression.isNegated()) {
                return "!(" + expressionBodyStr + ")";
            }

            // Without negation only a nested body is parenthesised, which keeps grouping visible;
            // a lone comparison prints bare.
            if (ASTExpressionBody.class.isAssignableFrom(expressionBody.getClass())) {
                return "(" + expressionBodyStr + ")";
            }

            return expressionBodyStr;
        }

        @Override
        public String visit(ASTExpressionBody expressionBody) {
            // Example: an anded body of a == 'x' and b < '3' prints a == 'x' AND b < '3'.
            return Arrays.stream(expressionBody.getChildren())
                    .map(c -> c.accept(this))
                    .collect(Collectors.joining(expressionBody.isAnded() ? " AND " : " OR "));
        }

        @Override
        public String visit(ASTFunction function) {
            // A function called without arguments has null children and prints as :F().
            Node[] children = function.getChildren() == null ? new Node[0] : function.getChildren();
            // Arguments are joined with commas and no spaces, e.g. a function named f with
            // arguments a and '1' prints :f(a,'1').
            String args = Arrays.stream(children)
                    .map(c -> c.accept(this))
                    .collect(Collectors.joining(",", "(", ")"));

            return ":" + function.getName() + args;
        }

        @Override
        public String visit(ASTIdentifier identifier) {
            return identifier.getValue();
        }

        @Override
        public String visit(ASTLiteral literal) {
            // A literal with no value prints as the bare word null, with no quotes.
            if (literal.getValue() == null) {
                return "null";
            }

            return "'" + literal.getValue() + "'";
        }

        @Override
        public String visit(ASTComplexIdentifier identifier) {
            return identifier.getValue();
        }

        @Override
        public String visit(ASTRoot root) {
            // Only the root's first child is rendered. When it is a body it is wrapped in
            // parentheses, e.g. (a == 'x' OR b == 'y').
            String rootValue = root.getChildren()[0].accept(this);
            if (ASTExpressionBody.class.isAssignableFrom(root.getChildren()[0].getClass())) {
                return "(" + rootValue + ")";
            }

            return rootValue;
        }
    }


    /**
     * Builds a composite predicate bottom-up. Comparisons become leaf lambdas, bodies and the root
     * combine at most two children with and/or, sub-expressions may negate, and boolean-context
     * functions are tested against zero. Nodes that cannot stand as a condition throw while the
     * predicate is being built, not while records are tested.
     */
    private static class PredicateVisitor implements ASTVisitor<Predicate<DataRecord>> {
        private final DataEntryFactory factory;

        public PredicateVisitor(DataEntryFactory factory) {
            this.factory = factory;
        }

        @Override
        public Predicate<DataRecord> visit(ASTComparison comparison) {
            // Dispatch on the operator text left by the alias rewrite in createFrom. Any other
            // operator fails at build time with RuntimeException.
            switch (comparison.getOperator()) {
                case "==":
                    return getEqualComparison(comparison);
                case "!=":
                    return getNotEqualComparison(comparison);
                case "^=":
                    return getCaseInsensitiveEqualComparison(comparison);
                case ".=":
                    return getCaseInsensitiveNotEqualComparison(comparison);
                case "~=":
                    return getRegexComparison(comparison);
                case "%=":
                    return getApproximateEqualityComparison(comparison);
                case "<":
                    return getLessComparison(comparison);
                case ">":
                    return getGreaterComparison(comparison);
                case "<=":
                    return getLessEqualComparison(comparison);
                case ">=":
                    return getGreaterEqualComparison(comparison);
                case "===":
                    return getStringEqualComparison(comparison);
                default:
                    String message = "Encountered an unknown comparison operator: " + comparison.getOperator() + ".";
                    throw new RuntimeException(message);
            }
        }

        private Predicate<DataRecord> getRegexComparison(ASTComparison comparison) {
            // The left getter and the pattern are fetched once and captured by the lambda; each
            // record only applies them.
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Pattern pattern = comparison.getPattern();

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                String value = lhs.toString();

                // matches() needs the whole text of the left entry to match, not a substring. The
                // right operand is never read, because the pattern comes from the comparison
                // itself.
                Matcher matcher = pattern.matcher(value);
                return matcher.matches();
            };
        }

        private Predicate<DataRecord> getApproximateEqualityComparison(ASTComparison comparison) {
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Function<DataRecord, DataEntry> rhsGetter = comparison.getRightHandEntryGetter(this.factory);
            // Epsilon is read once at build time and shared by every record tested.
            double epsilon = comparison.getEpsilon();

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                DataEntry rhs = rhsGetter.apply(dataRecord);

                // The tolerance applies only when both sides are numeric, and their values are
                // then cast to BigDecimal. Otherwise the check falls back to the same
                // compareToAny(..., true) test that == uses.
                if (lhs.isNumeric() && rhs.isNumeric()) {
                    BigDecimal lhsValue = (BigDecimal) lhs.getValue();
                    BigDecimal rhsValue = (BigDecimal) rhs.getValue();

                    return ComparisonUtils.nearlyEqual(lhsValue, rhsValue, epsilon);
                } else {
                    int comparedResult = lhs.compareToAny(rhs, true);
                    return comparedResult == 0;
                }
            };
        }

        private Predicate<DataRecord> getNotEqualComparison(ASTComparison comparison) {
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Function<DataRecord, DataEntry> rhsGetter = comparison.getRightHandEntryGetter(this.factory);

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                DataEntry rhs = rhsGetter.apply(dataRecord);

                // Same call as the == builder with the result inverted; passing true is what
                // separates it from the .= builder.
                int comparedResult = lhs.compareToAny(rhs, true);
                return comparedResult != 0;
            };
        }

        private Predicate<DataRecord> getCaseInsensitiveNotEqualComparison(ASTComparison comparison) {
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Function<DataRecord, DataEntry> rhsGetter = comparison.getRightHandEntryGetter(this.factory);

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                DataEntry rhs = rhsGetter.apply(dataRecord);

                // Passing false to compareToAny is the only difference from the != builder.
                int comparedResult = lhs.compareToAny(rhs, false);
                return comparedResult != 0;
            };
        }

        private Predicate<DataRecord> getCaseInsensitiveEqualComparison(ASTComparison comparison) {
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Function<DataRecord, DataEntry> rhsGetter = comparison.getRightHandEntryGetter(this.factory);

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                DataEntry rhs = rhsGetter.apply(dataRecord);

                // Passing false here, where the == builder passes true, is the only difference
                // between the two.
                int comparedResult = lhs.compareToAny(rhs, false);
                return comparedResult == 0;
            };
        }

        private Predicate<DataRecord> getEqualComparison(ASTComparison comparison) {
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Function<DataRecord, DataEntry> rhsGetter = comparison.getRightHandEntryGetter(this.factory);

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                DataEntry rhs = rhsGetter.apply(dataRecord);

                int comparedResult = lhs.compareToAny(rhs, true);
                return comparedResult == 0;
            };
        }

        private Predicate<DataRecord> getGreaterEqualComparison(ASTComparison comparison) {
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Function<DataRecord, DataEntry> rhsGetter = comparison.getRightHandEntryGetter(this.factory);

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                DataEntry rhs = rhsGetter.apply(dataRecord);

                // The sign of compareToAny decides: a result of 0 or 1 passes, and -1 fails.
                int comparedResult = lhs.compareToAny(rhs, true);
                return comparedResult >= 0;
            };
        }

        private Predicate<DataRecord> getLessEqualComparison(ASTComparison comparison) {
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Function<DataRecord, DataEntry> rhsGetter = comparison.getRightHandEntryGetter(this.factory);

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                DataEntry rhs = rhsGetter.apply(dataRecord);

                // Passes when the left side compares equal to or below the right, i.e. a result of
                // 0 or less.
                int comparedResult = lhs.compareToAny(rhs, true);
                return comparedResult <= 0;
            };
        }

        private Predicate<DataRecord> getLessComparison(ASTComparison comparison) {
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Function<DataRecord, DataEntry> rhsGetter = comparison.getRightHandEntryGetter(this.factory);

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                DataEntry rhs = rhsGetter.apply(dataRecord);

                // Strictly negative only, so equal entries fail here but pass with <=.
                int comparedResult = lhs.compareToAny(rhs, true);
                return comparedResult < 0;
            };
        }

        private Predicate<DataRecord> getGreaterComparison(ASTComparison comparison) {
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Function<DataRecord, DataEntry> rhsGetter = comparison.getRightHandEntryGetter(this.factory);

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                DataEntry rhs = rhsGetter.apply(dataRecord);

                int comparedResult = lhs.compareToAny(rhs, true);
                // Strictly positive only, so equal entries fail here but pass with >=.
                return comparedResult > 0;
            };
        }

        private Predicate<DataRecord> getStringEqualComparison(ASTComparison comparison) {
            Function<DataRecord, DataEntry> lhsGetter = comparison.getLeftHandEntryGetter(this.factory);
            Function<DataRecord, DataEntry> rhsGetter = comparison.getRightHandEntryGetter(this.factory);

            return dataRecord -> {
                DataEntry lhs = lhsGetter.apply(dataRecord);
                DataEntry rhs = rhsGetter.apply(dataRecord);

                // Both sides are turned into text entries first, so the comparison is made on
                // their text forms rather than on typed values.
                DataEntry lhsText = lhs.createTextDataEntry();
                DataEntry rhsText = rhs.createTextDataEntry();

                int comparedResult = lhsText.compareToAny(rhsText, true);
                return comparedResult == 0;
            };
        }

        @Override
        public Predicate<DataRecord> visit(ASTSubExpression subExpression) {
            Node[] children = subExpression.getChildren();
            // A sub-expression must wrap exactly one node; anything else is rejected while
            // building.
            if (children.length != 1) {
                throw new IllegalArgumentException("Sub-expressions should contain exactly one child.");
            }

            Node onlyChild = children[0];
            Predicate<DataRecord> condition = onlyChild.accept(this);

            if (subExpression.isNegated()) {
                // Negation wraps the inner predicate, so !(a == 'x') is true exactly for records
                // where the comparison is false.
                return condition.negate();
            }

            return condition;
        }

        @Override
        public Predicate<DataRecord> visit(ASTExpressionBody expressionBody) {
            return this.visitExpression(
                expressionBody.getChildren(),
                expressionBody.isAnded()
            );
        }

        @Override
        public Predicate<DataRecord> visit(ASTFunction function) {
            // Only a function marked as being in boolean context may stand as a condition.
            // computeValue runs on each record, and any value that does not compare equal to 0
            // counts as true.
            if (function.isBooleanContext()) {
                return r ->
                    // We are looking for not equals to 0
                    function.computeValue(r).compareToAny(0) != 0;
            } else {
                throw new IllegalArgumentException("Top-level functions must evaluate to true or false.");
            }
        }

        @Override
        public Predicate<DataRecord> visit(ASTIdentifier identifier) {
            // A bare identifier has no truth value, so meeting one where a condition is needed is
            // a build-time error.
            throw new IllegalArgumentException("Encountered an identifier when a condition expression was expected.");
        }

        @Override
        public Predicate<DataRecord> visit(ASTLiteral literal) {
            throw new IllegalArgumentException("Encountered a literals when a condition expression was expected.");
        }

        @Override
        public Predicate<DataRecord> visit(ASTRoot root) {
            // The root is combined as AND; with a single child this simply returns that child's
            // predicate.
            return this.visitExpression(root.getChildren(), true);
        }

        private Predicate<DataRecord> visitExpression(Node[] children, boolean isAnd) {
            // An empty expression accepts every record.
            if (children.length == 0) {
                return r -> true;
            }

            if (children.length == 1) {
                Node onlyChild = children[0];
                return onlyChild.accept(this);
            }

            // The tree is binary at each level. Two children are combined with Predicate.and or
            // Predicate.or, which short-circuit: when the left predicate already decides the
            // result, the right one is not evaluated. For example, a left side that is false under
            // AND skips the right.
            if (children.length == 2) {
                Node leftChild = children[0];
                Node rightChild = children[1];

                Predicate<DataRecord> leftPredicate = leftChild.accept(this);
                Predicate<DataRecord> rightPredicate = rightChild.accept(this);

                if (isAnd) {
                    return leftPredicate.and(rightPredicate);
                } else {
                    return leftPredicate.or(rightPredicate);
                }
            }

            // Three or more children at one level are rejected rather than folded.
            throw new IllegalArgumentException("Compound expressions should never have more than two children at any level.");
        }

        @Override
        public Predicate<DataRecord> visit(ASTComplexIdentifier identifier) {
            // Complex identifiers can appear only as operands inside a comparison, never as a
            // condition on their own.
            throw new IllegalArgumentException("Complex variables are not allowed here: " + identifier);
        }
    }
}
