/*
 * Wraps a provider JMS message that is held only as an Object and exposes its type, destination,
 * correlation ID and typed properties, all read reflectively through JMSMessageReflector. Type,
 * destination and correlation ID are worked out on first access and kept until reset(), which
 * clears them so one instance can be reused for the next message. Subclasses fill jmsDestination
 * in initDestination, and every getter reads messageObject, so it has to be assigned before any of
 * them is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSDestination;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

public abstract class AJMSMessage extends AMatchPointPayload {

	protected Object messageObject;
	
	protected MessageType messageType;
	
    protected String jmsCorrelationID;

	/**
	 * Created once per instance and reset in place rather than replaced, so a destination handed
	 * out earlier is changed by the next reset or initDestination.
	 */
	protected JMSDestination jmsDestination = new JMSDestination();

    protected boolean jakartaMessage;
    

    /**
     * Defaults to a javax.jms message, which is the same as passing false.
     */
    public AJMSMessage() {
        this(false);
    }

	public AJMSMessage(boolean isJakartaMessage) {
        this.jakartaMessage = isJakartaMessage;
    }
	
	protected abstract void initDestination();
	
	/**
	 * Leaves jakartaMessage unchanged, so a reused instance keeps its namespace.
	 */
	public void reset(){
		messageObject =  null;
		messageType = null;
        jmsCorrelationID = null;
		jmsDestination.reset();
	}
	
    /**
     * Stays cached after the first call; only reset() forces another lookup.
     */
    public MessageType getMessageType() {
        if(messageType == null) {
        	initMessageType();
        }
        return messageType;
        
    }
    
    /**
     * Unlike the type, this lookup runs again on every call for as long as initDestination leaves
     * the destination name null.
     */
    public JMSDestination getDestination() {
        if (jmsDestination.getDestinationName() == null) {
            initDestination();
        }
    	return jmsDestination;
    }

    /**
     * A failed lookup stores an empty string, which is not null, so it is not retried; a null ID
     * from the message is looked up again on each call.
     */
    public String getJmsCorrelationID() {
        if (jmsCorrelationID == null) {
            initCorrelationID();
        }
        return jmsCorrelationID;
    }
    
	public boolean propertyExists(String name) {
		return JMSMessageReflector.propertyExists(messageObject,name);
	}

    /**
     * Each typed getter casts the Object returned by getMessageProperty to the wrapper type that
     * matches the JMSPropertyType it asks for.
     */
    public boolean getBooleanProperty(String name) {
        return (Boolean)  JMSMessageReflector.getMessageProperty(messageObject,JMSPropertyType.BOOLEAN, name);
    }
   
    public byte getByteProperty(String name) {
        return (Byte) JMSMessageReflector.getMessageProperty(messageObject,JMSPropertyType.BYTE, name);
    }
    
    public double getDoubleProperty(String name) {
        return (Double) JMSMessageReflector.getMessageProperty(messageObject,JMSPropertyType.DOUBLE, name);
    }
    
    public float getFloatProperty(String name) {
        return (Float) JMSMessageReflector.getMessageProperty(messageObject,JMSPropertyType.FLOAT, name);
    }
    
    public int getIntProperty(String name) {
        return (Integer) JMSMessageReflector.getMessageProperty(messageObject,JMSPropertyType.INT, name);
    }
    
    public long getLongProperty(String name) {
        return (Long) JMSMessageReflector.getMessageProperty(messageObject,JMSPropertyType.LONG, name);
    }
    
    public Object getObjectProperty(String name) {
        return  JMSMessageReflector.getMessageProperty(messageObject,JMSPropertyType.OBJECT, name);
    }
    
    public short getShortProperty(String name) {
        return (Short) JMSMessageReflector.getMessageProperty(messageObject,JMSPropertyType.SHORT, name);
    }
    
    public String getStringProperty(String name) {
        return (String) JMSMessageReflector.getMessageProperty(messageObject,JMSPropertyType.STRING, name);
    }
    
    private void initMessageType() {
    	 messageType = JMSMessageReflector.getMessageType(messageObject);
    }
    
    private void initCorrelationID() {
        jmsCorrelationID =  JMSMessageReflector.getJMSCorrelationID(messageObject);
    }
	
	/**
	 * Calls the getters rather than the fields, so printing an instance can trigger the lazy type
	 * and destination lookups.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("JMSMessage [");
		builder.append("messageType=").append(getMessageType());
		builder.append(", destination= [").append(getDestination());
		builder.append(']');
		builder.append(']');
		return builder.toString();
	}
	
}
