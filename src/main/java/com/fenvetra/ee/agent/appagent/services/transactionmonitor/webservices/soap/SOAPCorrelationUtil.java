package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Iterator;

/**
 * Reads and writes correlation headers as SOAP header elements of a SAAJ SOAPMessage, by
 * reflection on the SAAJ API (javax.xml.soap or jakarta.xml.soap alike).
 */
public class SOAPCorrelationUtil {

    private SOAPCorrelationUtil() {
    }

    /**
     * The text of the first header element with that local name, or null.
     */
    public static String readHeader(Object soapMessage, String headerName) throws Exception {
        Object header = ReflectionUtility.invokeSimpleGetter(soapMessage, "getSOAPHeader");
        if (header == null) {
            return null;
        }
        Object elements = ReflectionUtility.invokeMethod(header, "examineAllHeaderElements");
        if (!(elements instanceof Iterator)) {
            return null;
        }
        Iterator<?> it = (Iterator<?>) elements;
        while (it.hasNext()) {
            Object element = it.next();
            Object name = ReflectionUtility.invokeSimpleGetter(element, "getElementQName");
            // headerName must not be null here. Names are compared through QNameUtil.getName.
            if (headerName.equals(QNameUtil.getName(name))) {
                Object value = ReflectionUtility.invokeSimpleGetter(element, "getValue");
                return value == null ? null : value.toString();
            }
        }
        return null;
    }

    /**
     * Adds a header element of that name with the value as text, creating the SOAP header when
     * the envelope has none, and saves the changes to the message.
     */
    public static void addHeaderToSOAPMessage(Object soapMessage, String headerName, String value) throws Exception {
        Object part = ReflectionUtility.invokeSimpleGetter(soapMessage, "getSOAPPart");
        Object envelope = ReflectionUtility.invokeSimpleGetter(part, "getEnvelope");
        Object header = ReflectionUtility.invokeSimpleGetter(envelope, "getHeader");
        // An envelope with no header gets a new one.
        if (header == null) {
            header = ReflectionUtility.invokeMethod(envelope, "addHeader");
        }
        Object uri = ReflectionUtility.invokeSimpleGetter(envelope, "getNamespaceURI");
        Object prefix = ReflectionUtility.invokeSimpleGetter(envelope, "getPrefix");
        // The name takes the envelope's own prefix and namespace URI.
        Object name = ReflectionUtility.invokeMethod(envelope, "createName", new Class[]{String.class, String.class, String.class},
                new Object[]{headerName, prefix, uri});
        Class<?> nameType = null;
        // addHeaderElement is looked up by its parameter type, so the SAAJ Name interface the name
        // implements is needed, not its concrete class. The last matching interface wins.
        for (Class<?> intf : name.getClass().getInterfaces()) {
            if (intf.getName().endsWith(".soap.Name")) {
                nameType = intf;
            }
        }
        if (nameType == null) {
            // The fallback loads Name through the name's own class loader without initializing it.
            // It picks jakarta or javax from the implementation's package.
            nameType = Class.forName(name.getClass().getName().startsWith("jakarta") ? "jakarta.xml.soap.Name" : "javax.xml.soap.Name",
                    false, name.getClass().getClassLoader());
        }
        Object element = ReflectionUtility.invokeMethod(header, "addHeaderElement", new Class[]{nameType}, new Object[]{name});
        ReflectionUtility.invokeMethod(element, "addTextNode", new Class[]{String.class}, new Object[]{value});
        // Writes the header change into the message.
        ReflectionUtility.invokeMethod(soapMessage, "saveChanges");
    }
}
