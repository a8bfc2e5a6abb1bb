/*
 * Checks that a configuration extracted from a define.xml gives each dataset its domain class. An
 * ItemGroupDef whose Name equals the dataset name wins first; otherwise the val:Prototype whose
 * name pattern and key variables fit the dataset best is used. The define text is written to a
 * temporary directory, extracted once, wrapped in a ConfigurationManager, and queried with sources
 * built from small Dataset-JSON files. A second test shows that files which cannot be read give a
 * null configuration instead of an exception.
 */
package net.sollatro.validator.cdisc.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import net.sollatro.validator.TestData;
import net.sollatro.validator.data.SourceProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Domain classes from a define.xml: by ItemGroupDef name, else by the best val:Prototype.
 */
class ConfigurationTest {

    /**
     * DM has only an ItemGroupDef, while EVENTS, FINDINGS and OTHER also carry prototypes. As the
     * assertions below show, an empty DatasetName sets no name condition and "*" as the key list
     * accepts any variables. A name such as "LB*" must match the whole dataset name, and a
     * variable after "-" must be absent from the dataset.
     */
    private static final String DEFINE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ODM xmlns=\"http://www.cdisc.org/ns/odm/v1.3\" xmlns:def=\"http://www.cdisc.org/ns/def/v2.0\""
            + " xmlns:val=\"urn:example:validation\"><Study OID=\"S\"><MetaDataVersion OID=\"M\">\n"
            + "<ItemGroupDef OID=\"IG.DM\" Name=\"DM\" def:Class=\"SPECIAL PURPOSE\"/>\n"
            + "<ItemGroupDef OID=\"IG.EVENTS\" Name=\"EVENTS\" def:Class=\"EVENTS\"/>\n"
            + "<ItemGroupDef OID=\"IG.FINDINGS\" Name=\"FINDINGS\" def:Class=\"FINDINGS\"/>\n"
            + "<ItemGroupDef OID=\"IG.OTHER\" Name=\"OTHER\" def:Class=\"OTHER\"/>\n"
            + "<val:Prototype ItemGroupOID=\"IG.OTHER\" DatasetName=\"\" KeyVariables=\"*\"/>\n"
            + "<val:Prototype ItemGroupOID=\"IG.EVENTS\" DatasetName=\"\" KeyVariables=\"__TERM -__TESTCD\"/>\n"
            + "<val:Prototype ItemGroupOID=\"IG.FINDINGS\" DatasetName=\"LB*\" KeyVariables=\"__TESTCD\"/>\n"
            + "</MetaDataVersion></Study></ODM>\n";

    @TempDir
    Path dir;

    @Test
    void domainClassesComeFromNamesThenPrototypes() {
        Path define = TestData.write(dir.resolve("define.xml"), DEFINE);
        // Each dataset holds one record: the space-separated names are its variables and the array
        // holds the matching values. XX carries both XXTERM and XXTESTCD, and XLB has a TESTCD
        // variable but a name that only contains LB.
        SourceProvider provider = TestData.provider(
                TestData.datasetJson(dir, "DM", "USUBJID", new Object[] {"S1"}),
                TestData.datasetJson(dir, "AE", "USUBJID AETERM", new Object[] {"S1", "RASH"}),
                TestData.datasetJson(dir, "LBCH", "USUBJID LBCHTESTCD", new Object[] {"S1", "ALT"}),
                TestData.datasetJson(dir, "XX", "USUBJID XXTERM XXTESTCD", new Object[] {"S1", "A", "B"}),
                TestData.datasetJson(dir, "XLB", "USUBJID XLBTESTCD", new Object[] {"S1", "ALT"}));
        ConfigurationManager manager = new ConfigurationManager(
                List.of(ConfigurationExtractor.newInstance().extractConfiguration(define)));

        // DM has no prototype, so SPECIAL PURPOSE can only come from the ItemGroupDef whose Name
        // is DM.
        assertEquals("SPECIAL PURPOSE", manager.getDomainClass(provider.getSource("DM")));
        // The specific prototype beats the "*" fallback that also matches.
        assertEquals("EVENTS", manager.getDomainClass(provider.getSource("AE")));
        // LBCH matches "LB*" in full and its LBCHTESTCD satisfies the __TESTCD key.
        assertEquals("FINDINGS", manager.getDomainClass(provider.getSource("LBCH")));
        // --TESTCD excludes XX from EVENTS and its name from FINDINGS, leaving the fallback.
        assertEquals("OTHER", manager.getDomainClass(provider.getSource("XX")));
        // "LB*" must match the whole name, not a part of it.
        assertEquals("OTHER", manager.getDomainClass(provider.getSource("XLB")));
    }

    @Test
    void unreadableConfigurationsGiveNull() {
        ConfigurationExtractor extractor = ConfigurationExtractor.newInstance();
        // A path to a file that does not exist gives null, not an exception.
        assertNull(extractor.extractConfiguration(dir.resolve("missing.xml")));
        // A document that declares a DOCTYPE, here with an external entity, also gives null.
        assertNull(extractor.extractConfiguration(TestData.write(dir.resolve("doctype.xml"),
                "<?xml version=\"1.0\"?>\n<!DOCTYPE ODM [<!ENTITY x SYSTEM \"file:///etc/passwd\">]>\n<ODM>&x;</ODM>\n")));
    }
}
