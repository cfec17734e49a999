package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host;

/**
 * Names the messaging provider from the class name of one of its objects (a message, sender,
 * receiver or destination), by package.
 */
public final class JMSProviderResolver {

    public static final String UNKNOWN_VENDOR = "JMS";

    /**
     * The first matching prefix wins, so a longer prefix must stay above a shorter one it starts
     * with. The "org.apache.activemq.artemis." row has to stay above "org.apache.activemq.". Two
     * prefixes share one name.
     */
    private static final String[][] VENDORS = {
            {"org.apache.activemq.artemis.", "ActiveMQ Artemis"},
            {"org.apache.activemq.", "ActiveMQ"},
            {"org.hornetq.", "HornetQ"},
            {"com.ibm.mq.", "IBM MQ"},
            {"com.ibm.msg.client.", "IBM MQ"},
            {"com.ibm.ws.sib.", "WebSphere SIB"},
            {"weblogic.", "WebLogic"},
            {"com.tibco.", "TIBCO EMS"},
            {"org.apache.qpid.", "Qpid"},
            {"com.sun.messaging.", "OpenMQ"},
            {"com.rabbitmq.", "RabbitMQ"},
            {"com.solacesystems.", "Solace"},
            {"org.jboss.messaging.", "JBoss Messaging"},
            {"org.jboss.mq.", "JBoss MQ"},
            {"progress.message.", "SonicMQ"},
            {"com.swiftmq.", "SwiftMQ"},
            {"org.messaginghub.pooled.jms.", "Pooled JMS"},
    };

    private JMSProviderResolver() {
    }

    /**
     * The provider's name for the class, or "JMS" when the package is not known.
     */
    public static String getVendorName(String className) {
        // A null class name, or one that matches no prefix, gives "JMS".
        if (className != null) {
            for (String[] vendor : VENDORS) {
                if (className.startsWith(vendor[0])) {
                    return vendor[1];
                }
            }
        }
        return UNKNOWN_VENDOR;
    }

    /**
     * Whether the identifier (a provider class name or vendor name) is WebLogic's.
     */
    public static boolean isWeblogic(String providerIdentifier) {
        // The class-name prefix check is case-sensitive. The vendor-name check ignores case, so
        // "WEBLOGIC" also matches.
        return providerIdentifier != null
                && (providerIdentifier.startsWith("weblogic.") || providerIdentifier.equalsIgnoreCase("WebLogic"));
    }
}
