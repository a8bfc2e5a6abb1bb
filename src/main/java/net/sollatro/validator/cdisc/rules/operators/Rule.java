package net.sollatro.validator.cdisc.rules.operators;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.OperationCheck;
import net.sollatro.validator.cdisc.rules.RuleUtils;
import net.sollatro.validator.cdisc.rules.models.CheckItem;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.QuerySupport;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

/**
 * Base for all check operators; each subclass turns one check item into a row filter over the work
 * table.
 */
public abstract class Rule
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Rule.class);

    private final CoreRuleInstance instance;
    private final Table work;
    private final CheckItem check;

    protected Rule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check)
    {
        this.instance = instance;
        this.work = work;
        this.check = check;
    }

    /**
     * Creates a rule instance based on the operator to be used.
     *
     * @param instance current executing rule instance providing context to the operator
     * @param work dataset being evaluated
     * @param check check item representing this rule
     *
     * @return rule object that can evaluation one or more columns in {@code work}
     */
    public static Rule create(
        CoreRuleInstance instance,
        Table work,
        CheckItem check)
    {
        // A check without an operator always yields a rule that selects no rows.
        if(check.getOperator() == null)
        {
            return new FalseRule(instance, work, check);
        }

        switch(check.getOperator())
        {
            // Date equality shares the generic equality rule; only the not flag differs between
            // the paired names.
            case "equal_to":
            case "date_equal_to":
                return new GenericEqualToRule(instance, work, check, false);
            case "not_equal_to":
            case "date_not_equal_to":
                return new GenericEqualToRule(instance, work, check, true);
            case "equal_to_case_insensitive":
                return new StringEqualToRule(instance, work, check, true, false);
            case "not_equal_to_case_insensitive":
                return new StringEqualToRule(instance, work, check, true, true);
            case "num_equal_to":
                return new NumberEqualToRule(instance, work, check);
            case "num_not_equal_to":
                return new NumberNotEqualToRule(instance, work, check);
            case "str_equal_to":
                return new StringEqualToRule(instance, work, check, false, false);
            case "str_not_equal_to":
                return new StringEqualToRule(instance, work, check, false, true);
            case "less_than":
                return new NumberLessThanRule(instance, work, check);
            case "less_than_or_equal_to":
                return new NumberLessThanEqualToRule(instance, work, check);
            case "greater_than":
                return new NumberGreaterThanRule(instance, work, check);
            case "greater_than_or_equal_to":
                return new NumberGreaterThanEqualToRule(instance, work, check);
            // The same operator name checks dataset presence for "Domain Presence Check" rules and
            // variable presence for every other rule type.
            case "exists":
                if(RuleDefinition.DOMAIN_PRESENCE_RULE_TYPE.equals(instance.getRule().getRuleType()))
                {
                    return new DatasetExistsRule(instance, work, check, false);
                }
                return new VariableExistsRule(instance, work, check, false);
            case "not_exists":
                if(RuleDefinition.DOMAIN_PRESENCE_RULE_TYPE.equals(instance.getRule().getRuleType()))
                {
                    return new DatasetExistsRule(instance, work, check, true);
                }
                return new VariableExistsRule(instance, work, check, true);
            case "empty":
                return new StringEmptyRule(instance, work, check, false);
            case "non_empty":
                return new StringEmptyRule(instance, work, check, true);
            case "is_contained_by":
                return new ContainedByRule(instance, work, check, false, false);
            case "is_not_contained_by":
                return new ContainedByRule(instance, work, check, false, true);
            case "is_contained_by_case_insensitive":
                return new ContainedByRule(instance, work, check, true, false);
            case "is_not_contained_by_case_insensitive":
                return new ContainedByRule(instance, work, check, true, true);
            case "matches_regex":
                return new MatchRegexRule(instance, work, check, false);
            case "not_matches_regex":
                return new MatchRegexRule(instance, work, check, true);
            case "prefix_matches_regex":
                return new PrefixMatchRegexRule(instance, work, check, false);
            case "not_prefix_matches_regex":
                return new PrefixMatchRegexRule(instance, work, check, true);
            case "suffix_matches_regex":
                return new SuffixMatchRegexRule(instance, work, check, false);
            case "not_suffix_matches_regex":
                return new SuffixMatchRegexRule(instance, work, check, true);
            case "starts_with":
                return new StartsWithRule(instance, work, check);
            case "ends_with":
                return new EndsWithRule(instance, work, check);
            case "contains":
                return new ContainsRule(instance, work, check, false, false);
            case "does_not_contain":
                return new ContainsRule(instance, work, check, false, true);
            case "contains_case_insensitive":
                return new ContainsRule(instance, work, check, true, false);
            case "does_not_contain_case_insensitive":
                return new ContainsRule(instance, work, check, true, true);
            case "date_less_than":
                return new DateLessThanRule(instance, work, check);
            case "date_greater_than":
                return new DateGreaterThanRule(instance, work, check);
            case "date_less_than_or_equal_to":
                return new DateLessThanEqualToRule(instance, work, check);
            case "date_greater_than_or_equal_to":
                return new DateGreaterThanEqualToRule(instance, work, check);
            case "is_complete_date":
                return new CompleteDateRule(instance, work, check, false);
            case "is_incomplete_date":
                return new CompleteDateRule(instance, work, check, true);
            case "longer_than":
                return new LongerThanRule(instance, work, check);
            case "longer_than_or_equal_to":
                return new LongerThanEqualToRule(instance, work, check);
            case "shorter_than":
                return new ShorterThanRule(instance, work, check);
            case "shorter_than_or_equal_to":
                return new ShorterThanEqualToRule(instance, work, check);
            case "has_equal_length":
                return new EqualLengthRule(instance, work, check);
            case "has_not_equal_length":
                return new NotEqualLengthRule(instance, work, check);
            case "is_unique_set":
                return new UniqueSetRule(instance, work, check, false);
            case "is_not_unique_set":
                return new UniqueSetRule(instance, work, check, true);
            case "is_unique_relationship":
                return new UniqueRelationshipRule(instance, work, check, false);
            case "is_not_unique_relationship":
                return new UniqueRelationshipRule(instance, work, check, true);
            // Unknown operators are logged and then behave like a check that selects no rows, so
            // validation carries on.
            default:
                LOGGER.warn(
                    "Rule " + instance.getRuleId()
                    + " attempted to use an unimplemented operator '" + check.getOperator() + "'.");

                return new FalseRule(instance, work, check);
        }
    }

    protected CoreRuleInstance getInstance()
    {
        return instance;
    }

    protected Table getWork()
    {
        return work;
    }

    protected CheckItem getCheck()
    {
        return check;
    }

    /**
     * Builds the predicate this rule uses to filter the dataset. Most operators will be
     * based on predicates provided by Tablesaw which accept only a single column to eval.
     * This method defines the overall selection in a generalized way given the rule
     * metadata. For example, equal_to could apply to one column or two.
     *
     * @return filter defining the selection to eval against the dataset
     */
    public abstract Function<Table, Selection> buildFilter();

    /**
     * Gets the Tablesaw column for the column being compared in this check, with its name
     * translated for the current domain.
     *
     * @return translated column being evaluated in this check, or null if the dataset
     *     does not contain it
     */
    protected Column<?> getColumnOrNull()
    {
        String domainName = instance.getDomainName();
        String columnName = RuleUtils.translateColumnName(domainName, check.getName());

        return getColumnOrNull(columnName);
    }

    /**
     * Returns null rather than throwing when the table lacks the column, so callers can fall back
     * to evaluateToFalse.
     */
    protected Column<?> getColumnOrNull(String columnName)
    {
        if(!work.containsColumn(columnName))
        {
            return null;
        }

        return work.column(columnName);
    }

    /**
     * Gets the Tablesaw column for the case where this operation evaluates two columns.
     * If the rule does not use two columns, or the column is not in the dataset, it
     * returns null to signal this scenario to the caller.
     *
     * @return translated column found in the check item's value array, or null if this
     *     particular check only evaluates one column.
     */
    protected Column<?> getOtherColumn()
    {
        // Only a non-literal single value can name a second column; a single value naming an
        // operation is treated as values, not a column.
        if(!check.isValueLiteral() && check.getValues().size() == 1)
        {
            Object value = check.getValues().get(0);
            if(!(value instanceof String))
            {
                return null;
            }

            String stringValue = (String)value;
            if(instance.isOperationName(stringValue))
            {
                return null;
            }

            String columnName = RuleUtils.translateColumnName(instance.getDomainName(), stringValue);
            // Unlike the other lookups, this one tolerates a null work table.
            if(work != null && work.containsColumn(columnName))
            {
                return work.column(columnName);
            }

            return null;
        }

        return null;
    }

    protected static Function<Table, Selection> evaluateToFalse()
    {
        return evaluateTo(false);
    }

    protected static Function<Table, Selection> evaluateToTrue()
    {
        return evaluateTo(true);
    }

    /**
     * A true result has to select every row, which is built as the negation of an empty selection
     * because the row count is not known here.
     */
    protected static Function<Table, Selection> evaluateTo(boolean b)
    {
        // An empty selection selects no rows; its negation selects every row.
        if(b)
        {
            return QuerySupport.not(w -> Selection.with());
        }

        return w -> Selection.with();
    }

    /**
     * Inverts the selection returned by {@code selection} when {@code not}
     * is true.
     */
    protected static Function<Table, Selection> maybeNot(
        Function<Table, Selection> selection,
        boolean not)
    {
        return not
            ? QuerySupport.not(selection)
            : selection;
    }

    /**
     * Gets the "check values", which are the values we're comparing the rule column(s) to.
     * These values may be defined explicitly by the rule definition or may be a reference to
     * an operation that produces the values for us.
     *
     * @return the values being resolved to a rule column(s)
     */
    protected List<Object> getCheckValues()
    {
        // When the single value names an operation, the values come from that operation's results
        // instead of the check item.
        if(isOperationName())
        {
            String operationName = (String)check.getValues().get(0);
            OperationCheck operation = instance.getOperationCheck(operationName);

            return operation.getValues();
        }

        return check.getValues();
    }

    protected List<String> getCheckValuesAsStrings()
    {
        List<Object> objects = getCheckValues();
        return objects.stream()
            .map(Rule::getCheckValueAsString)
            .collect(Collectors.toList());
    }

    /** See {@link #getCheckValuesAsStrings} */
    protected static String getCheckValueAsString(Object checkValue)
    {
        // Null stays null rather than becoming the text "null", so callers can reject it.
        return Objects.toString(checkValue, null);
    }

    /** Compiles the check value as a regex, or returns null if it is null or invalid. */
    protected static Pattern getCheckValueAsPattern(Object regex)
    {
        if(regex == null)
        {
            return null;
        }

        String regexString = regex.toString();
        try
        {
            return Pattern.compile(regexString);
        }
        catch(PatternSyntaxException e)
        {
            return null;
        }
    }

    /**
     * Must agree with the first test in getOtherColumn, so that a value is never read both as an
     * operation and as a column.
     */
    private boolean isOperationName()
    {
        return !check.isValueLiteral()
            && check.getValues().size() == 1
            && check.getValues().get(0) instanceof String
            && instance.isOperationName((String)check.getValues().get(0));
    }

    /**
     * Callers get null for integer or string columns and have to handle that themselves.
     */
    protected static DoubleColumn asDoubleColumn(Column<?> column)
    {
        if(column instanceof DoubleColumn)
        {
            return (DoubleColumn)column;
        }

        // Only a real DoubleColumn is returned; any other column type gives null.
        return null;
    }

    protected static StringColumn castToStringColumn(Column<?> column)
    {
        // Theres a method available for any column to produce a StringColumn
        // but there's a fast-path for StringColumns where we wouldn't have
        // use that conversion at all.
        return column instanceof StringColumn
            ? (StringColumn)column
            : column.asStringColumn();
    }

    protected static Integer tryConvertToInteger(Object value)
    {
        if(value == null)
        {
            return null;
        }
        else if(value instanceof Number)
        {
            // Only numbers without a fractional part that fit in an int convert.
            double d = ((Number)value).doubleValue();
            // The cast truncates, so 2.5 becomes 2, differs from 2.5 and gives null; 3.0 gives 3.
            // Values outside the int range clamp and so also fail the check.
            int i = (int)d;
            if(i == d)
            {
                return i;
            }

            return null;
        }

        try
        {
            String s = value.toString();
            // An empty string gives null instead of a parse failure; text such as "3.0" fails
            // Integer.parseInt and gives null.
            return s.length() != 0
                ? Integer.parseInt(s)
                : null;
        }
        catch(NumberFormatException e)
        {
            return null;
        }
    }

    protected static Double tryConvertToDouble(Object value)
    {
        if(value == null)
        {
            return null;
        }
        else if(value instanceof Number)
        {
            return ((Number)value).doubleValue();
        }

        try
        {
            String s = value.toString();
            // An empty string gives null; any text Double.parseDouble accepts converts, including
            // "NaN".
            return s.length() != 0
                ? Double.parseDouble(s)
                : null;
        }
        catch(NumberFormatException e)
        {
            return null;
        }
    }
}
