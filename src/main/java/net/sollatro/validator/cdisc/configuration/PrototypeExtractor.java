/*
 * Finds the val:Prototype elements under ODM, Study and MetaDataVersion in a parsed document and
 * maps each one to a Prototype with its ItemGroupOID, DatasetName and KeyVariables attributes,
 * keeping document order.
 */
package net.sollatro.validator.cdisc.configuration;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PrototypeExtractor {

    /**
     * Unlike the outer steps, the last step uses name(), so it matches only elements written with
     * the literal prefix val, whatever namespace that prefix is bound to.
     */
    private final static String PROTOTYPE_XPATH_QUERY = "/*[local-name()='ODM']/*[local-name()='Study']/*[local-name()='MetaDataVersion']/*[name()='val:Prototype']";

    private final XPathExpression xPathExpression;

    private PrototypeExtractor () throws XPathExpressionException {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
        xPathExpression = xPath.compile(PROTOTYPE_XPATH_QUERY);
    }

    public static PrototypeExtractor newInstance () throws XPathExpressionException {
        return new PrototypeExtractor();
    }

    public Collection<Prototype> extractPrototypes (Document document) throws XPathExpressionException {

        // An empty node set gives an empty list, not null.
        NodeList prototypeNodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

        return XmlHelpers.elements(prototypeNodes).stream()
                .map(PrototypeExtractor::map)
                .collect(Collectors.toList());

    }

    private static Prototype map (Element element) {

        Prototype prototype = new Prototype();

        // An absent attribute comes back as an empty string, which the selector treats as blank.
        prototype.setItemGroupOid(element.getAttribute("ItemGroupOID"));
        prototype.setDatasetName(element.getAttribute("DatasetName"));
        prototype.setKeyVariables(element.getAttribute("KeyVariables"));

        return prototype;

    }

}
