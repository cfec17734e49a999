package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves a RabbitMQ publish to its backend: host, port, exchange and routing key, displayed as
 * "host:port/exchange/routingKey" with the parts that are known.
 */
public class RabbitMqBackendResolver extends AFastBackendResolver {

    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String EXCHANGE = "EXCHANGE";
    public static final String ROUTING_KEY = "ROUTING KEY";

    /**
     * One shared instance; the constructor is private, so getInstance() is the only way to get the
     * resolver.
     */
    private static final RabbitMqBackendResolver INSTANCE = new RabbitMqBackendResolver();

    private RabbitMqBackendResolver() {
    }

    public static RabbitMqBackendResolver getInstance() {
        return INSTANCE;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        return null;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        // Any other exit call kind yields no properties, and getRuntimeValue then returns null.
        if (!(exitCall instanceof RabbitMqCurrentExitCall)) {
            return null;
        }
        RabbitMqCurrentExitCall call = (RabbitMqCurrentExitCall) exitCall;
        // Insertion order is kept, so properties come out as HOST, PORT, EXCHANGE, ROUTING KEY.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        // Host and port are left out when the connection could not be read. Exchange and routing
        // key are always put, as empty strings when the publish had none.
        putIfKnown(properties, HOST, call.getHost());
        putIfKnown(properties, PORT, call.getPort());
        properties.put(EXCHANGE, call.getExchange());
        properties.put(ROUTING_KEY, call.getRoutingKey());
        return properties;
    }

    private static void putIfKnown(Map<String, String> properties, String key, String value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        // Properties are rebuilt from the exit call alone. The option's name is the lookup key, so
        // each constant must equal its identity option's name exactly, including the space in
        // "ROUTING KEY".
        Map<String, String> properties = generateIdentifyingProperties(invokedObject, null, null, null, null, null, exitCall);
        return properties == null ? null : properties.get(bio.getName());
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        StringBuilder sb = new StringBuilder();
        // Port is shown only together with a host. Host "mq1", port "5672", exchange "orders" and
        // key "new" give "mq1:5672/orders/new". Without a host this is "orders/new", and the
        // default exchange "" gives "mq1:5672//new".
        if (identifyingProperties.get(HOST) != null) {
            sb.append(identifyingProperties.get(HOST));
            if (identifyingProperties.get(PORT) != null) {
                sb.append(':').append(identifyingProperties.get(PORT));
            }
            sb.append('/');
        }
        sb.append(identifyingProperties.get(EXCHANGE)).append('/').append(identifyingProperties.get(ROUTING_KEY));
        return sb.toString();
    }
}
