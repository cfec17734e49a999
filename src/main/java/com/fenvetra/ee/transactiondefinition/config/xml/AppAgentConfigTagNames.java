/*
 * Constant strings for the application configuration XML that the agent sends to the controller,
 * made up of element names plus a few literal tag fragments. The interface has no methods and
 * extends TagNames, so an implementer sees these constants alongside the inherited ones. Most
 * values are lowercase hyphenated names; APPLICATION_CONFIGURATION_SUFFIX is camel case. Each
 * field is a compile-time constant, so users embed its value when compiled, and changing a value
 * means recompiling every user.
 */
package com.fenvetra.ee.transactiondefinition.config.xml;

import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;

/**
 * Tag names for the application config which is combination of multiple meta data being sent by the agent
 * to the controller.
 */
public interface AppAgentConfigTagNames extends TagNames{

    /**
     * Interface fields are implicitly public, static and final, so these modifiers change nothing;
     * the five id names all end in -id.
     */
    public static final String APPLICATION_ID="application-id";
    public static final String COMPONENT_ID="component-id";
    public static final String MACHINE_ID="machine-id";
    public static final String SERVER_ID="server-id";
    public static final String VENDOR_ID="vendor-id";

    /**
     * Two distinct values; code comparing tag names has to tell app-agent-init from
     * app-agent-reregistration by their full text.
     */
    public final static String APP_AGENT_INIT="app-agent-init";
    public final static String APP_AGENT_REREGISTRATION="app-agent-reregistration";
    
    public final static String FULL_CONFIG_UPDATE_REQUESTED="full-config-update-requested";

    public final static String UNIQUE_HOST_IDENTIFIER="unique-host-identifier";
    public final static String INSTALL_DIR="install-dir";

    public final static String OS_INFO="os-info";
    public final static String JVM_INFO="jvm-info";
    public final static String JVM_ARGS="jvm-args";
    /**
     * The value auto-naming-mode does not follow the constant's name, so searching the XML for the
     * name finds nothing; search for the value instead.
     */
    public final static String AUTO_RESOLUTION="auto-naming-mode";

    // using a common suffix for all the configurations
    // associated with the application
    public final static String APPLICATION_CONFIGURATION_SUFFIX="applicationConfiguration";

    /**
     * Used as a pair with the next constant, whose value is this one with a tier-vs- prefix added.
     */
    public final static String TRANSACTION_MONITORING_SERVICE="transaction-monitoring-service";
    /**
     * Contains the previous value, so a contains or ends-with test on
     * transaction-monitoring-service also matches this name; use an exact comparison.
     */
    public final static String TIER_VS_TRANSACTION_MONITORING_SERVICE="tier-vs-transaction-monitoring-service";

    public final static String IP_CONFIGURATION="ip-configuration";
    /**
     * The value is snapshot-configuration, without the -service ending the constant name suggests;
     * the next value inserts -on-demand before -configuration.
     */
    public final static String SNAPSHOT_CONFIGURATION_SERVICE="snapshot-configuration";
	public final static String SNAPSHOT_ON_DEMAND_CONFIGURATION_SERVICE="snapshot-on-demand-configuration";
    public final static String AGENT_PROXY_SERVICE="agent-proxy-service";
    @Deprecated
    public final static String BACKEND_RESOLUTION_SERVICE="backend-resolution-service";
    public final static String NEW_BACKEND_RESOLUTION_SERVICE="new-backend-resolution-service";
    /**
     * bt-sla-config and bt-sla-configuration differ only in their ending; BT_CONFIG_SERVICE holds
     * the longer one even though its name has no SLA in it.
     */
    public final static String BT_SLA_CONFIG="bt-sla-config";
    public final static String BT_CONFIG_SERVICE="bt-sla-configuration";
    /**
     * Differs from the previous value only by -continuing, so an exact match is needed to tell the
     * two apart.
     */
    public final static String BT_CONTINUING_CONFIG_SERVICE="bt-continuing-sla-configuration";
    public final static String BT_EXCLUDE_CONFIGURATION="bt-exclude-configuration";
    /**
     * Repeats the tier-vs- prefix pattern on bt-exclude-configuration.
     */
    public final static String TIER_VS_BT_EXCLUDE_CONFIGURATION="tier-vs-bt-exclude-configuration";
    public final static String BT_BACKGROUND_CONFIGURATION="bt-background-configuration";
    /**
     * bt-excludes and bt-exclude differ only by the trailing s, and so do excluded-packages and
     * excluded-package further down.
     */
    public final static String BT_EXCLUDES="bt-excludes";
    public final static String BT_EXCLUDE="bt-exclude";
    /**
     * component-ip-mapping contains ip-mapping from the next constant, so only exact comparisons
     * keep them separate.
     */
    public final static String COMPONENT_IP_MAPPING="component-ip-mapping";
    public final static String IP_MAPPING="ip-mapping";
    /**
     * snapshot-config is a different name from snapshot-configuration held by
     * SNAPSHOT_CONFIGURATION_SERVICE.
     */
    public final static String SNAPSHOT_CONFIG="snapshot-config";
    public final static String COMPONENT="component";
    public final static String NODE_COMPONENT_ID="node-component-id";
    public final static String IP="ip";
    public final static String PORT="port";
    /**
     * The bare element name; the two constants that follow wrap it in angle brackets.
     */
    public static final String TIME_STAMP="time-stamp";
    
