package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandSucceededListenerInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * commandSucceeded of the asynchronous and reactive drivers' command listener: the kept exit call
 * is reported as for the synchronous driver.
 */
@Singleton
public class MongoDBAsyncExitEndInterceptor extends MongoDBCommandSucceededListenerInterceptor {

    @Inject
    public MongoDBAsyncExitEndInterceptor(CommandEventUtil commandEventUtil) {
        // All reporting is inherited. Only the id and the name differ from the synchronous
        // interceptor.
        super(commandEventUtil);
    }

    @Override
    public int getInterceptorId() {
        // This overrides the inherited interceptor id with -1. getName gives this subclass its own
        // name.
        return -1;
    }

    @Override
    public String getName() {
        return "com.fenvetra.mongo.MongoDBAsyncExitEndInterceptor";
    }
}
