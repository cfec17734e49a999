package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when an asynchronous driver operation is handed its result callback (the last argument): the
 * command's kept exit call is tracked against the callback, so the callback's thread can end it.
 */
@Singleton
public class MongoDBStorePayloadInterceptor extends AMongoDBAsyncTrackingInterceptor {

    @Inject
    public MongoDBStorePayloadInterceptor() {
        super("MongoDBStorePayloadInterceptor");
    }

    @Override
    protected Object getTrackingKey(Object invokedObject, Object[] paramValues) {
        // The callback is taken to be the last argument. With no arguments, nothing is tracked.
        return paramValues == null || paramValues.length == 0 ? null : paramValues[paramValues.length - 1];
    }
}
