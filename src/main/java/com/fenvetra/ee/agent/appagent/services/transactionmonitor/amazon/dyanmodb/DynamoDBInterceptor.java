package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AAWSBaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AWSRequestReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit call of a DynamoDB client operation (getItem, putItem, query, ...): an AWS exit call to
 * the client's endpoint whose snapshot shows the operation and the table it addresses.
 */
@Singleton
public class DynamoDBInterceptor extends AAWSBaseInterceptor {

    /**
     * getName returns this value.
     */
    private static final String NAME = "com.fenvetra.DynamoDBInterceptor";

    /**
     * An injected singleton, so one instance serves every DynamoDB call.
     */
    @Inject
    public DynamoDBInterceptor() {
        super();
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall snapshotExitCall) {
        // The v1 getter comes first and the v2 accessor second.
        String table = AWSRequestReader.read(paramValues, "getTableName", "tableName");
        // For example, putItem on table Orders gives "DynamoDB putItem Orders". With no table read
        // it gives "DynamoDB putItem".
        snapshotExitCall.setDetailString("DynamoDB " + methodName + (table == null ? "" : " " + table));
    }

    @Override
    public int getInterceptorId() {
        return -1;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "exit.amazon.DynamoDB";
    }
}
