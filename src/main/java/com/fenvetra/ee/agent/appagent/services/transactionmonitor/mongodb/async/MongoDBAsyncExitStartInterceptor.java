package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandStartListenerInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * commandStarted of the asynchronous and reactive drivers' command listener: the command's exit
 * call is built and kept as for the synchronous driver.
 */
@Singleton
public class MongoDBAsyncExitStartInterceptor extends MongoDBCommandStartListenerInterceptor {

    @Inject
    public MongoDBAsyncExitStartInterceptor(CommandEventUtil commandEventUtil) {
        // Building and keeping the exit call are inherited. Unlike the end and failure subclasses,
        // the inherited interceptor id is kept, and only the name differs.
        super(commandEventUtil);
    }

    @Override
    public String getName() {
        return "com.fenvetra.mongo.MongoDBAsyncExitStartInterceptor";
    }
}
