package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.boot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AClassNameFilter;

/**
 * Limits the message listener rule to application listeners: the providers' and containers' own
 * listener classes, which only hand messages on to the application's listener, are left out so a
 * message does not start a transaction twice.
 */
public class JMSClassNameFilter extends AClassNameFilter {

    /**
     * Each prefix ends in a dot, so only whole package names match. The
     * "org.apache.activemq.artemis." entry is already covered by "org.apache.activemq.".
     */
    private static final String[] EXCLUDED_PREFIXES = {
            "org.apache.activemq.", "org.hornetq.", "org.apache.qpid.", "com.ibm.mq.", "com.ibm.msg.client.",
            "weblogic.jms.", "org.springframework.jms.listener.adapter.", "org.jboss.resource.adapter.jms.",
            "org.apache.activemq.artemis.", "com.sun.messaging."
    };

    public JMSClassNameFilter() {
    }

    @Override
    public boolean matchClassName(String className) {
        // A null class name is never matched.
        if (className == null) {
            return false;
        }
        for (String prefix : EXCLUDED_PREFIXES) {
            if (className.startsWith(prefix)) {
                return false;
            }
        }
        // Any class outside the listed packages is treated as an application listener.
        return true;
    }
}
