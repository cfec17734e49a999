/*
 * Records an older JBoss Remoting client invocation as an RMI exit point that takes part in no
 * correlation. The second argument is the invocation request, and its getParameter() result is the
 * invocation. Only invocations exposing getMethod() go on to the base exit-point handling. Other
 * invocation classes are recorded in staticExcludeList and skipped from then on. The server host
 * comes from the invoked object's getServerHostName() and the port from a port field read on its
 * superclass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.lang.reflect.Method;
import java.util.Map;

public class JBossRemotingExitPointInterceptor extends ARMIExitPointInterceptor {
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemotingExitPointInterceptor");
	private static final String NAME = "com.fenvetra.JBossRemotingExitPointInterceptor";
	private static final String DESCRIPTION = "exit.jboss.Remoting";
	/**
	 * Static, keyed by invocation Class identity, and only key presence matters. A class stays
	 * excluded once added.
	 */
	private static final Map<Class,Object> staticExcludeList = new AdaptableConcurrentHashMap<Class,Object>(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);
	/**
	 * Static flags: once reading the host or the port fails, that lookup is skipped on every later
	 * call.
	 */
	private static boolean hostNA;
	private static boolean portNA;



	public JBossRemotingExitPointInterceptor() {

	}

	public JBossRemotingExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
		super(constructorArgs);
	}

    /**
     * The second parameter is the invocation request; its getParameter() result is the invocation.
     * Only invocations exposing getMethod() are treated as exit points; other invocation classes
     * are added to the exclude list.
     */
    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {

        Object invocationRequest = env.getParamValues()[1];
        Object invocation = null;
        try {
            invocation = ReflectionUtility.invokeSimpleGetter(invocationRequest,"getParameter");
            if (!staticExcludeList.containsKey(invocation.getClass())) {
                // Probe for getMethod(); a ReflectionException excludes this invocation class
                ReflectionUtility.invokeSimpleGetter(invocation,"getMethod");
                super.onMethodBeginTracked(env);
            }
        } catch (ReflectionException e) {
            // A null invocation means getParameter() itself failed, so there is no class to
            // exclude.
            if (invocation != null) {
                if(!e.isCached()){
                    logger.warn("Error finding the getMethod(). Not a valid exit point, adding class " + invocation.getClass().getName() +" to exclude list");
                }

                staticExcludeList.put(invocation.getClass(), this.NAME);
            } else {
                logger.error("Error finding the getParameter(). Not a valid exit point" + e);
            }
        }
    }

    @Override
    protected boolean isTransactionCorrelator() {
        // Returns false, and getHeaderCarrier gives null, so no correlation header is added by
        // this interceptor.
        return false;
    }

    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        return null;
    }


    @Override
	protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
        try {
            Object invocationRequest = env.getParamValues()[1];
            Object invocation = ReflectionUtility.invokeSimpleGetter(invocationRequest,"getParameter");
            Method m = (Method) ReflectionUtility.invokeSimpleGetter(invocation,"getMethod");
            // For example, doWork on class OrderBean gives "OrderBean.doWork".
            return m.getDeclaringClass().getSimpleName() + "." + m.getName();
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error in getting bean and method name for JBoss rmi server", e);
            }
            // "Unresolved" is returned when any of the reflective getters fail.
            return "Unresolved";
        }
	}

	@Override
	protected RMIServerInfo resolveServer(MethodExecutionEnvironment env) {
		if(hostNA){
			// null is returned, and no server info, once the host could not be read.
			return null;
		}

		Object microSocketClientInvoker = env.getInvokedObject();
		String host;
		String port ="";
		try{
			host = (String)ReflectionUtility.invokeSimpleGetter(microSocketClientInvoker,"getServerHostName");
		} catch( ReflectionException e){
			if(!e.isCached()){
				logger.warn("Error in getting rmi server info for JBoss server", e);
			}
			hostNA = true;
			return null;
		}

		if(!portNA){
			try {
				// The port field is read from the invoked object's direct superclass, not from its
				// own class.
				Class socketClientInvoker = microSocketClientInvoker.getClass().getSuperclass();
				port = String.valueOf((Object) ReflectionUtility.getFieldFromSpecifiedClass(socketClientInvoker, microSocketClientInvoker, "port"));
			} catch( ReflectionException e){
				if(!e.isCached()) {
					logger.warn("Error in getting rmi server info for JBoss server", e);
				}

				// After a failure the port stays "", and the server info is still built with the
				// host.
				portNA = true;
			}

		}

        // For example, host h and port 1099 give ("h", "1099", "rmi-iiop"). When the port is
        // unavailable the result is ("h", "", "rmi-iiop").
        return new RMIServerInfo(host,port,"rmi-iiop");
	}


	@Override
	public String getName() {
		return NAME;
	}
	
	public String getDescription() {
		return DESCRIPTION;
	}

}
