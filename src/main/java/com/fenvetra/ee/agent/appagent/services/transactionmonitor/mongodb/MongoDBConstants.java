package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

/**
 * Names shared by the MongoDB interceptors: the generic exit type their calls are reported under
 * and the driver's command event type.
 */
public interface MongoDBConstants {
    String MONGO_DB_EXIT_TYPE = "Mongo DB";
    String COMMAND_EVENT_CLASS = "com.mongodb.event.CommandEvent";
}
