package com.fenvetra.ee.transactiondefinition.config.xml;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the parts that several match rules share: string matches and name/value
 * properties.
 */
public final class MatchRuleXMLHelper implements TagNames {

    private MatchRuleXMLHelper() {
    }

    /** The direct children of the element with the tag name, in document order. */
    public static List<Element> children(Element parent, String tagName) {
        List<Element> result = new ArrayList<Element>();
        // A null parent gives an empty list, so child, childText and parseProperties return null
        // for it.
        if (parent == null) {
            return result;
        }
        NodeList nodes = parent.getChildNodes();
        // Only direct children are checked; text, comments and deeper elements are skipped.
        // getTagName includes any prefix, so a prefixed tag does not match.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tagName.equals(((Element) node).getTagName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /** The first direct child with the tag name, or null. */
    public static Element child(Element parent, String tagName) {
        List<Element> found = children(parent, tagName);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The trimmed text of the first direct child with the tag name, or null. */
    public static String childText(Element parent, String tagName) {
        Element child = child(parent, tagName);
        // The text is trimmed. An empty child gives an empty string, not null.
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * Reads a string match from an element's filter-type, filter-value and inverse attributes;
     * null when the element is missing or has no filter type.
     */
    public static StringMatch parseStringMatch(Element element) {
        // DOM returns an empty string for a missing attribute, so an empty filter-type is treated
        // as no match at all.
        if (element == null || element.getAttribute(FILTER_TYPE).isEmpty()) {
            return null;
        }
        // The type is trimmed and upper-cased before valueOf, so " startswith " is read as
        // STARTSWITH. A name with no constant throws IllegalArgumentException. The filter value is
        // kept untrimmed.
        StringMatch match = new StringMatch(StringMatchType.valueOf(element.getAttribute(FILTER_TYPE).trim().toUpperCase()),
                element.getAttribute(FILTER_VALUE));
        // A missing inverse attribute, or any value other than "true" in any case, reads as false.
        match.setInverse(Boolean.parseBoolean(element.getAttribute(INVERSE)));
        return match;
    }

    /** Reads the string match of the first direct child with the tag name. */
    public static StringMatch parseStringMatch(Element parent, String tagName) {
        return parseStringMatch(child(parent, tagName));
    }

    /** Adds a child element that carries the string match; nothing for a null match. */
    public static void addStringMatch(Element parent, String tagName, StringMatch match) {
        if (match == null) {
            return;
        }
        Element element = parent.getOwnerDocument().createElement(tagName);
        writeStringMatch(element, match);
        parent.appendChild(element);
    }

    /** Writes the string match as attributes of the element. */
    public static void writeStringMatch(Element element, StringMatch match) {
        // With a null match type, filter-type is left out, and parseStringMatch then reads the
        // element back as null.
        if (match.getMatchType() != null) {
            element.setAttribute(FILTER_TYPE, match.getMatchType().name());
        }
        // A null pattern is written as empty and reads back as an empty string, not null.
        element.setAttribute(FILTER_VALUE, match.getMatchPattern() == null ? "" : match.getMatchPattern());
        // Only true is written, since a missing attribute already reads back as false.
        if (match.isInverse()) {
            element.setAttribute(INVERSE, "true");
        }
    }

    /** Adds a child element with the text; nothing for a null text. */
    public static void addText(Element parent, String tagName, String text) {
        if (text == null) {
            return;
        }
        Element element = parent.getOwnerDocument().createElement(tagName);
        element.setTextContent(text);
        parent.appendChild(element);
    }

    /** Reads the {@code <property name value/>} children of a {@code <properties>} child, or null. */
    public static NameValuePair[] parseProperties(Element parent) {
        // Returns null when there is no properties element, but an empty array when that element
        // has no children. addProperties keeps the same difference.
        Element properties = child(parent, PROPERTIES);
        if (properties == null) {
            return null;
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Element property : children(properties, PROPERTY)) {
            // A missing name or value attribute reads as an empty string.
            pairs.add(new NameValuePair(property.getAttribute(NAME), property.getAttribute(VALUE)));
        }
        return pairs.toArray(new NameValuePair[pairs.size()]);
    }

    /** Adds a {@code <properties>} child; nothing for null. */
    public static void addProperties(Element parent, NameValuePair[] pairs) {
        if (pairs == null) {
            return;
        }
        Element properties = parent.getOwnerDocument().createElement(PROPERTIES);
        for (NameValuePair pair : pairs) {
            Element property = parent.getOwnerDocument().createElement(PROPERTY);
            // Null names and values are written as empty strings and read back that way.
            property.setAttribute(NAME, pair.getName() == null ? "" : pair.getName());
            property.setAttribute(VALUE, pair.getValue() == null ? "" : pair.getValue());
            properties.appendChild(property);
        }
        parent.appendChild(properties);
    }
}
