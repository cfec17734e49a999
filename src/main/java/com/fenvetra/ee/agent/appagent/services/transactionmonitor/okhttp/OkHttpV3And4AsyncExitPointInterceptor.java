/*
 * Instruments the start of an asynchronous OkHttp call by extending the synchronous exit-point
 * interceptor and switching it to async mode. On method begin it asks the registrar for the OkHttp
 * registration id, queuing the registration when needed, and only then hands off to the inherited
 * begin logic. The correlation header carries a caller chain built with that id and is written
 * onto the intercepted object. The snapshot gains an async property. Response time and error
 * reporting are left to OkHttpV3AndV4AsyncExitEndInterceptor, which reports errors on the end
 * side.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OkHttpV3And4AsyncExitPointInterceptor extends OkHttpV3And4ExitPointInterceptor {

    private static final int ID;
    private static final String INTERCEPTOR = "OkHttpV3And4AsyncExitPointInterceptor";
    private static final String NAME = "com.fenvetra" + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client.OkHttpV3And4AsyncExitPointInterceptor");
    static {
        // Ordinal of the registry enum constant, so the id follows that enum's declaration order,
        // and reordering the enum changes this value.
        ID = FastInterceptorClassRegistry.Id.OkHttpV3And4AsyncExitPointInterceptor.ordinal();
    }

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Resolved once in the constructor and reused for every id lookup or registration request made
     * by this interceptor.
     */
    private final ADDRegistrationInfo okHttpADDRegInfo;
    private final TxCorrelator txCorrelator;
    private final OkHttpUtils okHttpUtils;

    @Inject
    public OkHttpV3And4AsyncExitPointInterceptor(TxCorrelator txCorrelator, AsyncExitADDRegistrar exitADDRegistrar, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, OkHttpUtils okHttpUtils, SensitiveDataScrubber sensitiveDataScrubber) {
        super(txCorrelator, okHttpUtils, sensitiveDataScrubber);
        // The parent keeps its own copies privately, so this class holds separate references to
        // the same injected txCorrelator and okHttpUtils.
        this.txCorrelator = txCorrelator;
        this.okHttpUtils = okHttpUtils;
        asyncExitADDRegistrar = exitADDRegistrar;
        okHttpADDRegInfo = asyncExitADDRegInfoRegistry.getOkHttpADDRegInfo();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The registrar returns the registered id or queues this registration info. The result is
        // a Long and may be null, and the helper below receives it either way.
        Long addId = this.asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(this.okHttpADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, this.txMonitor);
        // Runs only after the registration step, so anything the helper removes from txMonitor is
        // gone before the inherited begin logic starts.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Unconditionally true and ignores currentExitCall. The synchronous parent does not
        // override this, so it keeps the inherited answer.
        return true;
    }

    @Override
    protected boolean isAsync() {
        // Marks every call through this interceptor as async. The parent leaves this method to its
        // own superclass.
        return true;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        // The full parent snapshot is built first. The helper then adds the async property using
        // txMonitor and context, and whatever it returns becomes the result.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, this.txMonitor, context);
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        return invokedObject;
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        logger.debugParams("OkHttp correlator - Propagating transaction context : {}", new Object[] { context });
        // Unlike the parent, there is no null branch here: a null context goes straight to the
        // chain helper and the correlator instead of producing the disabling header. No id is
        // stored between calls, so the registrar is asked again.
        Long addId = this.asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(this.okHttpADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(this.txMonitor, addId, context);
        // Passes the caller chain built with addId instead of the parent's boolean flag, using the
        // correlator's chain-taking overload.
        String transactionHeader = this.txCorrelator.getCorrelationHeader(context, chain);
        return transactionHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Same write path as the parent: the header goes through okHttpUtils onto the carrier,
        // with "originalRequest" as the target name.
        this.okHttpUtils.decorateRequestWrapper(logger, carrier, headerName, headerValue, "originalRequest");
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Returns false where the parent returns true, so this begin side is not the response time
        // and error reporter. For async calls, errors are reported in the end interceptor's
        // onMethodEndTracked.
        return false;
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return "com.singularityOkHttpV3And4AsyncExitPointInterceptor";
    }

    public String getDescription() {
        return "exit.http.OkHttpV3And4AsyncExitPointInterceptor";
    }
}
