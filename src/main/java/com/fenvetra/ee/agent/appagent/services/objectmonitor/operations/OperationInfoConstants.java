package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/**
 * Names shared by the agent operations (deep size, object content, log upload, thread dump) that
 * the controller asks the object monitoring service to run.
 */
public class OperationInfoConstants
{
    /**
     * These are the keys under which an operation's identifiers are passed.
     */
    public static final String OPERATION_ID = "operationId";
    public static final String OPERATION_TYPE = "operationType";
    public static final String ACTION_GUID = "actionGUID";
    public static final String EVENT_GUID = "eventGuid";
    public static final String RSD_GUID = "rsdGuid";
    public static final String POLICY_ID = "policyId";
    public static final long NO_DURATION = 0L;
}
