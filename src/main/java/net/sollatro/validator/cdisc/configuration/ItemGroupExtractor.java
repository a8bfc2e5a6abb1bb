/*
 * Finds the ItemGroupDef elements under ODM, Study and MetaDataVersion in a parsed document and
 * turns each into an ItemGroup carrying its OID, Name and def:Class attributes, in document order.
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

public final class ItemGroupExtractor {

    /**
     * The local-name() tests let each step match whatever namespace prefix the document uses for
     * these elements, or none.
     */
    private final static String ITEM_GROUP_XPATH_QUERY = "/*[local-name()='ODM']/*[local-name()='Study']/*[local-name()='MetaDataVersion']/*[local-name()='ItemGroupDef']";

    private final XPathExpression xPathExpression;

    /**
     * The query is compiled once per extractor, and one extractor can then evaluate it against
     * many documents.
     */
    private ItemGroupExtractor () throws XPathExpressionException {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
        xPathExpression = xPath.compile(ITEM_GROUP_XPATH_QUERY);
    }

    public static ItemGroupExtractor newInstance () throws XPathExpressionException {
        return new ItemGroupExtractor();
    }

    public Collection<ItemGroup> extractItemGroups (Document document) throws XPathExpressionException {

        NodeList itemGroupNodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

        return XmlHelpers.elements(itemGroupNodes).stream()
                .map(ItemGroupExtractor::map)
                .collect(Collectors.toList());

    }

    private static ItemGroup map (Element itemGroupElement) {

        ItemGroup itemGroup = new ItemGroup();

        itemGroup.setOid(itemGroupElement.getAttribute("OID"));
        itemGroup.setName(itemGroupElement.getAttribute("Name"));
        // getAttribute looks the attribute up by its qualified name, so only an attribute written
        // with the prefix def matches; a missing attribute gives an empty string, not null.
        itemGroup.setCategory(itemGroupElement.getAttribute("def:Class"));

        return itemGroup;

    }

}
