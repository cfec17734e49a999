package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * End of an async HTTP client call: reports the exit call, timed from its start, against the host
 * recorded then. The payload is the first argument unless a subclass says otherwise.
 */
public abstract class AAsyncHttpExitPointEndInterceptor extends AAsyncExitPointEndInterceptor {

    /**
     * One registration info serves every transformation id of this interceptor.
     */
    private final ADDRegistrationInfo addRegistrationInfo;

    protected AAsyncHttpExitPointEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegistrar exitADDRegistrar,
                                                SensitiveDataScrubber sensitiveDataScrubber,
                                                ADDRegistrationInfo addRegistrationInfo) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.addRegistrationInfo = addRegistrationInfo;
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return addRegistrationInfo;
    }

    /**
     * The request (or message) of the call, the first argument.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // With no arguments there is no payload, and createCurrentExitCall then reports no exit
        // call.
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        return paramValues[0];
    }

    /**
     * The host of the payload when its correlation info carries none: the one tracked for it across threads.
     */
    protected Object findHost(Object payload) {
        // Fallback for frameworks that track the host across threads instead of passing it as
        // start context. Subclasses may look it up another way.
        return txMonitor.lookupObjectAcrossThreadsCorrelationInfo(payload);
    }

    /**
     * The exit call is timed from the recorded start when the start was seen.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // No return value is available when the exit call is created, so getPayload gets null for
        // it.
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        if (payload == null) {
            return null;
        }
        // Null when the start was never recorded, e.g. no transaction was in progress or the start
        // had no payload.
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        HTTPHost httpHost = null;
        // A context of any other type is ignored here and the tracked host is tried next.
        if (correlationInfo != null && correlationInfo.getContext() instanceof HTTPHost) {
            httpHost = (HTTPHost) correlationInfo.getContext();
        }
        if (httpHost == null) {
            Object tracked = findHost(payload);
            if (tracked instanceof HTTPHost) {
                httpHost = (HTTPHost) tracked;
            }
        }
        // Without a host no exit call is made, since the backend is named from the host.
        if (httpHost == null) {
            logger.debug("No host for async exit end of " + getName());
            return null;
        }
        // With recorded info, timing runs from the recorded start. Otherwise the exit call is
        // timed from now.
        if (correlationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        }
        return new HTTPCurrentExitCall(this, httpHost);
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast holds only for exit calls built by createCurrentExitCall, which returns none
        // until a host is found. The URL is scrubbed before it reaches the snapshot.
        return sensitiveDataScrubber.scrubURL(((HTTPCurrentExitCall) currentExitCall).getHttpHost().getDisplayURL());
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        // The same shared resolver serves every call; it names the backend from the exit call's
        // host.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
