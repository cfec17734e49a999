/*
 * Tracks custom external calls that run asynchronously. It reuses the parent's begin/end flow but
 * changes how correlation is carried and reported. When context is propagated, it gets an ADD id
 * for the SDK exit registration from the registrar and builds a caller chain carrying that id. It
 * turns the chain into an async correlation header and writes the header onto the call's marker.
 * Snapshots built by the parent get an async-exit property added, and the response-time-and-error
 * flag is switched off. The registration info and the correlator are fixed when the interceptor is
 * constructed, and every call to this singleton shares them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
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
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import dagger.CustomImpl;
import dagger.IncludeDependency;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class CustomAsyncExternalCallExitInterceptor extends CustomExternalCallExitInterceptor {
    
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomAsyncExternalCallExitInterceptor");
    /**
     * Registration info for the SDK async exit, taken once from the registry at construction and
     * reused on every propagation.
     */
    private final ADDRegistrationInfo asyncSdkExitRegInfo;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * One correlator per instance; because the class is a singleton, every async call shares it
     * when building headers.
     */
    private final TransactionCorrelatorInstance txCorrelator;
    
    @Inject
    public CustomAsyncExternalCallExitInterceptor (@IncludeDependency ApiTransactionDelegate apiTransactionDelegate, @IncludeDependency CustomExternalCallDelegate externalCallDelegate,
                                                   AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar) {
        super(apiTransactionDelegate, externalCallDelegate);
        this.asyncSdkExitRegInfo = asyncExitADDRegInfoRegistry.getSdkExitADDRegInfo();
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.txCorrelator = new TransactionCorrelatorInstance();
    }

    public boolean isAsync() {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        // The registrar either returns the id already assigned to the SDK exit registration or
        // queues that info for registration; the Long it returns goes unchanged into the caller
        // chain.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(asyncSdkExitRegInfo);
        List<ComponentLink> chain = getCallerChainWithAddId(context, addId);
        // The exit type and name come from the inherited lookup, which reads the current marker
        // from the delegates rather than from invokedObject; with no marker the type is CUSTOM.
        TransactionExitPointType exitPointType = getExitPointType();
        String exitPointTypeString = getExitPointName();
        String transactionHeader = getAsyncCorrelationHeader(context, chain, exitPointType, exitPointTypeString);
        // A null invokedObject passes the cast and simply skips the header write; any non-null
        // value must be a CustomExternalCallMarker, or the cast throws ClassCastException.
        CustomExternalCallMarker marker = (CustomExternalCallMarker) invokedObject;
        if (marker != null) {
            marker.setTransactionHeader(transactionHeader);
        }
    }

    /**
     * Protected and overridable; delegates to AsyncExitPointUtil with the interceptor's
     * transaction monitor and the given context.
     */
    protected List<ComponentLink> getCallerChainWithAddId(ICurrentTransactionContext context, Long addId) {
        return AsyncExitPointUtil.getCallerChainWithAddId(this.txMonitor, addId, context);
    }

    protected String getAsyncCorrelationHeader(ICurrentTransactionContext context, List<ComponentLink> chain, TransactionExitPointType exitPointType, String exitPointTypeString) {
        // Builds the header text from the chain with AsyncExitPointUtil, passing this class's
        // logger and the instance's own correlator.
        return AsyncExitPointUtil.getAsyncCorrelationHeader(logger, this.txMonitor, context, this.txCorrelator, chain, exitPointType, exitPointTypeString, false);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        // The parent fills the snapshot first; the async property is then added to that result,
        // and the utility's return value is what callers receive.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, this.txMonitor, context);
    }
}
