/*
 * Static helpers that read and write JMS messages and destinations through reflection, naming
 * javax.jms or jakarta.jms types only as strings. Type checks test the object against interface
 * names, and the readers wrap single reflective calls, swallowing ReflectionException and
 * returning a default such as null, an empty string or false. setHeader writes a string property
 * and, when the message is read-only and the sender's package is allowed, falls back to copying
 * and restoring all properties; one static flag turns that fallback off after its first failure.
 * initDestination classifies a destination and names it through readQueue, readTopic and
 * readDestination, filling the JMSDestination the caller passes in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSDestination;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSProviderResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyTypeHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class JMSMessageReflector extends JMSConstants {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSMessageReflector");
    /**
     * Parameter signature (String, String) used to find setStringProperty(name, value).
     */
    public static final Class[] STRING_SETTER_CLASS_PARAM = new Class[]  {String.class, String.class};
    /**
     * Parameter signature (String) shared by the property getters, propertyExists, itemExists and
     * the map message getters.
     */
    private static final Class[] STRING_GETTTER_CLASS_PARAM = new Class[]  {String.class};

    /**
     * Wrapper classes returned by getMessageClass for javax.jms messages.
     */
    private static final Class<?> TEXT_MESSAGE_CLASS = TextMessage.class;
    private static final Class<?> MAP_MESSAGE_CLASS = MapMessage.class;
    private static final Class<?> JAVA_JMS_MESSAGE_CLASS = JavaJMSMessage.class;

    /**
     * Errors about read-only messages go to this separately named logger instead of the class
     * logger.
     */
    public static final String REWRITING_LOGGER_CONTEXT = "com.fenvetra.tm.jms.ReadonlyRewriting_JMSMessageReflector";
    private static final IADLogger rewritingLogger = ADLoggerFactory.getLogger(REWRITING_LOGGER_CONTEXT);

	private JMSMessageReflector() {
	}
	
	/**
	 * Throws IllegalArgumentException when isJMSMessage returns false, including when the
	 * interface could not be loaded.
	 */
	public static void checkIfJMSMessage(Object o, boolean jakartaMessage) {
		if (!isJMSMessage(o, jakartaMessage)) {
			throw new IllegalArgumentException("Object " + o.getClass() + " not an instance of " + "javax.jms.Message");
		}
	}
	
	/**
	 * Only the interface for the chosen namespace is tested: javax.jms.Message when jakartaMessage
	 * is false, jakarta.jms.Message when it is true. A ClassNotFoundException counts as not a
	 * message, and at debug level the object's methods are printed to help diagnose it.
	 */
	public static boolean isJMSMessage(Object object, boolean jakartaMessage) {
		try {
			if(!jakartaMessage && !ReflectionUtility.isAssignableFrom("javax.jms.Message", object)) {
				return false;
			}
			if(jakartaMessage && !ReflectionUtility.isAssignableFrom("jakarta.jms.Message", object)) {
				return false;
			}
		} catch (ClassNotFoundException e) {
            logger.warn("Failed to load " + "javax.jms.Message" + " class with classloader of object: " + object.getClass() + ", Exception:" + e);
            if (logger.isDebugEnabled())
            {
                ReflectionUtility.printAllMethods(object.getClass());
            }
			return false;
        }
		
		
		return true;
	}

   /**
    * TextMessage is tested before MapMessage, and anything matching neither gets the generic
    * wrapper for its namespace.
    */
   public static Class getMessageClass(Object object, boolean jakartaMessaging) {
       
       if(!jakartaMessaging) {
           if (AgentReflectionUtility.implementsInterface(object.getClass(), "javax.jms.TextMessage")) {
               return TEXT_MESSAGE_CLASS;
           }
           if (AgentReflectionUtility.implementsInterface(object.getClass(), "javax.jms.MapMessage")) {
               return MAP_MESSAGE_CLASS;
           }
           return JAVA_JMS_MESSAGE_CLASS;
       } else {
           if (AgentReflectionUtility.implementsInterface(object.getClass(), "jakarta.jms.TextMessage")) {
               return JakartaTextMessage.class;
           }
           if (AgentReflectionUtility.implementsInterface(object.getClass(), "jakarta.jms.MapMessage")) {
               return JakartaMapMessage.class;
           }
           return JakartaMessage.class;
       }
       
       
   }
	
	/**
	 * Returns an empty string, not null, when the reflective call fails; a null returned by the
	 * message itself is passed through.
	 */
	public static String getJMSCorrelationID(Object o){
		String correlationID = "";
		try{
			correlationID = (String)ReflectionUtility.invokeSimpleGetter(o, "getJMSCorrelationID");
		} catch (ReflectionException e){
			if(!e.isCached()){
				logger.warn("error getting JMS correlation ID" + e.getMessage(),e);
			}
		}
		return correlationID;
	}
	
	
	public static String getStringProperty(Object messageObject, String name) {
		return (String) getMessageProperty(messageObject,JMSPropertyType.STRING,name);
	}
	
	
	
	/**
	 * The method name is "get" plus the helper ID of the type plus "Property", matching JMS
	 * Message getters such as getIntProperty(String). Returns null on failure, and logging goes
	 * through logMessagePropertyReflectionException only when the exception does not report
	 * isCached().
	 */
	public static Object getMessageProperty(Object message,JMSPropertyType jmsPropertyType, String propertyName) {
		Object propvalue = null;
	
		try{
			propvalue =  ReflectionUtility.invokeMethod(message,"get"+JMSPropertyTypeHelper.getID(jmsPropertyType)+"Property", STRING_GETTTER_CLASS_PARAM,new Object[] {propertyName});
		} catch (ReflectionException e) {
			if(!e.isCached()){
				logMessagePropertyReflectionException(e, propertyName, logger);
			}
		}
		
		return propvalue;
	}
	
	/**
	 * Calls the MapMessage body getter named "get" plus the helper ID, with no "Property" suffix.
	 * Unlike getMessageProperty, a failure returns an empty string rather than null.
	 */
	public static Object getMapMessageValue(Object messageObject,JMSPropertyType keyTypeJMS, String name) {
		Object value= "";
		try {
			value= ReflectionUtility.invokeMethod(messageObject, "get" + JMSPropertyTypeHelper.getID(keyTypeJMS),
					STRING_GETTTER_CLASS_PARAM, new Object[] {name});
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logMessagePropertyReflectionException(e, name, logger);
			}
		}
			
		return value;
	}
	

	
	/**
	 * Returns false both when the property is absent and when the reflective call fails.
	 */
	public static boolean propertyExists(Object messageObject, String name){
		boolean propertyExists = false;
		try{
			propertyExists = (Boolean)ReflectionUtility.invokeMethod(messageObject,"propertyExists", STRING_GETTTER_CLASS_PARAM, new Object[] {name});
		}catch(ReflectionException e){
			if(!e.isCached()){
				logger.warn("error checking message property ["+ name +"] -"+e.getMessage(),e); 
			}
		} 
		return propertyExists;
	}
	
	/**
	 * Checks whether the map message contains the named item; returns false if the check fails.
	 */
	public static boolean itemExistsInMapMessage(Object messageObject, String name){
		boolean itemExists = false;
		try{
			itemExists = (Boolean)ReflectionUtility.invokeMethod(messageObject,"itemExists", STRING_GETTTER_CLASS_PARAM, new Object[] {name});
		}catch(ReflectionException e){
			if(!e.isCached()){
				logger.warn("error checking map message property ["+ name +"] -"+e.getMessage(),e);
			} 
		}
		return itemExists;
	}
	
	/**
	 * Returns an empty string on failure, while a null text from the message is passed through.
	 */
	public static String getTextMessageText(Object textMessage){
		String text = ""; 
		try{
			text = (String)ReflectionUtility.invokeSimpleGetter(textMessage, "getText");
		}catch (ReflectionException e){
			if(!e.isCached()){
				logger.warn("error getting text message [" + e.getMessage(), e);
			}
		}
		return text;
	}
    
    /**
     * @param invokedObject the object instance of the JMS message sender, used to determine whether the class re-write is allowed
     * @param message the message being affected
     * @param transHeaderName the header name to be used
     * @param transHeader the transaction information to be used as the header
     */
    public static void setHeader(Object invokedObject, Object message, String transHeaderName, String transHeader) {
        setHeader(invokedObject, message, transHeaderName, transHeader, logger);
    }
    
    /**
     * @param invokedObject the object instance of the JMS message sender, used to determine whether the class re-write is allowed
     * @param message the message being affected
     * @param transHeaderName the header name to be used
     * @param transHeader the transaction information to be used as the header
     * @param methodLogger a reference to the appropriate logger
     *
     */
    public static void setHeader(Object invokedObject, Object message, String transHeaderName, String transHeader, IADLogger methodLogger) {
        // Only a ReflectionException whose cause is javax.jms.MessageNotWriteableException leads
        // to the rewrite path; any other cause is just logged.
        try {
            setStringProperty(message, transHeaderName, transHeader);
        } catch (ReflectionException e) {

            try {
                if (e.getCause() != null && ReflectionUtility.isAssignableFrom("javax.jms.MessageNotWriteableException", e.getCause())) {

                    Set<String> allowedPackages = JMSExitPointDelegate.getPackagesWhichAllowRewriting();
                    // With a null sender the package name stays empty, so rewriting happens only
                    // if the allowed set holds an empty string.
                    String packageName = "";
                    if ( invokedObject != null ) {
                        packageName = invokedObject.getClass().getPackage().getName();
                    }
                    if (methodLogger.isDebugEnabled()) {
                        methodLogger.debug("Checking to see if the invoked object [" + (invokedObject == null ? "<null>" : invokedObject.getClass()) + "] is in the set of packages which allow overwriting: " + allowedPackages);
                    }

                    // The match is on the exact package name, so subpackages of an allowed package
                    // are not allowed.
                    if (allowedPackages.contains(packageName)) {
                        methodLogger.debug("Attempting to set header on read-only JMS message");
                        setHeaderWithRewriting(message, transHeaderName, transHeader);
                    } else {
                        if (!e.isCached()){
                            rewritingLogger.error("MessageNotWriteableException caught while setting transaction header. To attempt modification of the read-only JMS message," +
                                    " add the object's package (" + packageName + ") to the " + "jms-packages-allowed-for-rewriting" + " node property.");
                        }
                    }

                } else {
                    // unknown exception, log it out
                    if (!e.isCached()){
                        methodLogger.warn("Error setting transaction header [" + transHeader + "] -"+e.getMessage(),e);
                    }
                }
            } catch (ClassNotFoundException cnfe) {
                methodLogger.warn("Error in checking for MessageNotWriteableException cause", e);
            }

        }
    }

    /**
     * Static and never cleared, so one failed rewrite turns rewriting off for every later message
     * in this class loader.
     */
    private static boolean sawErrorWhileRewriting = false;   // Do not spam with errors if it will not work
    /**
     * This assumes preliminary checks to see if it should continue. If so, it will attempt to rewrite the header on an otherwise
     * read-only JMS message. Original properties of the message will remain, except for the addition of the transaction header
     * and the transaction header name. If the problem persists, exceptions will be logged but eaten.
     */
    private static void setHeaderWithRewriting(Object message, String transHeaderName, String transHeader) {

        if (sawErrorWhileRewriting) {
            return;
        }

        try {
            // Every property is copied out before clearing, because clearProperties removes them
            // all; under the JMS API it also makes the properties writable again.
            Enumeration propNames = (Enumeration) ReflectionUtility.invokeMethod(message, "getPropertyNames") ;
            HashMap<String, Object> copiedProps = new HashMap<String, Object>();

            while(propNames.hasMoreElements()) {
                final String propName = (String) propNames.nextElement();
                Object val = ReflectionUtility.invokeMethod(message, "getObjectProperty", Types.STRING_CLASS_ARRAY, new Object[] {propName});
                copiedProps.put(propName, val);
            }

            ReflectionUtility.invokeMethod(message, "clearProperties");

            // Values are written back with setObjectProperty, so each keeps the wrapper type
            // getObjectProperty returned.
            for (Iterator iterator = copiedProps.keySet().iterator(); iterator.hasNext(); ) {
                String propName = (String) iterator.next();
                ReflectionUtility.invokeMethod(message, "setObjectProperty", Types.STRING_OBJECT_CLASS_ARRAY, new Object[] {propName, copiedProps.get(propName)});
            }

            // The header is written last, once the message is writable and the old properties are
            // back.
            setStringProperty(message, transHeaderName, transHeader);
        } catch (ReflectionException e) {
            // Any failure in the copy, clear or restore steps sets the flag, so later calls return
            // at once.
            sawErrorWhileRewriting = true;
            if (!e.isCached()) {
                logger.error("error setting header with message copy [" + transHeader + "] -" + e.getMessage(), e);
            }
        }

    }

    public static void setStringProperty(Object o, String name, String value) throws ReflectionException {
        ReflectionUtility.invokeMethod(o, "setStringProperty", STRING_SETTER_CLASS_PARAM, new Object[] {name, value});
    }

    public static MessageType getMessageType(Object messageObject) {



        // Only the javax.jms interface names are tested here, and a message matching neither
        // interface is reported as OBJECT.
        if (AgentReflectionUtility.implementsInterface(messageObject.getClass(), "javax.jms.TextMessage")) {
            return MessageType.TEXT;
        } else if (AgentReflectionUtility.implementsInterface(messageObject.getClass(), "javax.jms.MapMessage")) {
            return MessageType.TEXT;
        } else {
            return MessageType.OBJECT;
        }


    }

    /**
     * Returns the shared UNKNOWN_DESTINATION constant, not the passed-in jmsDestination, when
     * nothing can be resolved. With a null destination but a listener, both names become the
     * listener's simple class name plus ".onMessage", for example "OrderListener.onMessage", with
     * type UNKNOWN.
     */
    public static JMSDestination initDestination(Object messageListener, Object destination, JMSDestination jmsDestination, String providerIdentifier, String invoctedMethodName, boolean jakartaMessaging) {

        if (destination == null ) {
            if(messageListener!=null){
                String msgLsnrname = messageListener.getClass().getSimpleName()+ ".onMessage";
                jmsDestination.init(MessageDestinationType.UNKNOWN,msgLsnrname,msgLsnrname);
                return jmsDestination;
            }
            return JMSDestination.UNKNOWN_DESTINATION;
        }
        
        boolean isTopic = false;
        boolean isQueue = false;
        boolean isTempQueue = false;
        boolean isTempTopic = false;
        
        // On WebLogic the temporary flags stay false, so temporary destinations there are handled
        // as an ordinary queue or topic.
        if (JMSProviderResolver.isWeblogic(providerIdentifier)) {
            // WebLogic destinations report their kind through isQueue/isTopic
			try{
				// The getter result goes through String.valueOf and parseBoolean, so a null or
				// non-boolean result reads as false.
				isQueue=Boolean.parseBoolean((String.valueOf(ReflectionUtility.invokeSimpleGetter(destination, "isQueue"))));
				isTopic=Boolean.parseBoolean((String.valueOf(ReflectionUtility.invokeSimpleGetter(destination, "isTopic"))));
			}catch(ReflectionException e){
				if(!e.isCached()){
					logger.warn("Error in determining destination type destination class name :"+destination.getClass().getName(), e);
				} 
			}
        } else {
			try {
				isTopic=isClassOfTypeTopic(destination,jakartaMessaging);
				isQueue=isClassOfTypeQueue(destination,jakartaMessaging);
				isTempQueue=isClassOfTypeTempQueue(destination,jakartaMessaging);
				isTempTopic=isClassOfTypeTempTopic(destination,jakartaMessaging);
		   
				// Without this, a destination implementing both interfaces would take the queue
				// branch, because isQueue is tested before isTopic below; when the method is
				// "publish" it is named as a topic instead.
				if (isTopic && isQueue && "publish".equals(invoctedMethodName))
				{
					// a destination that is both topic and queue counts as a topic when published to
					isQueue = false;
				}
			} catch (ClassNotFoundException cnfe) {
				logger.warn("Failed to load JMS class", cnfe);
            }
		}

        if (logger.isDebugEnabled()) {
			logger.debug("For JMS server :" + providerIdentifier + ": isQueue :" + isQueue + ": isTopic :" + isTopic + ":");
		}

        // Temporary checks come first because TemporaryQueue and TemporaryTopic extend Queue and
        // Topic, so a temporary destination also passes the plain checks. It gets a fixed name
        // rather than its generated one.
        if (isTempQueue) {
        	return readDestination(messageListener,jmsDestination, "Temporary Queue", MessageDestinationType.QUEUE, providerIdentifier);
        }
        if (isTempTopic) {
        	return readDestination(messageListener,jmsDestination, "Temporary Topic", MessageDestinationType.TOPIC, providerIdentifier);
        }
        if (isQueue) {
            return readQueue(messageListener, destination, jmsDestination, providerIdentifier);
        }
        if (isTopic) {
            return readTopic(messageListener, destination, jmsDestination, providerIdentifier);
        }

        return JMSDestination.UNKNOWN_DESTINATION;
	}
	
	private static boolean isClassOfTypeTopic(Object destinationObject,boolean jakartaMessaging) throws ClassNotFoundException {
    		Class jmsTopicClass=null;
    		if(!jakartaMessaging){
    			jmsTopicClass=Class.forName("javax.jms.Topic", true, destinationObject.getClass().getClassLoader());
    		}
    		else{
    			jmsTopicClass=Class.forName("jakarta.jms.Topic", true, destinationObject.getClass().getClassLoader());
    		} 
    		return jmsTopicClass.isAssignableFrom(destinationObject.getClass());
    }
    
    private static boolean isClassOfTypeQueue(Object destinationObject,boolean jakartaMessaging) throws ClassNotFoundException {
    	Class jmsQueueClass=null;
		if(!jakartaMessaging){
			jmsQueueClass=Class.forName("javax.jms.Queue", true, destinationObject.getClass().getClassLoader());
		}
		else{
			jmsQueueClass=Class.forName("jakarta.jms.Queue", true, destinationObject.getClass().getClassLoader());
		} 
		return jmsQueueClass.isAssignableFrom(destinationObject.getClass());
    	}

	private static boolean isClassOfTypeTempTopic(Object destinationObject,boolean jakartaMessaging) throws ClassNotFoundException {
		Class jmsTopicClass=null;
		if(!jakartaMessaging){
			jmsTopicClass=Class.forName("javax.jms.TemporaryTopic", true, destinationObject.getClass().getClassLoader());
		}
		else{
			jmsTopicClass=Class.forName("jakarta.jms.TemporaryTopic", true, destinationObject.getClass().getClassLoader());
		} 
		return jmsTopicClass.isAssignableFrom(destinationObject.getClass());
	}
	
	private static boolean isClassOfTypeTempQueue(Object destinationObject,boolean jakartaMessaging) throws ClassNotFoundException {
		Class jmsQueueClass=null;
		if(!jakartaMessaging){
			jmsQueueClass=Class.forName("javax.jms.TemporaryQueue", true, destinationObject.getClass().getClassLoader());
		}
		else{
			jmsQueueClass=Class.forName("jakarta.jms.TemporaryQueue", true, destinationObject.getClass().getClassLoader());
		} 
		return jmsQueueClass.isAssignableFrom(destinationObject.getClass());
	}

	/**
	 * On failure the name stays an empty string and is still passed on to readDestination.
	 */
	private static JMSDestination readTopic(Object messageListener,Object destination, JMSDestination jmsDestination, String providerIdentifier) {
        String topicName = "";
        try {
            topicName = (String)ReflectionUtility.invokeSimpleGetter(destination, "getTopicName");
        } catch (ReflectionException e) {
        	if(!e.isCached()){
        		logger.warn("error getting topic name "+ e.getMessage(),e);
        	}
        } 
        return readDestination(messageListener,jmsDestination, topicName, MessageDestinationType.TOPIC, providerIdentifier); 
    }

    private static JMSDestination readQueue(Object messageListener,Object destination, JMSDestination jmsDestination, String providerIdentifier) {
    	String queueName = "";
        try {
            queueName = (String)ReflectionUtility.invokeSimpleGetter(destination, "getQueueName");
        } catch (ReflectionException e) {
        	if(!e.isCached()){
        		logger.error("error getting queue name "+ e.getMessage(),e);
        	}
        }
        return readDestination(messageListener,jmsDestination, queueName, MessageDestinationType.QUEUE, providerIdentifier);
    }
    
    
    
    /**
     * Markers at which a listener's simple class name is cut, so generated suffixes stay out of
     * the logical destination name.
     */
    private static final List<String> classNamesToBeTrimmed=Arrays.asList("$$Lambda$", "$$$endpoint");

	private static JMSDestination readDestination(Object messageListener,JMSDestination jmsDestination, String destinationName,
			MessageDestinationType destinationType, String providerIdentifier) {
        // Keeps only the text after the last '!'; for "Module!Orders" that gives "Orders", and a
        // name without '!' is kept whole because lastIndexOf returns -1.
        if (JMSProviderResolver.isWeblogic(providerIdentifier)){
			destinationName = destinationName.substring(destinationName.lastIndexOf('!')+1, destinationName.length());
		} 
        String logicalDestinationName = null;
        // Only listeners whose class name passes canAddJMSListenerForBTnaming get the
        // "listener:destination" form.
        if(messageListener != null && JMSMessageConfiguration.canAddJMSListenerForBTnaming(messageListener.getClass().getName())) {
        	String messageListenerClassName =  messageListener.getClass().getSimpleName();
        	// Only the first marker found is cut: "OrderListener$$Lambda$12/0x1" becomes
        	// "OrderListener", which gives the logical name "OrderListener:Orders".
        	for(String classNameToBeTrimmed : classNamesToBeTrimmed){
        		if(messageListenerClassName.contains(classNameToBeTrimmed)){
        			messageListenerClassName = messageListenerClassName.substring(0, messageListenerClassName.indexOf(classNameToBeTrimmed));
        			break;
        		}
        	}
        	 logicalDestinationName = 
        			messageListenerClassName+":" + destinationName;
        	 if (logger.isDebugEnabled()) {
     			logger.debug("Destination Name resolved to " + destinationName);
     		}
     		
        }
        // The logical name, when present, is passed as the first name and the plain destination
        // name as the second; otherwise the plain name is passed as both.
        if (logicalDestinationName != null) {
            return jmsDestination.init(destinationType, logicalDestinationName, destinationName);
        } else {
            return jmsDestination.init(destinationType, destinationName, destinationName);
        }
	} 
	
	/**
	 * Only the message of the cause's own cause is checked; shallower or deeper causes containing
	 * the marker still get logged as warnings.
	 */
	protected static void logMessagePropertyReflectionException(ReflectionException re, String propertyName, IADLogger adLogger) {

        // silently eat any exceptions that look like this:
        // Caused by: java.lang.reflect.InvocationTargetException
        //     at sun.reflect.NativeMethodAccessorImpl
        // Caused by: javax.jms.JMSException
        // 2471: msg0-header oprn failed desc-javax.naming.OperationNotSupportedException: Push subscribers are not allowed to perform this operation.
        //    at com.tibco.tibjms.TibjmsMsg._checkWriteAccess(TibjmsMsg.java:2904)
        Throwable reCause = re.getCause();
        if ( reCause != null ) {
            Throwable reNestedCause = reCause.getCause();
            if ( reNestedCause != null ) {
                String reNestedCauseString = reNestedCause.getMessage();
                if ( reNestedCauseString != null && reNestedCauseString.contains("2471") ) {
                    return;
                }
            }
        }
        adLogger.warn("error getting message property ["+ propertyName +"] -"+re.getMessage(),re);
    }
}
