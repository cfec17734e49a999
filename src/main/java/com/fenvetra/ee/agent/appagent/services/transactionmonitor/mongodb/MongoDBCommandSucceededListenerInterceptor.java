/*
 * Handles the driver's succeeded-command callback, without the error reporting of the
 * failed-command interceptor. It takes the pending MongoDB exit call out of the current
 * transaction's request data store under the MONGODBEXIT key and leaves its end handling to the
 * base interceptor. Snapshots show the call's document text after CommandEventUtil has generalized
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for succeeded MongoDB commands. Finishes the pending MongoDB exit call and reports its metrics.
 */
@Singleton
public class MongoDBCommandSucceededListenerInterceptor extends AMongoDBCommandListenerInterceptor
{
    /**
     * The logger name, NAME and DESCRIPTION all build on this string; ID is this interceptor's
     * ordinal in the fast interceptor registry.
     */
    private static final String INTERCEPTOR = "MongoDBCommandSucceededListenerInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo." + INTERCEPTOR);
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBCommandSucceededListenerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.mongo." + INTERCEPTOR;
    private static final String DESCRIPTION = "exit." + INTERCEPTOR;
    private final CommandEventUtil commandEventUtil;
    
    @Inject
    public MongoDBCommandSucceededListenerInterceptor(CommandEventUtil commandEventUtil) {
		this.commandEventUtil = commandEventUtil;
    }
    
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        // Null when no transaction is current, since the stored call lives in that transaction's
        // data store.
        if(ctc == null){
            logger.debug("CTC is null!");
            return null;
        }
        
        IRequestDataStore requestDataStore = ctc.getRequestDataStore();
        // Removal consumes the entry, so only the first callback for a stored call receives it and
        // later ones get null. An entry of another type under this key would fail the cast.
        MongoDBExitCall currentExitCall = (MongoDBExitCall) requestDataStore.removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.MONGODBEXIT);
        return currentExitCall;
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

    @Override
    protected boolean isMetricsReporter()
    {
        // Metrics are reported for this exit, and the host is resolved at method begin.
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail)
    {
        // Only MongoDBExitCall instances carry document text; any other call leaves the snapshot
        // detail unset.
        if(!(currentExitCall instanceof MongoDBExitCall)){
            logger.debug("CEC is not a MongoDBExitCall");
            return;
        }

        String query = ((MongoDBExitCall) currentExitCall).getBson();
        // When bind variables are not captured, literals in the text are masked before it becomes
        // the detail string.
        exitCallDetail.setDetailString(commandEventUtil.generalizeQueryText(query));
    }
}
