package com.fenvetra.ee.rest;

import org.w3c.dom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One named argument of an XML {@link RESTRequest}: a text value with optional attributes, or an
 * XML element.
 */
public class RESTArgument {

    private final String name;

    private String value;

    private Element xmlValue;

    /**
     * Insertion order is kept, so attributes are written in the order given.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    private RESTArgumentType type;

    public RESTArgument(String name, String value) {
        this.name = name;
        this.value = value;
        this.type = RESTArgumentType.STRING;
    }

    /**
     * Copies the attributes into its own map, so later changes to the given map do not show; value
     * stays null.
     */
    public RESTArgument(String name, Map<String, String> attributes) {
        this.name = name;
        this.type = RESTArgumentType.STRING;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    public RESTArgument(String name, Element xmlValue) {
        this.name = name;
        // The element is kept as given, not copied; it stays owned by its own document.
        this.xmlValue = xmlValue;
        this.type = RESTArgumentType.XML;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Element getXmlValue() {
        return xmlValue;
    }

    public void setXmlValue(Element xmlValue) {
        this.xmlValue = xmlValue;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public RESTArgumentType getType() {
        return type;
    }

    public void setType(RESTArgumentType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // An XML argument prints as "<xml>" instead of its element.
        return name + "=" + (type == RESTArgumentType.XML ? "<xml>" : value) + (attributes.isEmpty() ? "" : " " + attributes);
    }
}
