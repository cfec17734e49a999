package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

/**
 * Marks the classes that handle the MongoDB driver's command events.
 */
public interface MongoDBConstants {
}
