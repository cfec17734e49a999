package com.fenvetra.ee.util.xml;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class XMLWriterTest {

    @Test
    public void writtenRuleReadsBack() throws Exception {
        XMLWriter writer = new XMLWriter();
        Element rule = writer.createElement("rule");
        // A boolean is written as its text and reads back as "true".
        writer.addTextNode(rule, "enabled", true);
        writer.addTextNode(rule, "priority", "5");
        Element name = writer.createElement("name");
        // The value is escaped twice, once here and once by the serializer for the attribute.
        name.setAttribute("value", EscapeUtility.XML.escape("a<b>&\"c'"));
        rule.appendChild(name);

        Document doc = XMLParseUtility.getXmlDocumentFromString(XMLWriter.safeGetStringRepresentationForElement(rule));
        Element root = doc.getDocumentElement();
        assertEquals("true", XMLParseUtility.getTextForTagForElement(root, "enabled"));
        assertEquals("5", XMLParseUtility.getTextForTagForElement(root, "priority"));
        // A missing tag gives null, not an empty string.
        assertNull(XMLParseUtility.getTextForTagForElement(root, "missing"));
        // escaped text reads back as the escaped form once parsed
        assertEquals("a&lt;b&gt;&amp;&quot;c&apos;",
                XMLParseUtility.getFirstDirectChildUnderWithName(root, "name").getAttribute("value"));
        // Only direct children named "name" are counted.
        assertEquals(1, XMLParseUtility.getListOfDirectSiblingsUnderWithName(root, "name").size());
    }
}
