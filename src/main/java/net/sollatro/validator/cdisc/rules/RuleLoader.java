package net.sollatro.validator.cdisc.rules;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sollatro.validator.api.model.ConfigOptions;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CDISC YAML rule definition loader.
 *
 * <br>
 *
 */
public final class RuleLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleLoader.class);
    private static final String RULE_DIRECTORY_PROPERTY_NAME = "RuleDirectory";

    private final Path ruleDirectoryPath;

    private RuleLoader(Path ruleDirectoryPath) {
        this.ruleDirectoryPath = ruleDirectoryPath;
    }

    /**
     * When the "RuleDirectory" property is absent the loader keeps a null path and later loads no
     * rules.
     */
    public static RuleLoader newInstance(ConfigOptions config) {
        String ruleDirectoryString = config.getProperty(RULE_DIRECTORY_PROPERTY_NAME);
        Path ruleDirectoryPath = ruleDirectoryString == null ? null : Paths.get(ruleDirectoryString);
        return new RuleLoader(ruleDirectoryPath);
    }

    /**
     * Returns a collection of CDISC rule definitions parsed from YAML definition files
     * located via the configured rule directory path.
     * <br>
     * The definition file search walks the rule directory and all of its subdirectories.
     * Files that cannot be read yield a {@code null} entry.
     *
     * @return a collection of CDISC rule definitions
     */
    public Collection<RuleDefinition> loadRules() {
        List<Path> rulePaths = getRuleDefinitionPaths();
        // Each unreadable or unparsable file contributes a null element, so callers must skip
        // nulls in the result.
        return rulePaths.stream().map(RuleLoader::parseRule).collect(Collectors.toList());
    }

    private List<Path> getRuleDefinitionPaths() {
        if (ruleDirectoryPath == null) {
            return Collections.emptyList();
        }
        // A path that does not exist or is a plain file is treated the same as an unset directory.
        if (!Files.isDirectory(ruleDirectoryPath)) {
            return Collections.emptyList();
        }
        return getRuleDefinitionPaths(ruleDirectoryPath);
    }

    private static List<Path> getRuleDefinitionPaths(Path root) {
        // The walk stream is closed by try-with-resources to release directory handles; any
        // IOException during the walk drops all paths, not just the failing one.
        try (Stream<Path> pathStream = Files.walk(root)) {
            // Only files ending exactly in ".yml" are picked up, so ".yaml" or upper-case
            // extensions are skipped.
            return pathStream
                    .filter(p -> p.toString().endsWith(".yml"))
                    .filter(Files::isRegularFile)
                    .filter(Files::isReadable)
                    .collect(Collectors.toList());
        } catch (IOException exception) {
            return Collections.emptyList();
        }
    }

    private static RuleDefinition parseRule(Path rulePath) {
        RuleDefinitionParser parser = RuleDefinitionParser.newInstance();
        try (InputStream inputStream = Files.newInputStream(rulePath)) {
            return parser.parse(inputStream);
        } catch (IOException exception) {
            LOGGER.warn("Skipping rule file " + rulePath + " because it could not be read.", exception);
            return null;
        }
    }

}