    /**
     * These are complete tags with brackets, so TIME_STAMP_START_TAG + "42" + TIME_STAMP_END_TAG
     * gives <time-stamp>42</time-stamp>.
     */
    public static final String TIME_STAMP_START_TAG="<time-stamp>";
    public static final String TIME_STAMP_END_TAG="</time-stamp>";
    /**
     * Built on the same text as IP_CONFIGURATION, so the bare name and these tags must change
     * together.
     */
    public static final String IP_CONFIGURATION_START_TAG="<ip-configuration>";
    public static final String IP_CONFIGURATION_END_TAG="</ip-configuration>";
    public static final String TRANSACTION_CONFIG_TIME_STAMP="transaction-config-time-stamp";
    /**
     * Again the tier-vs- prefix on the previous value.
     */
    public static final String TIER_VS_TRANSACTION_CONFIG_TIME_STAMP="tier-vs-transaction-config-time-stamp";
    

    //JMX monitoring config
    public static final String JMX_CONFIG_TIME_STAMP="jmx-config-time-stamp";
    /**
     * jmx-domains, jmx-config, jmx-updated-config and jmx-deleted-config are four separate names;
     * jmx-config is a prefix of none of the others.
     */
    public static final String JMX_DOMAINS="jmx-domains";
    public static final String JMX_CONFIG="jmx-config";
    public static final String JMX_UPDATED_CONFIG="jmx-updated-config";
    public static final String JMX_DELETED_CONFIG="jmx-deleted-config";



    /**
     * The spelling varies: this value uses time-stamp while the next two use timestamp, so tag
     * matching must use the exact text.
     */
    public static final String IP_CONFIG_TIME_STAMP="ip-config-time-stamp";
    public final static String BT_CONFIG_TIMESTAMP="bt-config-timestamp";
    public final static String BT_CONFIG_NON_ORIGINATING_TIMESTAMP="bt-config-non-originating-timestamp";
    /**
     * There is no closing bracket, so "<transaction" is a prefix both of transaction start tags
     * with attributes and of "<transaction-group", and a text search for it finds both; the end
     * tags are complete.
     */
    public final static String TRANSACTION_START_TAG="<transaction";
    public final static String TRANSACTION_END_TAG="</transaction>";
    public final static String TRANSACTION_GROUP_START_TAG="<transaction-group";
    public final static String TRANSACTION_GROUP_END_TAG="</transaction-group>";
    /**
     * Open-ended like the transaction start tag, so attributes can follow before a closing
     * bracket.
     */
    public final static String EXCLUDES_START_TAG="<excludes";
    public final static String EXCLUDES_END_TAG="</excludes>";
    /**
     * A single double-quote character; for example TRANSACTION_START_TAG + " id=" + QUOTE + "7" +
     * QUOTE + ">" gives <transaction id="7">.
     */
    public final static String QUOTE="\"";
    /**
     * The value is business-transactions, not a name built from the constant's words, and both
     * tags are complete.
     */
    public final static String TRANSACTION_DEFINITION_CONFIG_START_TAG="<business-transactions>";
    public final static String TRANSACTION_DEFINITION_CONFIG_END_TAG="</business-transactions>";
    
