package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * A RabbitMQ publish in progress: the exchange and routing key (the first two arguments of
 * Channel.basicPublish) and the broker's host and port, read from the channel's connection.
 */
public class RabbitMqCurrentExitCall extends CurrentExitCall {

    private final String exchange;
    private final String routingKey;
    private final String host;
    private final String port;

    public RabbitMqCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, Object channel, Object[] paramValues) {
        super(interceptor);
        // A missing or null argument becomes "", so exchange and routing key are never null. "" is
        // also the name of RabbitMQ's default exchange.
        this.exchange = paramValues != null && paramValues.length > 0 && paramValues[0] != null ? paramValues[0].toString() : "";
        this.routingKey = paramValues != null && paramValues.length > 1 && paramValues[1] != null ? paramValues[1].toString() : "";
        String h = null;
        String p = null;
        try {
            Object connection = ReflectionUtility.invokeMethod(channel, "getConnection");
            Object address = connection == null ? null : ReflectionUtility.invokeMethod(connection, "getAddress");
            // getHostName() may do a reverse DNS lookup when the address holds only an IP.
            if (address instanceof java.net.InetAddress) {
                h = ((java.net.InetAddress) address).getHostName();
            } else if (address != null) {
                h = address.toString();
            }
            // If getPort fails after the address was read, the host is kept and only the port
            // stays null.
            Object portValue = connection == null ? null : ReflectionUtility.invokeMethod(connection, "getPort");
            p = portValue == null ? null : portValue.toString();
        } catch (Exception e) {
            // a channel without a readable connection leaves host and port unknown
        }
        this.host = h;
        this.port = p;
    }

    public String getExchange() {
        return exchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
