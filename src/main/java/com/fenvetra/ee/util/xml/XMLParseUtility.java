package com.fenvetra.ee.util.xml;

import com.fenvetra.ee.util.logging.ILogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reading XML documents and walking their elements.
 */
public final class XMLParseUtility {

    private XMLParseUtility() {
    }

    /**
     * A parser that reads no DOCTYPE, so no external entity or DTD is ever fetched.
     */
    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    public static Document getXmlDocumentFromString(String xml) throws SAXException, IOException, ParserConfigurationException {
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Parses the file at {@code path}; {@code description} names it in the log and in the error
     * for a missing or unreadable file.
     */
    public static Document getXMLDocument(String path, String description, ILogger logger)
            throws SAXException, IOException, ParserConfigurationException {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new IOException(description + " [" + path + "] does not exist or cannot be read");
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Reading " + description + " from " + file.getAbsolutePath());
        }
        return newBuilder().parse(file);
    }

    /** The first child element of {@code parent} named {@code name}; null when there is none. */
    public static Element getFirstDirectChildUnderWithName(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The child elements of {@code parent} named {@code name}, in document order. */
    public static List<Element> getListOfDirectSiblingsUnderWithName(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null) {
            return result;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** The trimmed text of the first child element named {@code tag}; null when there is none. */
    public static String getTextForTagForElement(Element element, String tag) {
        Element child = getFirstDirectChildUnderWithName(element, tag);
        return child == null ? null : child.getTextContent().trim();
    }
}
