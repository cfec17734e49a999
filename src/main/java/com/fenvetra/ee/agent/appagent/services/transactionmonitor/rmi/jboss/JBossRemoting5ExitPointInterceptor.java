/*
 * Records a JBoss Remoting 5 client call as an RMI exit point, using the first argument of the
 * intercepted method as the client request. From that request it reads the invoked Method, the
 * destination URI and the context-data map, each through a reflective getter path. The correlation
 * header is put into that context-data map. The request returned by getHeaderCarrier is the
 * carrier that setHeaderOnCarrier expects. For OpenTelemetry the same map is wrapped in a
 * JbossRemotingRequestPropagator, or a no-op propagator is used when no map is found.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.appdynamics.opentelemetry.api.NoOpPropagator;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;

import javax.inject.Singleton;

@Singleton
public class JBossRemoting5ExitPointInterceptor extends ARMIExitPointInterceptor {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemoting5ExitPointInterceptor");
    private static final String NAME = "com.fenvetra.JBossRemoting5ExitPointInterceptor";
    private static final String DESCRIPTION = "exit.jboss.Remoting5";
    /**
     * Getter paths resolved reflectively against the client request; each starts from
     * getClientInvocationContext().
     */
    private static final String METHOD_INFO = "getClientInvocationContext().methodInfo.method";
    private static final String CONTEXT_DATA = "getClientInvocationContext().getContextData()";
    private static final String GET_DESTINATION = "getClientInvocationContext().getDestination()";
    protected static final String PUT = "put";

    public JBossRemoting5ExitPointInterceptor() {

    }

    public JBossRemoting5ExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
        super(constructorArgs);
    }

    @Override
    protected boolean isTransactionCorrelator() {
        return true;
    }

    @Override
    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
        // The Method comes from getInvokedMethodObject. When it cannot be read, the fixed name
        // "Unknown" is reported instead.
        Method m = getInvokedMethodObject(env);
        if (m == null) {
            logger.error("Error in getting bean and method name info for JBoss server");
            return "Unknown";
        } else {
            // For example, a method doWork declared on class OrderBean gives "OrderBean.doWork".
            return m.getDeclaringClass().getSimpleName() + "." + m.getName();
        }
    }

    @Override
    protected Method getInvokedMethodObject(MethodExecutionEnvironment env) {
        Method m = null;
        // A missing, empty or null first argument leaves m null, which getInvokedBeanAndMethod
        // turns into "Unknown".
        if (env.getParamValues() != null && env.getParamValues().length > 0 && env.getParamValues()[0] != null) {
            Object clientRequest = env.getParamValues()[0];
            m = (Method) ReflectionUtility.invokeSimpleGetterRecursiveWithString(clientRequest, METHOD_INFO);
        }
        return m;
    }

    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        Object payloadHolder;
        if (env.getParamValues() != null && env.getParamValues().length > 0 && env.getParamValues()[0] != null) {
            payloadHolder = env.getParamValues()[0];
        } else {
            payloadHolder = null;
        }

        return payloadHolder;
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        // A null context yields the disabling correlation header rather than one built from a
        // transaction.
        String transactionHeader = (context != null)
                ? txMonitor.getTxCorrelator().getCorrelationHeader(context)
                : txMonitor.getTxCorrelator().getDisablingCorrelationHeader();
        return transactionHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object payloadHolder, String headerName, String headerValue) {
        // The class is captured before the try so the reflection error log can name it.
        Class payloadHolderClass = payloadHolder.getClass();
        try {
            // The header is written into the invocation's context-data map by calling its
            // put(Object, Object) reflectively, so it travels with the request.
            Map payload = (Map) ReflectionUtility.invokeSimpleGetterRecursiveWithString(payloadHolder, CONTEXT_DATA);
            ReflectionUtility.invokeMethod(payload, PUT, Types.OBJECT_OBJECT_CLASS_ARRAY, new Object[]{headerName, headerValue});
        } catch (ReflectionException re) {
            // Reflection errors flagged as cached are not logged again.
            if (!re.isCached()) {
                logger.error("Error in accessing 'put' method on " + payloadHolderClass.getName() + ": " + re);
            }
        } catch (Exception e) {
            logger.error("Error in adding header to jboss remoting5 request, payloadHolder : " + payloadHolder, e);
        }
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues) {
        // The propagator works on the same context-data map that setHeaderOnCarrier writes to.
        Object carrier = getPropagationCarrier(paramValues);
        if (carrier != null) {
            return new JbossRemotingRequestPropagator(carrier);
        } else {
            return NoOpPropagator.INSTANCE;
        }
    }

    /**
     * Returns null when there is no first argument or it is null, which selects the no-op
     * propagator.
     */
    private Object getPropagationCarrier(Object[] paramValues) {

        if (paramValues != null && paramValues.length > 0) {
            Object payloadHolder = paramValues[0];
            if (payloadHolder != null) {
                return ReflectionUtility.invokeSimpleGetterRecursiveWithString(payloadHolder, CONTEXT_DATA);
            }
        }
        return null;
    }

    @Override
    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env) {
        // DEFAULT is returned when the destination is null or is not a URI.
        RMIServerInfo result = RMIServerInfo.DEFAULT;
        try {
            URI destinationURI = getDestinationURI(env);
            if (destinationURI != null) {
                // A URI with host h and port 8080 gives ("h", "8080", "jboss-remoting5"). A URI
                // with no port makes getPort return -1, so the port string is "-1".
                result = new RMIServerInfo(destinationURI.getHost(), String.valueOf(destinationURI.getPort()), "jboss-remoting5");
            } else {
                logger.debug("Failed to get host and port info: socket address is null.");
            }
        } catch (ClassCastException cce) {
            // A ClassCastException thrown by the cast in getDestinationURI is logged here, and
            // DEFAULT is kept.
            logger.error(cce);
        }
        return result;
    }

    private URI getDestinationURI(MethodExecutionEnvironment env) {
        if (env.getParamValues() != null && env.getParamValues().length > 0) {
            return (URI) ReflectionUtility.invokeSimpleGetterRecursiveWithString(env.getParamValues()[0], GET_DESTINATION);
        }
        return null;
    }

    @Override
    protected String provideCorrelationHeader() {
        // Takes the current transaction from the monitor itself rather than receiving a context,
        // and has no null branch like produceCorrelationHeader.
        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        return txMonitor.getTxCorrelator().getCorrelationHeader(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

}
