package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandFailedListenerInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * commandFailed of the asynchronous and reactive drivers' command listener: the kept exit call is
 * reported with the command's error, as for the synchronous driver.
 */
@Singleton
public class MongoDBAsyncExitInterceptor extends MongoDBCommandFailedListenerInterceptor {

    @Inject
    public MongoDBAsyncExitInterceptor(ErrorMonitor errorMonitor, CommandEventUtil commandEventUtil) {
        // The error reporting and exit-call handling are inherited unchanged. Only the id and the
        // name are overridden.
        super(errorMonitor, commandEventUtil);
    }

    @Override
    public int getInterceptorId() {
        // This overrides the inherited interceptor id with -1. getName gives this subclass its own
        // name.
        return -1;
    }

    @Override
    public String getName() {
        return "com.fenvetra.mongo.MongoDBAsyncExitInterceptor";
    }
}
