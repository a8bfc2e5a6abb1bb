/*
 * Reads one configuration XML file into a Configuration. It parses the file with a builder factory
 * from XmlUtils, then runs the item group extractor and the prototype extractor over the same DOM
 * document and stores both results. A read, parse, parser-setup or XPath failure is logged and
 * ends in a null result. So does a path that is not a readable regular file, so callers must check
 * for null.
 */
package net.sollatro.validator.cdisc.configuration;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import net.sollatro.parsing.xml.XmlUtils;
import net.sollatro.validator.cdisc.RuleRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class ConfigurationExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleRunner.class);

    /**
     * Instances are made only through newInstance, and they hold no state.
     */
    private ConfigurationExtractor () { }

    public static ConfigurationExtractor newInstance () {
        return new ConfigurationExtractor();
    }

    public Configuration extractConfiguration (Path configurationPath) {

        // Checked up front so that a missing or unreadable path is logged as a warning instead of
        // going through the exception handler.
        if (Files.isRegularFile(configurationPath) && Files.isReadable(configurationPath)) {

            try (InputStream inputStream = Files.newInputStream(configurationPath);
                 BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {

                DocumentBuilderFactory documentBuilderFactory = XmlUtils.newSafeDocumentBuilderFactory();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(bufferedInputStream);

                Configuration configuration = new Configuration();

                ItemGroupExtractor itemGroupExtractor = ItemGroupExtractor.newInstance();
                Collection<ItemGroup> itemGroups = itemGroupExtractor.extractItemGroups(document);
                configuration.addItemGroups(itemGroups);

                PrototypeExtractor prototypeExtractor = PrototypeExtractor.newInstance();
                Collection<Prototype> prototypes = prototypeExtractor.extractPrototypes(document);
                configuration.addPrototypes(prototypes);

                // The try-with-resources block closes both streams on every exit, both this return
                // and the catch below.
                return configuration;

            } catch (IOException | SAXException | ParserConfigurationException | XPathExpressionException exception) {
                String message = "Failed to read the domain classes from the configuration: " + configurationPath + ".";
                LOGGER.error(message, exception);
            }

        } else {
            LOGGER.warn("Could not read configuration file: " + configurationPath.toAbsolutePath());
        }

        // Reached after either of the logged failures.
        return null;

    }

}
