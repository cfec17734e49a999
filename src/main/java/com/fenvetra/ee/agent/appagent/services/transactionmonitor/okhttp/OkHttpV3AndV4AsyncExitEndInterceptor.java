/*
 * Closes out an asynchronous OkHttp exit call on the end side and pairs it with what the begin
 * side recorded. The first argument of the instrumented method serves as the call. It supplies the
 * host and port, acts as the key for looking up async correlation info in txMonitor, and is
 * returned as the payload. An exit call is built with that correlation info when it is found, or
 * with the host alone otherwise. The end hook only reports a Throwable found in the second
 * argument. Backend resolution, registration info and snapshot detail come from the overridden
 * hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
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
public class OkHttpV3AndV4AsyncExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final int ID;

    private static final String INTERCEPTOR = "OkHttpV3AndV4AsyncExitEndInterceptor";
    private static final String NAME = "com.fenvetra" + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client.OkHttpV3AndV4AsyncExitEndInterceptor");

    static {
        // Ordinal of the registry enum constant, so it follows that enum's declaration order.
        ID = FastInterceptorClassRegistry.Id.OkHttpV3AndV4AsyncExitEndInterceptor.ordinal();
    }

    /**
     * Comes from the same registry method the async begin interceptor uses, so both sides refer to
     * the OkHttp registration info.
     */
    private final ADDRegistrationInfo okHttpADDRegInfo;
    private final OkHttpUtils okHttpUtils;
    /**
     * Taken from the constructor args and used only in onMethodEndTracked; the correlation lookup
     * uses the inherited txMonitor instead.
     */
    private final TransactionMonitor transactionMonitor;

    @Inject
    public OkHttpV3AndV4AsyncExitEndInterceptor(AFTEPConstructorArgs args,
        AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
        AsyncExitADDRegistrar exitADDRegistrar,
        OkHttpUtils okHttpUtils, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.okHttpADDRegInfo = asyncExitADDRegInfoRegistry.getOkHttpADDRegInfo();
        this.okHttpUtils = okHttpUtils;
        this.transactionMonitor = args.getTransactionMonitor();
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
        AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
        String className, String methodName, Object[] paramValues, int transformationId) {

        // paramValues[0] must be the call object, and its URL is read through the same
        // "request().url()" path the synchronous interceptor applies to its invoked object.
        HTTPHost httpHost = okHttpUtils.getHostAndPortInfo(logger, paramValues[0], "request().url()");
        if (httpHost == null) {
            logger.debug("Could not create HTTPHost");
            // Without a host, no exit call is created and null is returned to the superclass.
            return null;
        }

        // Correlation info recorded for this call on the begin side, looked up by the call object
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(paramValues[0]);
        if (correlationInfo != null) {
            // When info is found, the helper builds the exit call from the host together with the
            // begin-side correlation data.
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        } else {
            logger.debug("Could not find correlation info");
            // Missing correlation info still yields an exit call, but it carries only the host, so
            // the call is tracked without begin-side correlation.
            return new HTTPCurrentExitCall(this, httpHost);
        }
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                              Object[] paramValues, Throwable thrownException, Object returnValue,
                              int transformationId) {

        // paramValues needs at least two entries, because index 1 is read unconditionally. A null
        // or non-Throwable second argument means nothing is reported. This method does not call
        // the superclass version.
        if (paramValues[1] != null && paramValues[1] instanceof Throwable) {
            // Builds the error object from the second argument, with null and -1L as the remaining
            // arguments, and reports it to the error monitor.
            transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(paramValues[1], null, Long.valueOf(-1L)));
            // Also attaches the same Throwable as a span error to the transaction the monitor
            // returns as current.
            transactionMonitor.getErrorMonitor().reportSpanError((Throwable) paramValues[1],  transactionMonitor.getCurrentTransaction());
        }
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue,
                                                    IRequestDataStore context, CurrentExitCall exitCall) {
        // Returns the shared HTTP resolver instance for every call, regardless of the arguments.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        // Ignores transformationId, so every transformation uses the single OkHttp registration
        // info.
        return okHttpADDRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // The payload is the same first argument used for the host and for the correlation lookup.
        return paramValues[0];
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast relies on the exit call being an HTTPCurrentExitCall, which is what the
        // fallback branch of createCurrentExitCall builds. The display URL is scrubbed before it
        // becomes the snapshot detail text.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }


    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
