/*
 * Times synchronous execute() calls on the OkHttp v2 Call as HTTP exit calls by filling in the
 * template hooks of AFastTransactionExitPointInterceptor. At method begin the host is resolved
 * from the call's originalRequest.url() through OkHttpUtils. An HTTPCurrentExitCall is created
 * only when that yields a host, and snapshot details later read the host back from that exit call
 * and scrub its display URL. Backends go to the shared HTTPBackendResolver. Correlation is
 * switched off at both begin and end, and no header carrier is offered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks the client exit calls for OkHttp Library. It starts when the call is created through the execute() on implementations of  Call interface of com.squareup.okhttp package. It is finished when a response is returned or an exception is thrown.
 */
@Singleton
public class OkHttpResponseTimeInterceptor extends AFastTransactionExitPointInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client.OkHttpResponseTimeInterceptor");

    /**
     * Derived from the enum constant's ordinal, so it changes if constants are reordered or
     * inserted before it in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OkHttpResponseTimeInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.OkHttpResponseTimeInterceptor";
    private static final String DESC = "exit.http.OkHttpResponseTime";

    private final OkHttpUtils okHttpUtils;
    private final SensitiveDataScrubber sensitiveDataScrubber;

    @Inject
    public OkHttpResponseTimeInterceptor(AFTEPConstructorArgs constructorArgs,
                                         OkHttpUtils okHttpUtils,
                                         SensitiveDataScrubber sensitiveDataScrubber) {
        super(constructorArgs);
        this.okHttpUtils = okHttpUtils;
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    @Override
    protected boolean isMetricsReporter() {
        // Returning true here and in isResponseTimeAndErrorReporter opts this interceptor in as
        // the metrics and response-time/error reporter, unlike OkHttpTransactionDecorator, which
        // returns false.
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Always true, whatever exit call is passed, so the host is looked up before the request
        // runs.
        return true;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // The getter chain goes from the Call to originalRequest and then url(). The class, method
        // and parameter arguments are ignored, so only the invoked Call decides the host.
        return okHttpUtils.getHostAndPortInfo(logger, invokedObject, "originalRequest.url()");
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail)
    {
        // The cast holds for exit calls made by createCurrentExitCall, which in this class builds
        // nothing but HTTPCurrentExitCall.
        HTTPHost hostAndPort = ((HTTPCurrentExitCall)currentExitCall).getHttpHost();
        logger.debug("In " + getClass().getSimpleName() + " backend resolved to " + hostAndPort);
        // The display URL passes through scrubURL before it is stored as the snapshot detail
        // string.
        exitCallDetail.setDetailString(sensitiveDataScrubber.scrubURL(hostAndPort.getDisplayURL()));
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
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
    protected CurrentExitCall createCurrentExitCall(IBTContext parentContainer, AFastTransactionExitPointInterceptor interceptor,
                                                    final Object invokedObject, final String className, final String methodName, final Object[] paramValues,
                                                    final int transformationId)
    {
        HTTPHost hostPortInfo = getHostAndPortInfo(invokedObject, className, methodName, paramValues);
        // A missing or malformed URL makes OkHttpUtils return null, and then no exit call object
        // is created for this invocation.
        if (hostPortInfo == null) {
            return null;
        }
        return new HTTPCurrentExitCall(this, hostPortInfo);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Returns the same singleton resolver regardless of arguments, exception, return value or exit
     * call.
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore context,
                                                      CurrentExitCall exitCall)
    {
        // HTTP backends are resolved by HTTPBackendResolver
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // No transactionCorrelation is done on METHOD_BEGIN
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        // No transactionCorrelation is done on METHOD_END
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // OkHttp does not support Transaction Correlation in this interceptor. Transaction Correlation is in OkHttpTransactionDecorator
        return null;
    }
}
