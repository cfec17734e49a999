/*
 * Holds the method and class names used to reach Vert.x 4 event bus classes and their header
 * methods by name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

public final class VertxV4MessageConstants
{

    /**
     * Empty constructor to prevent instantiation.
     */
    private VertxV4MessageConstants()
    {

    }


    /**
     * Names of the header read, set, add and remove methods.
     */
    public static final String GET_HEADERS = "getHeaders";

    public static final String SET_HEADER = "set";
    public static final String ADD_HEADER = "addHeader";
    public static final String REMOVE_HEADER = "remove";

    /**
     * Consumer class and its receive method, kept as a class-and-method pair like the reply
     * handler pair below.
     */
    public final static String MESSAGE_CONSUMER_IMPL_CLASS =
            "io.vertx.core.eventbus.impl.MessageConsumerImpl";
    public final static String DO_RECEIVE_METHOD = "doReceive";

    public final static String REPLY_HANDLER_CLASS =
            "io.vertx.core.eventbus.impl.ReplyHandler";
    public final static String REPLY_METHOD =  "reply";
    public static final String REPLY_HANDLER = "io.vertx.core.eventbus.impl.ReplyHandler";

}
