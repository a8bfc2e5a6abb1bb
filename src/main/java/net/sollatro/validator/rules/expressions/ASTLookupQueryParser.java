/*
 * Parses a lookup query into the same expression tree and flattens its comparisons into an ordered
 * list of Mapping objects. Each mapping pairs a left-hand variable, a comparator and a right-hand
 * local name, plus a created value when the right side is a literal. createFrom rewrites a smaller
 * set of @ aliases than the condition parser, then parses the text and sets up the root.
 * getMappings walks the root with a new MappingParser, whose fields carry the joining operator and
 * first-mapping flag from one comparison to the next in left-to-right order.
 */
package net.sollatro.validator.rules.expressions;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.rules.expressions.PreparedQuery.ComplexVariable;
import net.sollatro.validator.rules.expressions.PreparedQuery.Mapping;
import net.sollatro.validator.rules.expressions.parser.ASTComparison;
import net.sollatro.validator.rules.expressions.parser.ASTComplexIdentifier;
import net.sollatro.validator.rules.expressions.parser.ASTExpression;
import net.sollatro.validator.rules.expressions.parser.ASTExpressionBody;
import net.sollatro.validator.rules.expressions.parser.ASTFunction;
import net.sollatro.validator.rules.expressions.parser.ASTIdentifier;
import net.sollatro.validator.rules.expressions.parser.ASTLiteral;
import net.sollatro.validator.rules.expressions.parser.ASTRoot;
import net.sollatro.validator.rules.expressions.parser.ASTSubExpression;
import net.sollatro.validator.rules.expressions.parser.ASTValueNode;
import net.sollatro.validator.rules.expressions.parser.ASTVisitor;
import net.sollatro.validator.rules.expressions.parser.Node;
import net.sollatro.validator.rules.expressions.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTLookupQueryParser {
    private final static Logger LOG = LoggerFactory.getLogger(ASTLookupQueryParser.class);

    private final DataEntryFactory factory;
    private final ValidationOptions options;
    private final ASTRoot root;

    private ASTLookupQueryParser(ASTRoot root, ValidationOptions options, DataEntryFactory factory) {
        this.root = root;
        this.options = options;
        this.factory = factory;
    }

    // TODO: We're duplicating some code with ASTExpressionParser - maybe there's a way to centralize??
    public static ASTLookupQueryParser createFrom(String raw, ValidationOptions options, DataEntryFactory factory)
            throws ParseException {
        LOG.trace(raw);

        // As in the condition parser, @gteq and @lteq are replaced before @lt and @gt. Here every
        // pair of single quotes becomes null, with no backslash check.
        raw = raw
                .replace("''", "null")
                .replace("@and", "&&")
                .replace("@gteq", ">=")
                .replace("@lteq", "<=")
                .replace("@lt", "<")
                .replace("@gt", ">")
                .replace("@or", "||")
                .replace("@eqic", "^=")
                .replace("@neqic", "!=")
                .replace("@seq", "===");

        ASTExpression expression = new ASTExpression(new StringReader(raw));
        ASTRoot root = expression.Root();

        root.setup(factory, options);
        return new ASTLookupQueryParser(root, options, factory);
    }

    public List<Mapping> getMappings() {
        // A new parser is used for each call, so its operator and first-mapping state always start
        // fresh.
        MappingParser parser = new MappingParser(factory);
        return parser.visit(root);
    }

    private static class MappingParser implements ASTVisitor<List<Mapping>> {
        /**
         * Operator that joins the next comparison to the one before it. It is set by
         * visitExpression between the left and right child.
         */
        private Mapping.Operator operator = null;
        /**
         * True until the first comparison is mapped; that first mapping gets a null operator.
         */
        private boolean isFirst = true;
        private final DataEntryFactory factory;

        public MappingParser(DataEntryFactory factory) {
            this.factory = factory;
        }

        /**
         * Converts an operand node into a ComplexVariable. A plain value node gives template = its
         * value with no local name or padding. A complex identifier with a nested identifier
         * instead gives local = that nested identifier and also carries its padding. A node that
         * is not a value node throws.
         */
        private ComplexVariable valueToComplexVariable(Node node) {
            if (!ASTValueNode.class.isAssignableFrom(node.getClass())) {
                throw new IllegalArgumentException("Only value nodes supported for lookup query comparisons: " + node);
            }

            ASTValueNode valueNode = (ASTValueNode) node;
            String local = null;
            String template = valueNode.getValue();
            String padding = null;
            if (valueNode instanceof ASTComplexIdentifier) {
                ASTComplexIdentifier complexIdentifier = (ASTComplexIdentifier) valueNode;
                if (complexIdentifier.getNestedIdentifier() != null) {
                    local = complexIdentifier.getNestedIdentifier();
                    template = complexIdentifier.getValue();
                    padding = complexIdentifier.getPadding();
                } else {
                    template = complexIdentifier.getValue();
                }
            }

            return new ComplexVariable(local, template, padding);
        }

        @Override
        public List<Mapping> visit(ASTComparison comparison) {
            String comparatorStr = comparison.getOperator();
            Mapping.Comparator comparator;
            // Only these eight operators map to comparators; any other operator throws.
            if (comparatorStr.equals("==")) {
                comparator = Mapping.Comparator.EQ;
            } else if (comparatorStr.equals("===")) {
                comparator = Mapping.Comparator.SEQ;
            } else if (comparatorStr.equals("^=")) {
                comparator = Mapping.Comparator.EIQ;
            } else if (comparatorStr.equals("!=")) {
                comparator = Mapping.Comparator.NEQ;
            } else if (comparatorStr.equals("<")) {
                comparator = Mapping.Comparator.LT;
            } else if (comparatorStr.equals("<=")) {
                comparator = Mapping.Comparator.LTE;
            } else if (comparatorStr.equals(">")) {
                comparator = Mapping.Comparator.GT;
            } else if (comparatorStr.equals(">=")) {
                comparator = Mapping.Comparator.GTE;
            } else {
                throw new IllegalArgumentException("Unsupported comparator: " + comparatorStr);
            }

            // The right operand contributes only its local name, which is null unless the operand
            // is a complex identifier with a nested identifier.
            Mapping mapping = new Mapping(
                    valueToComplexVariable(comparison.getLhs()),
                    comparator,
                    valueToComplexVariable(comparison.getRhs()).local,
                    isFirst ? null : operator
            );

            // After the first comparison, each later mapping takes whatever operator was most
            // recently set.
            if (isFirst) {
                isFirst = false;
            }

            // A literal on the right side also gets its value created through the factory and
            // stored on the mapping.
            if (comparison.getRhs() instanceof ASTLiteral) {
                mapping.setValue(factory.create(((ASTLiteral) comparison.getRhs()).getValue()));
            }

            return Collections.singletonList(mapping);
        }

        @Override
        public List<Mapping> visit(ASTSubExpression subExpression) {
            // Parenthesised groups are rejected, so grouping comes only from how AND and OR bodies
            // nest.
            throw new IllegalArgumentException("Subexpressions are not supported in lookup expressions: " + subExpression);
        }

        @Override
        public List<Mapping> visit(ASTExpressionBody expressionBody) {
            return this.visitExpression(
                    expressionBody.getChildren(),
                    expressionBody.isAnded()
            );
        }

        @Override
        public List<Mapping> visit(ASTFunction function) {
            // Leaves that are not comparisons return null rather than a list.
            return null;
        }

        @Override
        public List<Mapping> visit(ASTIdentifier identifier) {
            return null;
        }

        @Override
        public List<Mapping> visit(ASTComplexIdentifier identifier) {
            return null;
        }

        @Override
        public List<Mapping> visit(ASTLiteral literal) {
            return null;
        }

        @Override
        public List<Mapping> visit(ASTRoot root) {
            // The root joins its children with OR; the first mapping carries no operator anyway.
            return this.visitExpression(root.getChildren(), false);
        }

        private List<Mapping> visitExpression(Node[] children, boolean isAnd) {
            if (children.length == 0) {
                // An empty query yields an empty list.
                return Collections.emptyList();
            }

            if (children.length == 1) {
                Node onlyChild = children[0];
                return onlyChild.accept(this);
            }

            if (children.length == 2) {
                Node leftChild = children[0];
                Node rightChild = children[1];

                List<Mapping> leftPredicate = leftChild.accept(this);
                // The operator is set after the left side, which may hold a nested body with its
                // own operator, so this body's operator joins the right side's first comparison.
                if (isAnd) {
                    operator = Mapping.Operator.AND;
                } else {
                    operator = Mapping.Operator.OR;
                }
                List<Mapping> rightPredicate = rightChild.accept(this);

                // Left mappings come before right ones. Example: OR(AND(c1, c2), c3) yields c1
                // with no operator, c2 with AND and c3 with OR.
                return Stream.concat(leftPredicate.stream(), rightPredicate.stream()).collect(Collectors.toList());
            }

            // As in the condition parser, more than two children at one level are rejected.
            throw new IllegalArgumentException("Compound expressions should never have more than two children at any level.");
        }
    }
}
