package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

/**
 * A MongoDB command in progress, from the driver's command-started event to its succeeded or
 * failed event: the command name, the server's host and port, the database and the command's
 * BSON text. Between the two events it is kept in the transaction's request data store.
 */
public class MongoDBExitCall extends AGenericTypeCurrentExitCall implements RequestDataStoreMetadata {

    private final String command;
    private final String databaseName;
    private final String bson;

    public MongoDBExitCall(AFastTransactionExitPointInterceptor interceptor, String command, String host, String port,
                           String databaseName, String bson) {
        super(interceptor);
        // The command, database and BSON text are stored as given. Host and port go to the
        // superclass, and toString reads them back through getHost and getPort.
        this.command = command;
        this.databaseName = databaseName;
        this.bson = bson;
        setHostAndPort(host, port);
    }

    public String getCommand() {
        return command;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getBson() {
        return bson;
    }

    @Override
    public String toString() {
        // For example, "MongoDBExitCall[find on db1:27017/shop]".
        return "MongoDBExitCall[" + command + " on " + getHost() + ":" + getPort() + "/" + databaseName + "]";
    }
}
