package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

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
 * End of a Micronaut HTTP client call: reports the exit call, timed from its start, when the response or error reaches the client's subscriber.
 */
@Singleton
public class MicronautAsyncHttpExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.MicronautAsyncHttpExitEndInterceptor";
    private static final String DESCRIPTION = "exit.MicronautAsyncHttpExitEndInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautAsyncHttpExitEndInterceptor.ordinal();

    private final ADDRegistrationInfo addRegistrationInfo;
    private final MicronautHttpRequestReflector requestReflector;

    @Inject
    public MicronautAsyncHttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                  AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber, MicronautHttpRequestReflector requestReflector) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.addRegistrationInfo = asyncExitADDRegInfoRegistry.getMicronautADDInfo();
        this.requestReflector = requestReflector;
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return addRegistrationInfo;
    }

    /**
     * The request the response belongs to, the first argument.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        return requestReflector.getRequestFromWrapper(paramValues[0]);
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
            httpHost = requestReflector.createHttpHost(payload);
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
