/*
 * Shared names for Vert.x event-bus instrumentation: the internal classes and methods that are
 * intercepted, the labels stored as the exit call's address type, the system and environment
 * property names with their async and sync values, and a minimum controller version for async
 * exits.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.util.version.ControllerVersion;

public interface VertxMessageConstants {

    String MESSAGE_RECEIVE_CLASSNAME = "io.vertx.core.eventbus.impl.HandlerRegistration";
    String MESSAGE_RECEIVE_METHOD = "deliver";
    String MESSAGE_SEND_CLASSNAME = "io.vertx.core.eventbus.impl.EventBusImpl";
    String MESSAGE_SEND_METHOD = "sendOrPubInternal";
    String MESSAGE_REPLY_CLASSNAME = "io.vertx.core.eventbus.impl.MessageImpl";
    String MESSAGE_REPLY_METHOD = "sendReply";

    /**
     * Stored as the address type when the intercepted method is the send method.
     */
    String MESSAGE_SEND_ADDRESS_TYPE = "address";
    /**
     * Stored as the address type for sendReply and reply calls.
     */
    String MESSAGE_REPLY_ADDRESS_TYPE = "replier-address";

    /**
     * A method name treated the same as MESSAGE_REPLY_METHOD when choosing the address.
     */
    String REPLY = "reply";

    String VERTX_EVENTBUS_EXIT_CALL_TYPE_SYS_PROP = "appdynamics.vertx.eventbus.exit.type";
    String VERTX_EVENTBUS_EXIT_CALL_TYPE_ENV_PROP = "APPDYNAMICS_VERTX_EVENTBUS_EXIT_TYPE";

    String VERTX_EVENTBUS_EXIT_CALL_TYPE_ASYNC = "async";
    String VERTX_EVENTBUS_EXIT_CALL_TYPE_SYNC = "sync";

    ControllerVersion VERTX_EVENTBUS_ASYNC_EXIT_MIN_VERSION = new ControllerVersion(25, 10, 0);
}
