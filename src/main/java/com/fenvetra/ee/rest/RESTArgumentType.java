package com.fenvetra.ee.rest;

/**
 * Kind of value a {@link RESTArgument} holds: plain text or an XML element.
 */
public enum RESTArgumentType {
    STRING,
    /**
     * Held as an element in xmlValue instead of text.
     */
    XML
}
