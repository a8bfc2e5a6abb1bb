/*
 * Copies the Element nodes of a DOM NodeList into a new mutable list in their original order,
 * skipping every other node kind, so the extractors can stream over plain elements.
 */
package net.sollatro.validator.cdisc.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlHelpers {

    private XmlHelpers () { }

    public static Collection<Element> elements (NodeList nodeList) {

        List<Element> elements = new ArrayList<>();
        int length = nodeList.getLength();

        for (int nodeIndex = 0; nodeIndex != length; nodeIndex++) {

            Node node = nodeList.item(nodeIndex);

            if (node instanceof Element) {
                elements.add((Element) node);
            }

        }

        return elements;

    }

}
