/*
 * Collects string and numeric constants used across the proxy code. They cover system property
 * names, class and method names kept as strings, configuration section names, and the keys and
 * default values for thread counts, queue sizes and service settings.
 */
package com.appdynamics.ee.agent.proxy;

public class ProxyConstants {
    /**
     * System property naming the interval for the request cache cleaner check.
     */
    public static final String REQUEST_CACHE_CLEANER_CHECK_INTERVAL_PROP = "appdynamics.proxy.requestcachecleanupinterval";
    public static final String AGENT_PROXY_SERVICE_CLASS = "com.appdynamics.ee.agent.proxy.AgentProxyService";
    public static final String AGENT_PROXY_CLASS = "com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager";

    /**
     * Nested classes are written in binary-name form with '$', the form Class.forName expects; a
     * dotted name would not resolve to the nested class.
     */
    public static final String CONFIG_REQUEST_CLASS = "appdynamics.pb.PHPAgentProtobufs$ConfigRequest";
    public static final String CONFIG_REQUEST_BUILDER_CLASS = "appdynamics.pb.PHPAgentProtobufs$ConfigRequest$Builder";
    /**
     * Method names given as plain strings, meant to pair with the class names above.
     */
    public static final String NEW_BUIDER_METHOD = "newBuilder";
    public static final String SET_LAST_VERSION_METHOD = "setLastVersion";
    public static final String BUILD_METHOD = "build";
    public static final String GET_CONFIG_METHOD = "getConfig";
    public static final String GET_INSTANCE_METHOD = "getInstance";

    public static final String SHUTDOWN_PROXY_NODE_METHOD = "shutdownProxyNode";

    /**
     * System properties naming the TCP ports for requests and for reporting.
     */
    public static final String PROXY_TCP_REQUEST_PORT_PROP = "appdynamics.proxy.tcpRequestPort";
    public static final String PROXY_TCP_REPORTING_PORT_PROP = "appdynamics.proxy.tcpReportingPort";

    /**
     * Fully qualified ZeroMQ Java class names kept as strings rather than as class references.
     */
    public static final String ZAUTH_CLASS = "org.zeromq.ZAuth";
    public static final String ZCERT_CLASS = "org.zeromq.ZCert";
    public static final String ZCONFIG_CLASS = "org.zeromq.ZConfig";
    public static final String ZCONTEXT_CLASS = "org.zeromq.ZContext";

    /**
     * Upper-case names identifying configuration sections, kept together so every user shares the
     * same spelling.
     */
    public static final class Config {

        public static final String TX_INFO_NAME = "TXINFO";
        public static final String TX_CONFIG_NAME = "TXCONFIG";
        public static final String BACKEND_INFO_NAME = "BACKENDINFO";
        public static final String ERROR_CONFIG_NAME = "ERRORCONFIG";
        public static final String CALLGRAPH_CONFIG_NAME = "CALLGRAPHCONFIG";
        public static final String EUM_CONFIG_NAME = "EUMCONFIG";
        public static final String COMMAND_NAME = "COMMAND";
    }

    /**
     * The thread count keys and the two async queue size keys each have a default in Defaults,
     * under the same name with a _default suffix.
     */
    public static final class Keys {

        //Thread count keys
        public static final String async_req_thread_count = "async-req-thread-count";
        public static final String async_msg_thread_count = "async-msg-thread-count";
        public static final String control_req_thread_count = "control-req-thread-count";
        public static final String shutdown_req_thread_count = "shutdown-req-thread-count";

        //Queue size keys
        public static final String async_req_queue_size = "async-req-queue-size";
        public static final String async_msg_queue_size = "async-msg-queue-size";
        public static final String control_req_queue_size = "control-req-queue-size";
    }

    /**
     * Thread counts and queue sizes are ints, while the service defaults are strings such as "no",
     * "30" and "60000", so code reading them must convert them from text.
     */
    public static final class Defaults {
        //Thread count defaults
        public static final int async_req_thread_count_default = 5;
        public static final int async_msg_thread_count_default = 3;
        public static final int control_req_thread_count_default = 1;
        public static final int shutdown_req_thread_count_default = 1;

        //Queue size defaults
        public static final int async_req_queue_size_default = 5000;
        public static final int async_msg_queue_size_default = 5000;

        //Service defaults
        public static final String shutdown_service_enabled_default = "no";
        public static final String shutdown_service_interval_default = "30";
        public static final String shutdown_service_missed_interval_default = "9";
        public static final String request_cache_cleanup_interval_default = "60000";

    }
}
