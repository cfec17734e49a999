/*
 * Wraps a JMS map message so its entries can be read by name and type: each typed getter passes
 * the wrapped message, a JMSPropertyType and the entry name to JMSMessageReflector, then casts
 * what comes back, while the message type is fixed to MAP when the object is built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

public class MapMessage extends JavaJMSMessage {

    /**
     * The no-argument form builds a non-Jakarta map message.
     */
    public MapMessage() {
        this(false);
    }

    public MapMessage(boolean jakartaMessage) {
        super(jakartaMessage);
        // Set after the parent constructor, so this is the type the parent's toString reports as
        // messageType.
        this.messageType = MessageType.MAP;
    }

    public boolean getBoolean(String name) {
        // The cast to a boxed type is unboxed on return, so a null value from the reflector throws
        // NullPointerException and a value of another type throws ClassCastException; the same
        // holds for each primitive getter below, while getString only casts and can return null.
        return (Boolean)JMSMessageReflector.getMapMessageValue(this.messageObject, JMSPropertyType.BOOLEAN, name);
    }

    public byte getByte(String name) {
        return (Byte)JMSMessageReflector.getMapMessageValue(this.messageObject, JMSPropertyType.BYTE, name);
    }

    public char getChar(String name) {
        return (Character)JMSMessageReflector.getMapMessageValue(this.messageObject, JMSPropertyType.CHARACTER, name);
    }

    public double getDouble(String name) {
        return (Double)JMSMessageReflector.getMapMessageValue(this.messageObject, JMSPropertyType.DOUBLE, name);
    }

    public float getFloat(String name) {
        return (Float)JMSMessageReflector.getMapMessageValue(this.messageObject, JMSPropertyType.FLOAT, name);
    }

    public int getInt(String name) {
        return (Integer)JMSMessageReflector.getMapMessageValue(this.messageObject, JMSPropertyType.INT, name);
    }

    public long getLong(String name) {
        return (Long)JMSMessageReflector.getMapMessageValue(this.messageObject, JMSPropertyType.LONG, name);
    }

    public short getShort(String name) {
        return (Short)JMSMessageReflector.getMapMessageValue(this.messageObject, JMSPropertyType.SHORT, name);
    }

    public String getString(String name) {
        return (String)JMSMessageReflector.getMapMessageValue(this.messageObject, JMSPropertyType.STRING, name);
    }

    public boolean itemExists(String name) {
        return JMSMessageReflector.itemExistsInMapMessage(this.messageObject, name);
    }

    /**
     * Returns the {@link MapMessage} messages string representation.
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Wraps the parent's text, giving for example "MapMessage [JMSMessage [messageType=...,
        // destination= [...]]]".
        sb.append(MapMessage.class.getSimpleName()).append(" [");

        sb.append(super.toString());
        sb.append(']');
        return sb.toString();
    }


}
