package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * End of a Spring WebClient exchange: reports the HTTP exit call, timed from its start, against the host the exit interceptor recorded for the request callback.
 */
@Singleton
public class WebClientExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.WebClientExitEndInterceptor";
    private static final String DESCRIPTION = "exit.WebClientExitEndInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.WebClientExitEndInterceptor.ordinal();

    private final ADDRegistrationInfo addRegistrationInfo;

    @Inject
    public WebClientExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                  AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.addRegistrationInfo = asyncExitADDRegInfoRegistry.getWebClientHTTPADDRegInfo();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return addRegistrationInfo;
    }

    /**
     * The request callback the exchange completes (the invoked object).
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        return invokedObject;
    }

    /**
     * The exit call is timed from the recorded start when the start was seen.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        if (payload == null) {
            return null;
        }
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        HTTPHost httpHost = null;
        if (correlationInfo != null && correlationInfo.getContext() instanceof HTTPHost) {
            httpHost = (HTTPHost) correlationInfo.getContext();
        }
        if (httpHost == null) {
            Object tracked = txMonitor.removeObjectAcrossThreadsCorrelationInfo(payload);
            if (tracked instanceof HTTPHost) {
                httpHost = (HTTPHost) tracked;
            }
        }
        if (httpHost == null) {
            logger.debug("No host for async exit end of " + NAME);
            return null;
        }
        if (correlationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        }
        return new HTTPCurrentExitCall(this, httpHost);
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        return sensitiveDataScrubber.scrubURL(((HTTPCurrentExitCall) currentExitCall).getHttpHost().getDisplayURL());
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
