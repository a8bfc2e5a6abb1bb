package net.sollatro.parsing.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * XML parser settings shared by the configuration readers.
 */
public final class XmlUtils {

    private XmlUtils () { }

    /**
     * A factory whose parsers refuse a DOCTYPE and never resolve external entities.
     */
    public static DocumentBuilderFactory newSafeDocumentBuilderFactory () throws ParserConfigurationException {

        // The factory is new on each call, so callers can change it without affecting other
        // readers.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        // setFeature throws ParserConfigurationException if the parser lacks a feature, so an
        // unsupported parser fails here instead of parsing.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        return factory;

    }

}
