package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads IBM MQ's native objects by reflection (no MQ classes at compile time): the name of a
 * queue or topic (com.ibm.mq.MQQueue / MQTopic, through MQManagedObject.getName() or its "name"
 * field), trimmed of the blanks MQ pads names with.
 */
@Singleton
public class MQReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.MQReflector");

    @Inject
    public MQReflector() {
    }

    /**
     * The destination's name, or null when it cannot be read.
     */
    public String getMQDestinationName(Object mqDestination) {
        if (mqDestination == null) {
            return null;
        }
        Object name = null;
        try {
            // The getter is tried first; only an exception from it falls back to the field, so a
            // getter that returns null gives null without the field being read.
            name = ReflectionUtility.invokeMethod(mqDestination, "getName");
        } catch (Exception e) {
            try {
                name = ReflectionUtility.getField(mqDestination, "name", true);
            } catch (Exception e2) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to read the name of MQ destination " + mqDestination.getClass().getName(), e2);
                }
            }
        }
        // MQ pads names with blanks, so "Q1      " comes back as "Q1".
        return name == null ? null : name.toString().trim();
    }
}
