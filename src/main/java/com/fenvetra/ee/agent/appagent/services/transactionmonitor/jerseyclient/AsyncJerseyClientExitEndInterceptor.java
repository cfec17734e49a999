/*
 * Ends an asynchronous Jersey client HTTP exit call for transaction monitoring: the base
 * interceptor calls back into these overrides to find the outgoing request context, build the exit
 * call, resolve its backend and describe it in snapshots. The request context that the
 * JerseyClientReflector pulls from the intercepted call's parameters serves as the payload. It is
 * also the key for looking up correlation info the transaction monitor already holds for that
 * request. The registration info, backend resolver and exit point type are the same for every
 * call, so the exit is always reported as HTTP.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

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
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncJerseyClientExitEndInterceptor extends
        AAsyncExitPointEndInterceptor {

    private static final String INTERCEPTOR = "AsyncJerseyClientExitEndInterceptor";
    /**
     * NAME and DESC are built once from INTERCEPTOR; for example DESC becomes
     * "exit.AsyncJerseyClientExitEndInterceptor".
     */
    private static final String NAME = "com.fenvetra." + "AsyncJerseyClient." + INTERCEPTOR;
    private static final String DESC = "exit." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.async.jerseyclient." + "." + INTERCEPTOR);
    /**
     * The id is the enum constant's ordinal, so it shifts if constants are added or reordered
     * ahead of it in the registry enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncJerseyClientExitEndInterceptor.ordinal();
    private final ADDRegistrationInfo jerseyRegInfo;
    private final JerseyClientReflector reflector;

    @Inject
    public AsyncJerseyClientExitEndInterceptor(final AFTEPConstructorArgs args,
                                               final AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                               final AsyncExitADDRegistrar exitADDRegistrar,
                                               final SensitiveDataScrubber sensitiveDataScrubber,
                                               final JerseyClientReflector jerseyClientReflector) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        // Resolved once at construction; getADDRegistrationInfo returns this same object whatever
        // transformation id it is given.
        this.jerseyRegInfo = asyncExitADDRegInfoRegistry.getJerseyHTTPADDRegInfo();
        this.reflector = jerseyClientReflector;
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
        return DESC;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
            AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
            Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {

        // Only paramValues matter here: getPayload ignores the invoked object, the return value
        // (passed as null) and the transformation id.
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        if (payload == null) {
            logger.debug("payload is null");
            return null;
        }

        // Without a host there is nothing to report, so a null host means no exit call is created,
        // the same outcome as a null payload.
        HTTPHost httpHost = reflector.getHttpHostInfoFromRequestInfo(payload);
        if (httpHost == null) {
            return null;
        }

        // The payload identifies the request: if correlation info was recorded for it, the
        // returned call continues that existing exit; otherwise a new HTTP exit call is started
        // from the host alone.
        AsyncExitCorrelationInfo correlationInfo = this.txMonitor.lookupAsyncExitCorrelationInfo(payload);
        // Either continuation or capturing new info.
        if (correlationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        }
        else {
            // Start of a new blip.
            return new HTTPCurrentExitCall(this, httpHost);
        }
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context,
            CurrentExitCall exitCall) {
        // Every call gets the same shared resolver, regardless of the arguments, thrown exception
        // or return value.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return this.jerseyRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue,
            int transformationId) {
        return reflector.getRequestContext(paramValues);
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast assumes createCurrentExitCall produced an HTTPCurrentExitCall; any other
        // CurrentExitCall type here would throw ClassCastException. The display URL is scrubbed
        // before it goes into the snapshot.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        return this.sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
