package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;

/**
 * Keys and values required for log injection
 *
 */
public interface LogGuidInjectionConstants {

    // Default MDC key to be used for request GUID injection
    String DEFAULT_MDC_KEY = "AD.requestGUID";

    // MDC keys to be used for metadata injection
    String MDC_KEY_APP_NAME = "appd_app_name";
    String MDC_KEY_TIER_NAME = "appd_tier_name";
    String MDC_KEY_NODE_ID = "appd_node_id";
    String MDC_KEY_BT_ID = "appd_bt_id";
    String MDC_KEY_REQUEST_GUID = "appd_request_guid";

    // Index values used for keys and values are same
    int MDC_APP_NAME_INDEX = 0;
    int MDC_TIER_NAME_INDEX = 1;
    int MDC_NODE_ID_INDEX = 2;
    int MDC_BT_ID_INDEX = 3;
    int MDC_REQUEST_GUID_INDEX = 4;
    // Number of metadata being injected in the MDC
    int NUM_ENRICHED_MDC = 5;

    // Format string used with legacy request GUID
    // Config in the form of "AD_REQUEST_GUID[%s]" for java and "AD_REQUEST_GUID[{0}]" for .Net
    String DEFAULT_FORMAT_STRING = "AD_REQUEST_GUID[" + (AgentProperties.getInstance().isDotNet() ? "{0}]" : "%s]");

    // Number of frameworks supported for log injection
    int NUM_FRAMEWORKS_SUPPORTED = 3;
    // Maximum number of attempts for injection that are failing
    int MAX_FRAMEWORK_FAIL_COUNT = 5;

    // Class names for MDC
    String LOG4J_MDC_CLASS_NAME = "org.apache.log4j.MDC";
    String SLF4J_MDC_CLASS_NAME = "org.slf4j.MDC";
    String LOG4J2_MDC_CLASS_NAME = "org.apache.logging.log4j.ThreadContext";

    // Injection method names for MDC
    String PUT_METHOD_NAME = "put";
    String REMOVE_METHOD_NAME = "remove";

    // Marker to indicate that the GUID being injected is encrypted
    String ENCRYPTED_GUID_MARKER = "z";
}
