package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when an asynchronous driver operation is submitted (the operation is the invoked object):
 * the command's kept exit call is tracked against the operation.
 */
@Singleton
public class MongoDBProducerInterceptor extends AMongoDBAsyncTrackingInterceptor {

    @Inject
    public MongoDBProducerInterceptor() {
        super("MongoDBProducerInterceptor");
    }

    @Override
    protected Object getTrackingKey(Object invokedObject, Object[] paramValues) {
        // The operation itself is the key. MongoDBConsumerInterceptor looks up the same object
        // when it is invoked.
        return invokedObject;
    }
}
