/*
 * Exercises the row filters built by Rule.create for each operator family, running every check
 * against one fixed four-row LB table. A check is written as YAML and read into a Check, then
 * combined with a CoreRuleInstance for dataset LB and with the work table. The indexes of the rows
 * its filter keeps are compared with the expected array. Names beginning with "--" take the LB
 * prefix, so --TESTCD reads LBTESTCD. A value naming such a variable is compared row by row, not
 * as literal text.
 */
package net.sollatro.validator.cdisc.rules.operators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.file.Path;

import net.sollatro.validator.TestData;
import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.Check;
import net.sollatro.validator.data.SourceProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

/**
 * Each operator family of Rule.create, as row selections over a small LB work table.
 */
class RuleOperatorTest {

    /**
     * One YAML mapper serves every test; it only turns check text into Check objects.
     */
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    @TempDir
    Path dir;

    private SourceProvider provider;
    /**
     * Rows are numbered 0 to 3. Row 1 has a lower-case code, row 2 a date with no month, and row 3
     * an empty original result and a date with a time. STRESN against STNRHI is 5.5/6, 13/12,
     * 40/40 and 41/45, so only row 1 exceeds its limit and only row 2 equals it.
     */
    private final Table work = Table.create("LB",
            StringColumn.create("USUBJID", "S1", "S1", "S2", "S3"),
            StringColumn.create("LBTESTCD", "GLUC", "hgb", "ALT", "ALT"),
            StringColumn.create("LBCAT", "CHEM", "HEM", "CHEM", "CHEM"),
            StringColumn.create("LBORRES", "5.5", "13", "40", ""),
            DoubleColumn.create("LBSTRESN", 5.5, 13, 40, 41),
            DoubleColumn.create("LBSTNRHI", 6, 12, 40, 45),
            StringColumn.create("LBDTC", "2024-01-10", "2024-02", "2024---15", "2024-03-01T10:00"),
            StringColumn.create("LBENDTC", "2024-01-09", "2024-02", "", "2024-03-02"));

    @BeforeEach
    void setUp() {
        // The provider gives the rule instance a real dataset named LB, which Domain Presence
        // Check looks up; the filters themselves run on work.
        provider = TestData.provider(TestData.datasetJson(dir, "LB", "LBTESTCD", new Object[] {"GLUC"}));
    }

    /**
     * Most checks here are Record Data rules, so this overload supplies that type.
     */
    private int[] select(String check) throws IOException {
        return select("Record Data", check);
    }

    /**
     * Builds the rule text with the given type, parses the check, and returns the selected row
     * indexes of work as an int array.
     */
    private int[] select(String ruleType, String check) throws IOException {
        CoreRuleInstance instance = new CoreRuleInstance(
                TestData.rule("Core: {Id: T1}\nRule Type: " + ruleType + "\n"), "LB", provider);
        return Rule.create(instance, work, YAML.readValue(check, Check.class)).buildFilter().apply(work).toArray();
    }

    @Test
    void equality() throws IOException {
        assertArrayEquals(new int[] {0}, select("{name: --TESTCD, operator: equal_to, value: GLUC}"));
        assertArrayEquals(new int[] {1, 2, 3}, select("{name: --TESTCD, operator: not_equal_to, value: GLUC}"));
        // A number compares against the double column: only row 1 holds 13.
        assertArrayEquals(new int[] {1}, select("{name: --STRESN, operator: equal_to, value: 13}"));
        // --STNRHI is read per row, so only row 2, where both columns are 40, matches.
        assertArrayEquals(new int[] {2}, select("{name: --STRESN, operator: equal_to, value: --STNRHI}"));
        // A list is not a single value for equal_to, so no row is selected.
        assertArrayEquals(new int[] {}, select("{name: --STRESN, operator: equal_to, value: [1, 2]}"));
    }

    @Test
    void caseInsensitiveEquality() throws IOException {
        // Case is ignored, so HGB matches row 1's hgb.
        assertArrayEquals(new int[] {1}, select("{name: --TESTCD, operator: equal_to_case_insensitive, value: HGB}"));
        assertArrayEquals(new int[] {0, 2, 3}, select("{name: --TESTCD, operator: not_equal_to_case_insensitive, value: HGB}"));
        // str_equal_to keeps case, so HGB matches no row.
        assertArrayEquals(new int[] {}, select("{name: --TESTCD, operator: str_equal_to, value: HGB}"));
    }

