package com.appdynamics.ee.agent.proxy.metrics;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Holds only a logger under the name com.fenvetra.tm.AMetricDataHolder and has no other
 * members.
 */
public class AMetricDataHolder {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AMetricDataHolder");

}
