/*
 * Adds correlation headers to the request payload map of an older JBoss Remoting client call. The
 * first argument is the invocation request; when its payload map is null, a new HashMap is created
 * and set on it. A request class whose reflective access fails is recorded in invalidPayload, and
 * getHeaderCarrier then returns null for that class so no header is attempted. The class reports
 * no metrics, and its backend resolver and snapshot details throw UnsupportedOperationException,
 * so it acts only as a transaction correlator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.HashMap;
import java.util.Map;

public class JBossRemotingClientCorrelationInterceptor extends ATransactionExitPointInterceptor {
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemotingClientCorrelationInterceptor");
	private static final String NAME = "com.fenvetra.JBossRemotingClientCorrelationInterceptor";
	private static final String DESCRIPTION = "exit.jboss.RemotingClient";
    /**
     * Static, so it is shared by every instance. It is keyed by Class identity, and only the
     * presence of a key is used; the stored value is just the interceptor name.
     */
    private static final Map<Class, Object> invalidPayload = new AdaptableConcurrentHashMap<Class, Object>(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);


	public JBossRemotingClientCorrelationInterceptor() {

	}

    /**
     * If downstream transaction detection is disabled, the regular exit point handling is skipped and
     * only the disabling correlation header is propagated.
     */
    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {
        // In this branch the base exit-point handling does not run at all.
        if (TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled()) {
            // No current transaction context, so the disabling correlation header is propagated.
            propagateTransactionContext(env, null);
        } else {
            super.onMethodBeginTracked(env);
        }

    }

    @Override
	protected boolean isMetricsReporter() {
		return false;
	}

	@Override
	protected boolean isHostResolverOnMethodBegin() {
		return false;
	}

	@Override
	protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context) {
		// Throws, because this interceptor resolves no backend.
		throw new UnsupportedOperationException("Not supported");

	}

    @Override
    protected boolean isTransactionCorrelator() {
        return true;
    }

    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        // The invocation request is the first argument; its class decides whether it was excluded
        // earlier.
        Object invocationRequest = env.getParamValues()[0];
        Class requestPayloadClass = invocationRequest.getClass();
        // A class is excluded after a ReflectionException in setHeaderOnCarrier. Returning null
        // means no carrier is given for that request.
        if (invalidPayload.containsKey(requestPayloadClass)) {
            return null;
        }
        return invocationRequest;
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        // With a context, the header is built from the context's current exit call; without one,
        // the disabling header is used.
        return (context != null)? TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall()) : TransactionCorrelator.getDisablingCorrelationHeader();
    }


    @Override
    protected void setHeaderOnCarrier(Object invocationRequest, String headerName, String headerValue) {
        Class requestPayloadClass = invocationRequest.getClass();
        try {
            // When getRequestPayload returns null, a new HashMap is set through
            // setRequestPayload(Map) so the header has a map to go into.
            Map requestPayload = (Map)ReflectionUtility.invokeSimpleGetter(invocationRequest,"getRequestPayload");
            if(requestPayload==null){
                requestPayload = new HashMap();
                ReflectionUtility.invokeMethod(invocationRequest,"setRequestPayload", Types.MAP_CLASS_ARRAY,new Object[]{requestPayload});
            }

            // The header is put into the map the request holds, so it is sent along with the
            // payload.
            requestPayload.put(headerName, headerValue);
            logger.debugParams("Added JBoss RMI Corelation header [{}]", new Object[]{headerValue});

        } catch (ReflectionException re) {
            //Exclude the payload, we do this so that future invocations for same payload get excluded.
            invalidPayload.put(requestPayloadClass, this.NAME);
            if(!re.isCached()){
                logger.info("Error in accessing 'getRequestPayload' method on " + requestPayloadClass.getName() + "Excluding " + requestPayloadClass.getName() +" for payload correlation list, Error "+ re);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Error in accessing 'getRequestPayload' method on " + requestPayloadClass.getName(), re);
            }
        } catch(Exception e){
            // Other failures are logged but do not exclude the class, so later calls try again.
            logger.error("Error in adding header to jboss remoting request, request : " + invocationRequest, e);
        }
    }

    @Override
	protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) {
		// Throws, because no snapshot backend details are recorded here.
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.RMI;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}
}
