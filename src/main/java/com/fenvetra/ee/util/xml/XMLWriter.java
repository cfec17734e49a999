package com.fenvetra.ee.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Builds XML elements in a document of its own and writes elements out as text or files.
 */
public class XMLWriter {

    /**
     * Elements from createElement belong to this document. Appending them under a node of another
     * document requires importing them first.
     */
    private final Document document;

    public XMLWriter() throws ParserConfigurationException {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public Document getDocument() {
        return document;
    }

    public Element createElement(String name) {
        return document.createElement(name);
    }

    /**
     * Adds to {@code parent} a child element {@code name} whose text is {@code String.valueOf(value)}.
     *
     * @return the child
     */
    public Element addTextNode(Element parent, String name, Object value) {
        // The child comes from the parent's own document, not this writer's, so parents from any
        // document work without a wrong-document error.
        Element child = parent.getOwnerDocument().createElement(name);
        // A null value becomes the text "null". Markup chars in the value are escaped when the
        // tree is serialized, not here.
        child.appendChild(parent.getOwnerDocument().createTextNode(String.valueOf(value)));
        parent.appendChild(child);
        return child;
    }

    /**
     * A new Transformer per call, since one instance is not thread-safe. This lets the static
     * writers run concurrently. Indentation adds line breaks, and UTF-8 is the encoding declared
     * and, for files, written.
     */
    private static Transformer transformer() throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        return t;
    }

    public static String getStringRepresentationForElement(Node element) throws XMLWriteException {
        try {
            StringWriter out = new StringWriter();
            // Writing to a StringWriter produces chars, so the UTF-8 setting only affects the
            // declaration text.
            transformer().transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new XMLWriteException("Cannot write XML element", e);
        }
    }

    /** The element as XML text; null when it cannot be written. */
    public static String safeGetStringRepresentationForElement(Node element) {
        try {
            return getStringRepresentationForElement(element);
        } catch (XMLWriteException e) {
            // The cause is dropped, and a failure looks the same to callers as any other null.
            return null;
        }
    }

    /** Writes the element as an XML file, replacing the file at {@code path}. */
    public static void saveToFile(Node element, String path) throws XMLWriteException {
        try {
            // An existing file at the path is overwritten. Any failure to transform or write
            // surfaces as XMLWriteException naming the path.
            transformer().transform(new DOMSource(element), new StreamResult(new File(path)));
        } catch (TransformerException e) {
            throw new XMLWriteException("Cannot write XML to " + path, e);
        }
    }
}
