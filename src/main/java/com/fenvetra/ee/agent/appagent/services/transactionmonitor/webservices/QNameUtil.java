package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * The local part of an XML qualified name, whether it comes as a javax.xml.namespace.QName, or
 * any object with getLocalPart(), or as the text form "{namespace}local".
 */
public class QNameUtil {

    private QNameUtil() {
    }

    public static String getName(Object qname) {
        if (qname == null) {
            return null;
        }
        try {
            // Any failure here falls back to the text form, whether the method is missing or the
            // getter throws. A null local part falls back the same way.
            Object localPart = qname.getClass().getMethod("getLocalPart").invoke(qname);
            if (localPart != null) {
                return localPart.toString();
            }
        } catch (Exception e) {
            // not a QName: use its text form
        }
        String text = qname.toString();
        int end = text.lastIndexOf('}');
        // "{urn:x}echo" gives "echo"; text with no closing brace is returned whole.
        return end >= 0 ? text.substring(end + 1) : text;
    }
}
