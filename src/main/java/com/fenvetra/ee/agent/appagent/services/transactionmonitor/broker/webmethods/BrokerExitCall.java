package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * A message published to a webMethods broker (or Universal Messaging) in progress: the broker's
 * host and name and the destination (the document type or destination id).
 */
public class BrokerExitCall extends CurrentExitCall {

    private final String destination;
    private final String brokerHost;
    private final String brokerName;

    public BrokerExitCall(AFastTransactionExitPointInterceptor interceptor, String destination, String brokerHost,
                          String brokerName) {
        super(interceptor);
        this.destination = destination;
        this.brokerHost = brokerHost;
        this.brokerName = brokerName;
    }

    /**
     * For a BrokerClient publish: the event's type name is the destination, the client gives the
     * broker's host and name.
     */
    public BrokerExitCall(AFastTransactionExitPointInterceptor interceptor, Object brokerEvent, Object brokerClient) {
        // Each value is read reflectively; a null object or a failing getter leaves it null.
        this(interceptor, call(brokerEvent, "getTypeName"), call(brokerClient, "getBrokerHost"), call(brokerClient, "getBrokerName"));
    }

    private static String call(Object target, String getter) {
        if (target == null) {
            return null;
        }
        try {
            Object value = ReflectionUtility.invokeMethod(target, getter);
            // Non-string values are kept as their toString.
            return value == null ? null : value.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public String getDestination() {
        // Only null is replaced; an empty destination stays empty.
        return destination == null ? DispatcherMessageUtils.UNKNOWN_DESTINATION : destination;
    }

    public String getBrokerHost() {
        return brokerHost;
    }

    public String getBrokerName() {
        return brokerName;
    }

    /**
     * "Broker: name@host, Destination: destination" for the snapshot.
     */
    public String getWmBrokerSnapshotDetailString() {
        // Host and name print as "null" when unknown; e.g. "Broker: b1@h, Destination: d".
        return "Broker: " + brokerName + "@" + brokerHost + ", Destination: " + getDestination();
    }
}
