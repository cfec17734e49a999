package com.fenvetra.ee.controller.api.dto;

/**
 * A name/value pair that also names the type of its value.
 */
public class TypedNameValuePair extends NameValuePair {

    private static final long serialVersionUID = 1L;

    private String type;

    public TypedNameValuePair() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints only the type; the name and value from NameValuePair are not shown.
        return "TypedNameValuePair[" + "type=" + type + "]";
    }
}
