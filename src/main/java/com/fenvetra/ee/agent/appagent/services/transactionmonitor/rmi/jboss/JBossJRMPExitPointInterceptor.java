/*
 * Instruments outgoing JBoss JRMP remote calls as RMI exit points by supplying the hooks that
 * ARMIExitPointInterceptor calls. The intercepted method's first argument is treated as the
 * invocation object. Its getPayload map receives the correlation header, and its getMethod result
 * names the called bean and method. The server host comes from the intercepted object's
 * getServerHostName getter, reported with protocol "jnp" and no port. Reflection failures are
 * logged unless the exception reports itself as cached, and then fall back to "Unresolved" or a
 * null server.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;
import java.util.Map;

public class JBossJRMPExitPointInterceptor extends ARMIExitPointInterceptor {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossJRMPExitPointInterceptor");


    private static final String NAME = "com.fenvetra.JBossJRMPExitPointInterceptor";
    private static final String DESCRIPTION = "exit.jboss.JRMP";


    public JBossJRMPExitPointInterceptor() {
    }


    public JBossJRMPExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
        super(constructorArgs);
    }


    @Override
    protected boolean isTransactionCorrelator() {
        // Marks this exit point as a transaction correlator, which is the case the header hooks
        // below serve.
        return true;
    }


    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        // The invocation is expected as the first argument, so an intercepted method with no
        // arguments throws ArrayIndexOutOfBoundsException here.
        Object invocation = env.getParamValues()[0];
        return invocation;
    }


    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        // The header text comes from the correlator held by the inherited txMonitor, and the
        // context is passed to it unchanged.
        return txMonitor.getTxCorrelator().getCorrelationHeader(context);
    }


    @Override
    protected void setHeaderOnCarrier(Object invocation, String headerName, String headerValue) {
        try {
            // The payload map is read reflectively. If getPayload returns null, the put throws
            // NullPointerException, which the catch below logs.
            Map payload = (Map) ReflectionUtility.invokeSimpleGetter(invocation, "getPayload");
            payload.put(headerName, headerValue);

            logger.debugParams("Added JBoss JRMP Corelation header [{}]", headerValue);
        }
        catch (Exception e) {
            // Every failure, reflective or in the map put, is logged at error level and swallowed,
            // so this method always returns normally.
            logger.error("Error in adding header to jboss JRMP request, invocation : " + invocation, e);
        }

    }


    @Override
    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
        try {
            Object invocation = env.getParamValues()[0];
            Method m = (Method) ReflectionUtility.invokeSimpleGetter(invocation, "getMethod");
            // For example, a method foo declared in com.x.OrderBean gives "OrderBean.foo".
            return m.getDeclaringClass().getSimpleName() + "." + m.getName();

        }
        catch (ReflectionException e) {
            // The error is logged only when the exception does not report itself as cached, and
            // "Unresolved" is returned either way.
            if (!e.isCached()) {
                logger.error("Error in getting bean and method name info for JBoss server", e);
            }
            return "Unresolved";
        }
    }


    @Override
    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env) {
        try {
            // String.valueOf turns a null host into the text "null", so the host passed on is
            // never a null reference.
            String host = String.valueOf(ReflectionUtility.invokeSimpleGetter(env.getInvokedObject(), "getServerHostName"));
            return new RMIServerInfo(host, null, "jnp");
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error in getting rmi server info for JBoss server", e);
            }
            // Callers get null rather than a partial server description when the reflective lookup
            // fails.
            return null;
        }
    }


    public String getName() {
        return NAME;
    }


    public String getDescription() {
        return DESCRIPTION;
    }
}