    @Test
    void numericComparison() throws IOException {
        assertArrayEquals(new int[] {0}, select("{name: --STRESN, operator: less_than, value: 13}"));
        assertArrayEquals(new int[] {0, 1}, select("{name: --STRESN, operator: less_than_or_equal_to, value: 13}"));
        // Only row 1 has a result above its limit, 13 against 12.
        assertArrayEquals(new int[] {1}, select("{name: --STRESN, operator: greater_than, value: --STNRHI}"));
        assertArrayEquals(new int[] {2, 3}, select("{name: --STRESN, operator: greater_than, value: 13}"));
        // Row 1 (13 > 12) and row 2 (40 = 40) qualify; rows 0 and 3 sit below their limits.
        assertArrayEquals(new int[] {1, 2}, select("{name: --STRESN, operator: greater_than_or_equal_to, value: --STNRHI}"));
        // Every row except the one holding 13 is selected.
        assertArrayEquals(new int[] {0, 2, 3}, select("{name: --STRESN, operator: num_not_equal_to, value: 13}"));
        // A text column is never compared as numbers.
        assertArrayEquals(new int[] {}, select("{name: --ORRES, operator: less_than, value: 100}"));
    }

    @Test
    void containment() throws IOException {
        // Row 1, holding hgb, is the only row outside the list.
        assertArrayEquals(new int[] {0, 2, 3}, select("{name: --TESTCD, operator: is_contained_by, value: [GLUC, ALT]}"));
        assertArrayEquals(new int[] {1}, select("{name: --TESTCD, operator: is_not_contained_by, value: [GLUC, ALT]}"));
        assertArrayEquals(new int[] {1}, select("{name: --TESTCD, operator: is_contained_by_case_insensitive, value: [HGB]}"));
        assertArrayEquals(new int[] {0, 2, 3},
                select("{name: --TESTCD, operator: is_not_contained_by_case_insensitive, value: [HGB]}"));
        // Membership also works on the double column: 13 and 40 pick rows 1 and 2.
        assertArrayEquals(new int[] {1, 2}, select("{name: --STRESN, operator: is_contained_by, value: [13, 40]}"));
    }

    @Test
    void regexPrefixAndSuffix() throws IOException {
        // Row 1 fails the pattern because its code is lower case.
        assertArrayEquals(new int[] {0, 2, 3}, select("{name: --TESTCD, operator: matches_regex, value: '^[A-Z]+$'}"));
        assertArrayEquals(new int[] {1}, select("{name: --TESTCD, operator: not_matches_regex, value: '^[A-Z]+$'}"));
        // A pattern that does not compile selects nothing instead of throwing.
        assertArrayEquals(new int[] {}, select("{name: --TESTCD, operator: matches_regex, value: '('}"));
        // prefix: 2 applies the pattern to the first two characters only, and GL comes from GLUC
        // alone.
        assertArrayEquals(new int[] {0}, select("{name: --TESTCD, operator: prefix_matches_regex, value: '^GL', prefix: 2}"));
        assertArrayEquals(new int[] {1, 2, 3}, select("{name: --TESTCD, operator: not_prefix_matches_regex, value: '^GL', prefix: 2}"));
        // suffix: 1 tests the last character, the T of both ALT rows.
        assertArrayEquals(new int[] {2, 3}, select("{name: --TESTCD, operator: suffix_matches_regex, value: 'T$', suffix: 1}"));
        assertArrayEquals(new int[] {0, 1}, select("{name: --TESTCD, operator: not_suffix_matches_regex, value: 'T$', suffix: 1}"));
        // Without a suffix length, the suffix operator selects nothing.
        assertArrayEquals(new int[] {}, select("{name: --TESTCD, operator: suffix_matches_regex, value: 'T$'}"));
    }

    @Test
    void startsEndsAndContains() throws IOException {
        assertArrayEquals(new int[] {0}, select("{name: --TESTCD, operator: starts_with, value: GL}"));
        assertArrayEquals(new int[] {2, 3}, select("{name: --TESTCD, operator: ends_with, value: T}"));
        assertArrayEquals(new int[] {0, 2, 3}, select("{name: --TESTCD, operator: contains, value: L}"));
        assertArrayEquals(new int[] {1}, select("{name: --TESTCD, operator: does_not_contain, value: L}"));
        // Case-insensitive g is found in GLUC and hgb but not in ALT.
        assertArrayEquals(new int[] {0, 1}, select("{name: --TESTCD, operator: contains_case_insensitive, value: g}"));
        assertArrayEquals(new int[] {2, 3}, select("{name: --TESTCD, operator: does_not_contain_case_insensitive, value: g}"));
    }

