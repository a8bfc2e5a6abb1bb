/*
 * Opens DM, AE and LB from temporary files and gives each a class by hand. It then assigns one
 * rule with the given scope and returns, sorted, the domains that received at least one rule
 * instance. Each assertion checks how domain and class includes and excludes combine.
 */
package net.sollatro.validator.cdisc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.sollatro.validator.TestData;
import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.data.SourceProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rule scope: which domains a rule is assigned to by domain and class Include/Exclude.
 */
class RuleAssignerTest {

    @TempDir
    Path dir;

    private List<String> domainsOf(String scope) {
        SourceProvider provider = TestData.provider(
                TestData.datasetJson(dir, "DM", "USUBJID", new Object[] {"S1"}),
                TestData.datasetJson(dir, "AE", "USUBJID", new Object[] {"S1"}),
                TestData.datasetJson(dir, "LB", "USUBJID", new Object[] {"S1"}));
        // The class is set on the kept instances returned by getSource, whose details the assigner
        // reads.
        provider.getSource("DM").getDetails().setProperty(SourceDetails.Property.Class, "SPECIAL PURPOSE");
        provider.getSource("AE").getDetails().setProperty(SourceDetails.Property.Class, "EVENTS");
        provider.getSource("LB").getDetails().setProperty(SourceDetails.Property.Class, "FINDINGS");
        DomainRuleLookup lookup = RuleAssigner.newInstance(provider)
                .getDomainRuleLookup(List.of(TestData.rule("Core: {Id: S1}\n" + scope)));
        // Domains with an empty instance list are dropped, so the result lists only the domains
        // the rule applies to.
        return lookup.getDomains().stream()
                .filter(d -> !lookup.getRuleInstances(d).isEmpty())
                .sorted()
                .collect(Collectors.toList());
    }

    @Test
    void scopeIncludesAndExcludesDomainsAndClasses() {
        // Class names match regardless of case: a lower-case events selects AE.
        assertEquals(List.of("AE"), domainsOf("Scopes: {Classes: {Include: [events]}}"));
        // Domain and class includes add up: AE comes in by domain, LB by class.
        assertEquals(List.of("AE", "LB"), domainsOf("Scopes: {Domains: {Include: [AE]}, Classes: {Include: [FINDINGS]}}"));
        // An exclude removes a domain even when its class is included.
        assertEquals(List.of(), domainsOf("Scopes: {Domains: {Exclude: [AE]}, Classes: {Include: [EVENTS]}}"));
        // ALL includes every class, and a class exclude then removes LB.
        assertEquals(List.of("AE", "DM"), domainsOf("Scopes: {Classes: {Include: [ALL], Exclude: [FINDINGS]}}"));
        // A domain Include of ALL reaches every domain, whatever the class includes say.
        assertEquals(List.of("AE", "DM", "LB"), domainsOf("Scopes: {Domains: {Include: [ALL]}, Classes: {Include: [EVENTS]}}"));
        assertEquals(List.of(), domainsOf("Scopes: {Domains: {Exclude: [ALL]}}"));
        // Exclude ALL wins over Include ALL.
        assertEquals(List.of(), domainsOf("Scopes: {Classes: {Include: [ALL], Exclude: [ALL]}}"));
        // With no Scopes section the rule goes to no domain.
        assertEquals(List.of(), domainsOf(""));
    }
}
