/*
 * Reads correlation data on the server side of an older JBoss Remoting call, at method begin. As
 * the IBasicRequestReflector, getHeader looks a named header up in the request payload map of the
 * first argument. getNonHttpCorrelation builds the headers from that request. They are stored in
 * the RMICorelationHolder only when a singularity header is present. There is no state between
 * begin and end, and the end callback throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

public class JBossRemotingServerCorrelationInterceptor extends AFastTrackedMethodInterceptor implements IBasicRequestReflector {
	private static final int ID = FastInterceptorClassRegistry.Id.JBossRemotingServerCorrelationInterceptor.ordinal();
	static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemotingServerCorrelationInterceptor");
	private static final String NAME = "com.fenvetra.JBossRemotingServerCorrelationInterceptor";
	private static final String DESCRIPTION = "entry.jboss.remoting.server.Correlation";


	public int getInterceptorId() {
		return ID;
	}

	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
    public String getHeader(Object object, String headerName){
		try{
			// A null payload map means the request carried no header, so the lookup returns null.
			Map requestPayload =(Map) ReflectionUtility.invokeSimpleGetter(object,"getRequestPayload");
            if(requestPayload == null){
                if(logger.isTraceEnabled()){
                    logger.trace("No corelation header found in JBoss remote server, request payload map is null");
                }
                return null;
            }
			// Throws ClassCastException if the entry is not a String; the catch below logs it and
			// returns null.
			String header = (String)requestPayload.get(headerName);
			if (header == null) return null;
			return header;
            
        } catch(Exception e){
            logger.warn("Error in adding header to jboss remoting request: ", e);
        }
		return null;
	}

	public Object onMethodBeginTracked(Object invokedObject,
			String className, String methodName, Object[] paramValues, int transformationId) {
		Object invocationRequest = paramValues[0];
        CorrelationHeaders headers = getNonHttpCorrelation(invocationRequest);
        // Without a singularity header the holder is left untouched, so any earlier headers in it
        // remain.
        if (headers.getSingularityHeader() != null) {
            RMICorelationHolder.getRMICorelationHolder().setHeaders(headers);
            if (logger.isDebugEnabled()) {
                logger.debug("JBoss RMI server corelation header set to :" + headers);
            }
        }
        return null;
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	public String getDescription() {
		return DESCRIPTION;
	}

	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues, Throwable thrownException,
			Object returnValue, int transformationId) {
        // Throws, because this interceptor does all its work at method begin.
        throw new IllegalStateException("Should not be invoked ");
	}


}