    @Test
    void dateComparison() throws IOException {
        // Row 0 starts after its end, row 1 equals its end at month precision, and row 3 starts a
        // day before its end. Row 2, with an incomplete start and an empty end, is never selected
        // by these comparisons.
        assertArrayEquals(new int[] {3}, select("{name: --DTC, operator: date_less_than, value: --ENDTC}"));
        assertArrayEquals(new int[] {1, 3}, select("{name: --DTC, operator: date_less_than_or_equal_to, value: --ENDTC}"));
        assertArrayEquals(new int[] {0}, select("{name: --DTC, operator: date_greater_than, value: --ENDTC}"));
        assertArrayEquals(new int[] {0, 1}, select("{name: --DTC, operator: date_greater_than_or_equal_to, value: --ENDTC}"));
        // A literal date is compared the same way; only row 3 is later, and row 1, known only to
        // its month, is not counted as later.
        assertArrayEquals(new int[] {3}, select("{name: --DTC, operator: date_greater_than, value: '2024-02-15'}"));
        // Text that is not a date selects nothing.
        assertArrayEquals(new int[] {}, select("{name: --DTC, operator: date_greater_than, value: soon}"));
        // The literal has month precision, and only row 1 falls in that month.
        assertArrayEquals(new int[] {1}, select("{name: --DTC, operator: date_equal_to, value: '2024-02'}"));
    }

    @Test
    void completeAndIncompleteDates() throws IOException {
        // Only row 2 lacks its month; row 1 simply stops at the month and still counts as
        // complete.
        assertArrayEquals(new int[] {2}, select("{name: --DTC, operator: is_incomplete_date}"));
        assertArrayEquals(new int[] {0, 1, 3}, select("{name: --DTC, operator: is_complete_date}"));
    }

    @Test
    void length() throws IOException {
        // The code lengths are 4, 3, 3 and 3, so only GLUC is longer than 3.
        assertArrayEquals(new int[] {0}, select("{name: --TESTCD, operator: longer_than, value: 3}"));
        assertArrayEquals(new int[] {0}, select("{name: --TESTCD, operator: longer_than_or_equal_to, value: 4}"));
        assertArrayEquals(new int[] {1, 2, 3}, select("{name: --TESTCD, operator: shorter_than, value: 4}"));
        assertArrayEquals(new int[] {1, 2, 3}, select("{name: --TESTCD, operator: shorter_than_or_equal_to, value: 3}"));
        assertArrayEquals(new int[] {1, 2, 3}, select("{name: --TESTCD, operator: has_equal_length, value: 3}"));
        assertArrayEquals(new int[] {0}, select("{name: --TESTCD, operator: has_not_equal_length, value: 3}"));
        // A fractional length selects nothing.
        assertArrayEquals(new int[] {}, select("{name: --TESTCD, operator: longer_than, value: 2.5}"));
    }

    @Test
    void uniqueSetAndRelationship() throws IOException {
        // S2 and S3 have one record each, S1 two.
        assertArrayEquals(new int[] {2, 3}, select("{name: --TESTCD, operator: is_unique_set, value: [USUBJID]}"));
        // Both S1 rows share a subject, so they fail uniqueness.
        assertArrayEquals(new int[] {0, 1}, select("{name: --TESTCD, operator: is_not_unique_set, value: [USUBJID]}"));
        // Each test code has one category, but CHEM holds two test codes.
        assertArrayEquals(new int[] {1}, select("{name: --TESTCD, operator: is_unique_relationship, value: --CAT}"));
        // CHEM is shared by GLUC and ALT, so those rows fail; HEM links only to hgb.
        assertArrayEquals(new int[] {0, 2, 3}, select("{name: --TESTCD, operator: is_not_unique_relationship, value: --CAT}"));
    }

    @Test
    void existence() throws IOException {
        // exists tests the column, so it selects either every row or none.
        assertArrayEquals(new int[] {0, 1, 2, 3}, select("{name: --TESTCD, operator: exists}"));
        assertArrayEquals(new int[] {}, select("{name: --TESTCD, operator: not_exists}"));
        // A variable missing from the table makes not_exists select every row.
        assertArrayEquals(new int[] {0, 1, 2, 3}, select("{name: --FOO, operator: not_exists}"));
        // For a Domain Presence Check the name is a dataset looked up in the provider: LB is
        // there, EX is not.
        assertArrayEquals(new int[] {0, 1, 2, 3}, select("Domain Presence Check", "{name: LB, operator: exists}"));
        assertArrayEquals(new int[] {}, select("Domain Presence Check", "{name: EX, operator: exists}"));
    }

    @Test
    void emptiness() throws IOException {
        // Only row 3 holds empty text.
        assertArrayEquals(new int[] {3}, select("{name: --ORRES, operator: empty}"));
        assertArrayEquals(new int[] {0, 1, 2}, select("{name: --ORRES, operator: non_empty}"));
        // A missing column does not count as empty, so no row is selected.
        assertArrayEquals(new int[] {}, select("{name: --FOO, operator: empty}"));
    }

    @Test
    void unknownOrMissingOperatorSelectsNothing() throws IOException {
        // Both an unknown operator name and a check with no operator select no rows.
        assertArrayEquals(new int[] {}, select("{name: --TESTCD, operator: is_golden, value: GLUC}"));
        assertArrayEquals(new int[] {}, select("{name: --TESTCD, value: GLUC}"));
    }
}