    // callgraph configuration tag names... 
    public final static String COMPONENT_IP_CONFIG="component-ip-config";
    /**
     * The SLA policy names sit in one XML vocabulary with the others here, so each value must stay
     * unique.
     */
    public final static String SLA_POLICY="sla-policy";
    public final static String ON_WARNING="on-warning";
    public final static String MAX="max";
    public final static String DURATION_IN_MIN="duration-in-min";
    public final static String OCCURRENCE_POLICY="occurrence-policy";
    public final static String FREQUENCY="frequency";
    public final static String TIME_POLICY="time-policy";
    public final static String FREQUENCY_IN_MIN="frequency-in-min";
    public final static String ID="id";
    public final static String COLLECT="collect";
    public final static String TIME_THRESHOLD="time-threshold";
    public final static String ERROR_THRESHOLD="error-threshold";
    public final static String BT_SLAS="bt-slas";
    public final static String BT_SLA="bt-sla";
    /**
     * The four threshold names combine warning or critical with time or error, and they differ
     * from time-threshold and error-threshold above.
     */
    public final static String WARNING_TIME_THRESHOLD="warning-time-threshold";
    public final static String WARNING_ERROR_THRESHOLD="warning-error-threshold";
    public final static String CRITICAL_TIME_THRESHOLD="critical-time-threshold";
    public final static String CRITICAL_ERROR_THRESHOLD="critical-error-threshold";
    /**
     * Spelled with timestamp and hyphens, unlike the camel-case APPLICATION_CONFIGURATION_SUFFIX.
     */
    public final static String APPLICATION_CONFIGURATION_TIMESTAMP="application-configuration-timestamp";
    public static final String CALLGRAPH_CONFIGURATION_SERVICE="callgraph-configuration-service";
    /**
     * The values name a map keyed by application name, and neither value follows its constant's
     * name.
     */
    public static final String APPLICATION_WIDE_CONFIGURATION_MAP="application-name-vs-app-wide-configuration-map"; 
    public static final String APPLICATION_CONFIG_TIMESTAMP_MAP="application-name-vs-config-timestamps"; 
    public static final String CALL_GRAPH_CONFIG="call-graph-config"; 
    public static final String SLA_QUIET_TIME="sla-quiet-time";
    public static final String SAMPLING_RATE="sampling-rate";
    public static final String SHOW_RAW_SQL="show-raw-sql";
    public static final String HOTSPOTS_ENABLED="hotspots-enabled";
    /**
     * Plural and singular forms differ only by the trailing s, as with always-show-packages and
     * always-show-package.
     */
    public static final String EXCLUDED_PACKAGES="excluded-packages";
    public static final String EXCLUDED_PACKAGE="excluded-package";
    public static final String ALWAYS_SHOW_PACKAGES="always-show-packages";
    public static final String ALWAYS_SHOW_PACKAGE="always-show-package";
    
	/**
	 * Same plural and singular pattern: backend-tiers and backend-tier.
	 */
	public static final String BACKEND_TIERS                          = "backend-tiers";
	public static final String BACKEND_TIER                           = "backend-tier";
        

	// Tier Identity
	public static final String TIER_IDENTITY                          = "tier-id-properties";


	// Node element
	public static final String NODE                                   = "node";


	//snapshot collection policy config timestamp

	public static final String SNAPSHOT_COLLECTION_POLICY_CONFIG_TIME_STAMP="snapshot-collection-policy-config-time-stamp";

        //  BT error configuration
        public static final String ERROR_CONFIGURATION = "bt-error-configuration";
        
        /**
         * Together with bt-error-configuration, the two BT settings differ only in their middle
         * word.
         */
        public static final String STALL_CONFIGURATION = "bt-stall-configuration";

	// Instrumentation level for the agent
	public static final String INSTRUMENTATION_LEVEL = "instrumentation-level";

	// Server Version
	public static final String SERVER_VERSION 			= "server-version";

	// Edition associated with an account.
	public static final String ACCOUNT_EDITION			= "account-edition";

    public static final String USE_NEW_ASYNC_ACTIVITY_TRACKING = "use-new-async-activity-tracking";

