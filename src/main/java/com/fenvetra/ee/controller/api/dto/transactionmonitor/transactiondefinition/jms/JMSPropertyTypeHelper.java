package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * Names of the JMS property getters by property type.
 */
public final class JMSPropertyTypeHelper {


    private JMSPropertyTypeHelper() {
    }

    /** The part of the property getter's name for the type, e.g. "Int" for getIntProperty. */
    public static String getID(JMSPropertyType type) {
        // A null type throws NullPointerException here, as any switch on an enum does.
        switch (type) {
            case BOOLEAN: return "Boolean";
            case BYTE: return "Byte";
            case SHORT: return "Short";
            case INT: return "Int";
            case LONG: return "Long";
            case FLOAT: return "Float";
            case DOUBLE: return "Double";
            case STRING: return "String";
            // Gives "Char", shorter than the constant name.
            case CHARACTER: return "Char";
            // Covers OBJECT and any constant added later without its own case.
            default: return "Object";
        }
    }
}
