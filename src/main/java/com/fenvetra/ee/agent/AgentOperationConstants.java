package com.fenvetra.ee.agent;

/**
 * A list of keys to specify information for Agent Operations.
 */
public interface AgentOperationConstants
{

    /**
     * Action names that route an operation to the app, database or machine agent.
     */
    final static String APP_AGENT_OPERATION_ACTION = "app_agent_operation";
    final static String DB_AGENT_OPERATION_ACTION = "db_agent_operation";
    final static String MACHINE_AGENT_OPERATION_ACTION = "machine_agent_operation";

    final static String EVENT_GUID = "event-guid";

    final static String RSD_GUID = "rsd-guid";

    final static String ACTION_GUID = "action-guid";

    final static String NODE_ID = "node-id";

    final static String POLICY_ID = "policy-id";

    // operation name
    final static String OPERATION_THREAD_DUMP = "OPERATION_THREAD_DUMP";

    // how many thread dump samples should be generated to detect stalls
    final static String NUMBER_OF_THREAD_DUMP_SAMPLES = "number-of-thread-dump-samples";

    // the sampling interval for producing the thread dumps, in milliseconds
    final static String THREAD_DUMP_SAMPLING_INTERVAL_IN_MILLIS = "thread-dump-sampling-interval-in-millis";

    // The fullpath to the script
    final static String SCRIPT_PATH_KEY = "script-path";
    // The arguments to the script
    final static String SCRIPT_ARGS_KEY = "script-args";
    // The timeout to conclude the script is hanging and kill it
    final static String TIMEOUT_IN_MINUTES_KEY = "timeout-in-minutes";
    // comma separated list of the absolute path of the log files that need to
    // be captured.
    final static String LOG_PATHS_TO_CAPTURE_KEY = "log-paths-to-capture";

    /**
     * ACTION_NAME below has the same value, so both constants name the same action.
     */
    final static String OPERATION_LOCAL_SCRIPT = "run-local-script";

    // Param action = run-local-script
    final static String ENV_VAR_PREFIX = "ENV_";
    /**
     * Each key gets the ENV_ prefix, so for example APP_ID is "ENV_APP_ID".
     */
    final static String APP_ID = ENV_VAR_PREFIX + "APP_ID";
    final static String APP_NAME = ENV_VAR_PREFIX + "APP_NAME";
    final static String EN_TIME = ENV_VAR_PREFIX + "EVENT_TIME";
    final static String PRIORITY = ENV_VAR_PREFIX + "PRIORITY";
    final static String SEVERITY = ENV_VAR_PREFIX + "SEVERITY";
    final static String EN_ID = ENV_VAR_PREFIX + "EVENT_ID";
    final static String EN_TYPE = ENV_VAR_PREFIX + "EVENT_TYPE";
    final static String ENVIRONMENT = ENV_VAR_PREFIX + "ENVIRONMENT";
    final static String SYSTEM_PROPERTIES = ENV_VAR_PREFIX + "SYSTEM_PROPERTIES";
    final static String STARTUP_OPTIONS = ENV_VAR_PREFIX + "STARTUP_OPTIONS";
    final static String METAINFO = ENV_VAR_PREFIX + "METAINFO";
    final static String AFFECTED_ENTITY = ENV_VAR_PREFIX + "AFFECTED_ENTITY";

    /**
     * Flag that says whether the script's output is returned with the result.
     */
    final static String CAPTURE_SCRIPT_OUTPUT_KEY = "capture-script-output";
    /**
     * Placeholder in a path that stands for the machine agent directory.
     */
    final static String MACHINE_AGENT_MARKER = "${machine.agent.directory}";

    /**
     * Key under which a script's exit code is reported.
     */
    final static String EXIT_CODE = "exit-code";
    final static String ACTION_NAME = "run-local-script";

    // comma separated list of the  absolute path of the log file
    // for which no matching files are found.
    final static String LOG_PATHS_NOT_FOUND_KEY = "log-paths-not-found";

    final static String SCRIPT_OUTPUT_HEADER = "script-output-header";

    // A unique identifier of the operation/request
    final static String OPERATION_ID = "operation-id";
    
    // The subdirectory inside machine agent root called 'local-scripts'
    final static String MACHINE_AGENT_JAIL = "local-scripts";

    /**
     * JMX Action related constants
     */
    final static String MBEAN="jmx-action-mbean-name";
    final static String ATTRIBUTE="jmx-action-attribute-name";
    final static String JMX_OPERATION_NAME="jmx-action-operation";
    final static String JMX_OPERATION_VALUE="jmx-action-operation-value";
    final static String JMX_OPERATION_RESULT="jmx-operation-result";
    final static String FILE_UPLOAD_REQUEST_NAME = "File Upload Request";
    
    /**
     * Same value as OPERATION_ID, so both constants read the same entry.
     */
    final static String PARAM_OPERATION_ID = "operation-id";
    final static String PARAM_ACTION = "action";
    
	final static String ACTION_STATUS = "execute-action-status";
	
	/**
	 * Logger name prefix with a trailing dot, so a suffix can be appended directly.
	 */
	final static String RUNBOOK_LOG_CONTEXT = "com.fenvetra.ops.runbook.";
	
	 /**
	  * Format string with two %s slots, for the name and then the value, for example
	  * "[name,value]=[timeout,abc]".
	  */
	 final static String CONFIG_ERROR_MSG_name_value = "Invalid action config [name,value]=[%s,%s]";
}