	// the agent version
	public static final String AGENT_VERSION			= "agent-version";

	public static final String NODE_NAME_PREFIX = "node-name-prefix";

	public static final String REUSE_NODE_NAME = "reuse-node-name";

	public static final String EPHEMERAL_NODE = "ephemeral-node";

    /**
     * app-error-configuration is distinct from the bt-error-configuration value held by
     * ERROR_CONFIGURATION.
     */
    public static final String APP_ERROR_CONFIGURATION = "app-error-configuration";
    public static final String CUSTOM_LOGGER_DEFINITIONS = "custom-logger-definitions";
    public static final String CUSTOM_LOGGER_DEFINITION = "custom-logger-definition";
    public static final String CONTROLLER_VERSION = "controller-version";
    public static final String CONTROLLER_PROFILE = "controller-profile";

    /**
     * DISABLE holds the bare word disable, so an exact comparison is needed to avoid matching
     * longer names.
     */
    public static final String DISABLE = "disable";
    public static final String METHOD_PARAM_EXCEPTION_INDEX = "method-param-exception-index";
    public static final String POJO_METHOD_DEFINITION = "pojo-method-definition";
    public static final String METHOD_PARAMETER_TYPES = "method-parameter-types";
    public static final String METHOD_INVOCATION_DATA_MATCH_CONDITIONS = "method-invocation-data-match-conditions";
    public static final String METHOD_INVOCATION_DATA_MATCH_CONDITION = "method-invocation-data-match-condition";
    public static final String MATCH_PATTERN = "match-pattern";
    public static final String STRING_MATCH = "string-match";
    public static final String EXTENDED_MATCH_TYPE = "extended-match-type";
    public static final String EXTENDED_MATCH_PATTERN = "extended-match-pattern";
    public static final String METHOD_DATA_GATHERER_CONFIG = "method-data-gatherer-config";
    public static final String GATHERER_TYPE = "gatherer-type";
    /**
     * RETURN_VALUE and POSITION are separate names within the method data gatherer vocabulary.
     */
    public static final String RETURN_VALUE = "return-value";
    public static final String POSITION = "position";
    public static final String OBJECT_DATA_TRANSFORMER = "object-data-transformer";
    public static final String TRANSFORMER_TYPE = "transformer-type";
    public static final String USE_TO_STRING = "use-to-string";
    public static final String OBJECT_STATE_GETTER_METHODS = "object-state-getter-methods";
    public static final String FIELD_NAME = "field-name";
    public static final String USER_DEFINED_NAME = "user-defined-name";
    /**
     * ITEM holds the generic name item, which carries no meaning on its own outside its parent
     * element.
     */
    public static final String ITEM = "item";

	// custom exit point configuration
	public static final String CUSTOM_EXIT_POINT_CONFIGURATION = "custom-exit-point-configurations";
	/**
	 * Plural and singular names, definitions and definition, differ only by the trailing s.
	 */
	public static final String CUSTOM_EXIT_POINT_DEFINITIONS = "custom-exit-point-definitions";
	public static final String CUSTOM_EXIT_POINT_DEFINITION = "custom-exit-point-definition";
	public static final String INSTRUMENTATION_POINT = "instrumentation-point";
	public static final String APPLY_FOR_ALL_TRANSACTIONS = "apply-for-all-transactions";
	public static final String BUSINESS_TRANSACTION_IDS = "business-transaction-ids";
	public static final String DATA_GATHERER_CONFIGURATIONS = "data-gatherer-configurations";
	/**
	 * data-gatherer-config also appears inside method-data-gatherer-config, so substring tests can
	 * confuse the two.
	 */
	public static final String DATA_GATHERER_CONFIG = "data-gatherer-config";

	// custom POCO data gatherer configuration
	public static final String POCO_DATA_GATHERERS = "poco-data-gatherers";
	public static final String POCO_DATA_GATHERER = "poco-data-gatherer";
	/**
	 * The last name in the POCO gatherer group.
	 */
	public static final String EXIT_POINT_IDENTIFIERS = "exit-point-identifiers";

	// custom InfoPoint gatherer configuration
	public static final String INFO_POINT_GATHERER_CONFIGS = "info-point-gatherer-configs";
	public static final String INFO_POINT_GATHERER_CONFIG = "info-point-gatherer-config";
	public static final String INFO_POINT_METRIC_DEFINITIONS = "info-point-metric-definitions";
	public static final String INFO_POINT_METRIC_DEFINITION = "info-point-metric-definition";
	public static final String METRIC_ID = "metric-id";
	/**
	 * metric-time-rollup-type is distinct from the metric-id value above it.
	 */
	public static final String METRIC_TIME_ROLLUP_TYPE = "metric-time-rollup-type";

	//async txn configs
	public static final String ASYNC_TRANSACTION_CONFIGS = "async-transaction-configs";
	// for async txn configuration change
	public static final String ASYNC_TRANSACTION_CONFIG_CHANGE_TIMESTAMP = "async-transaction-configs-change-timestamp";
	/**
	 * The value abbreviates to conf and uses timestamp; the text, not the name, has to match the
	 * XML.
	 */
	public static final String AUTO_DISCOVERY_BACKEND_CONFIG_TIMESTAMP = "auto-discovery-backend-conf-timestamp";

	public static final String EUM_CONFIGURATION = "eum-configuration";

	public static final String ACCOUNT_PROFILE_TIMESTAMP = "account-profile-timestamp";
	public static final String ACCOUNT_PROFILE			 = "account-profile";
	/**
	 * The value is contextual-logging, without the enabled part of the constant name.
	 */
	public static final String CONTEXTUAL_LOGGING_ENABLED = "contextual-logging";

	public static final String PROCESS_SNAPSHOT_REQUESTS = "process-snapshot-requests";
	/**
	 * The constant name says SNAPSHOTS, but the value uses the singular
	 * process-snapshot-request-timestamp.
	 */
	public static final String PROCESS_SNAPSHOTS_REQUEST_TIMESTAMP = "process-snapshot-request-timestamp";

    /**
     * The constant names end in _CONFIG, but the values are just account-guid and controller-guid.
     */
    public static final String ACCOUNT_GUID_CONFIG = "account-guid";
    public static final String CTRL_GUID_CONFIG    = "controller-guid";

    // discovered transactions limit
    public static final String DISCOVERED_BT_LIMIT    = "discovered-bt-limit";

    public static final String ANALYTICS_CONFIG = "analytics-config";
    public static final String ANALYTICS_CONFIG_TIMESTAMP = "analytics-config-timestamp";
    public static final String FEDERATION_CONFIG = "federation-config";
    public static final String FEDERATION_CONFIG_TIMESTAMP = "federation-config-timestamp";
    /**
     * federation-config-exists starts with federation-config, so only exact comparisons tell it
     * apart from the previous two names.
     */
    public static final String FEDERATION_CONFIG_EXISTS_FLAG = "federation-config-exists";


    /**
     * Deprecated constants still compile and keep their values; each use triggers a compiler
     * warning.
     */
    @Deprecated
    public static final String NPM_CONFIG = "npm-config";
    @Deprecated
    public static final String NPM_CONFIG_TIMESTAMP = "npm-config-timestamp";

    /**
     * Request and response names share the netviz-config- prefix and are deprecated as well.
     */
    @Deprecated
    public static final String NETVIZ_CONFIG_REQUEST = "netviz-config-request";
    @Deprecated
    public static final String NETVIZ_CONFIG_RESPONSE = "netviz-config-response";

    /**
     * A -timestamp variant follows each analytics name, as with analytics-config and
     * federation-config.
     */
    public static final String ANALYTICS_DYNAMIC_SVC_CONFIG = "analytics-dynamic-service-config";
    public static final String ANALYTICS_DYNAMIC_SVC_CONFIG_TIMESTAMP = "analytics-dynamic-service-config-timestamp";

    /**
     * The bt-type-conversion names follow the same pairing of a config name with its -timestamp
     * variant.
     */
    public static final String ANALYTICS_BT_TYPE_CONVERSION_CONFIG = "analytics-bt-type-conversion-config";
    public static final String ANALYTICS_BT_TYPE_CONVERSION_CONFIG_TIMESTAMP = "analytics-bt-type-conversion-config-timestamp";


    // agent supported features
    public static final String AGENT_SUPPORTED_FEATURES = "agent-supported-features";

	// Tags for application/node level tags Map.
	public static final String TAGS = "tags";
}
