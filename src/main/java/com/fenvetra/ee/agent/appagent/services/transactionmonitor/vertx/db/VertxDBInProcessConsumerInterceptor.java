/*
 * Consumer side of the Vert.x DB activity correlation, attached by the rule applier to the pooled
 * connection's schedule and to CommandResponse.fire. Before delegating to the inherited
 * activity-consumer begin logic, it looks up the thread's business-transaction context and checks
 * whether the current transaction is already marked as the start of an async segment. The parent's
 * begin logic runs either way. Its state is handed back only when no such transaction exists;
 * otherwise null is returned so this interceptor does not own the continuation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxDBInProcessConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    private static final String    INTERCEPTOR = "VertxDBInProcessConsumerInterceptor";
    private static final String    DESC   = "exit.vertx.db." + INTERCEPTOR;
    private static final String    NAME   = "com.fenvetra." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.VertxDBInProcessConsumerInterceptor.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db." + INTERCEPTOR);

    @Inject
    public VertxDBInProcessConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Records whether the current transaction already began as async; it alone decides whether
        // the parent's state is passed on.
        boolean asyncCtcExits = false;
        IBTContext btContext = transactionMonitoringService.get().getTransactionMonitorInstance().getThreadLocalManager().heavyDutyExtractOrCreateBTContext();
        // The context lookup may give null, in which case the flag stays false and the parent's
        // state is returned unchanged.
        if (btContext != null) {
            ICurrentTransactionContext ctc =  btContext.getCurrentTransaction();
            if (ctc != null && ctc.isStartOfAsync()) {
                if (logger.isDebugEnabled()) {
                    // Guarded so the argument array is only built when debug logging is on.
                    logger.debugParams("An async CTC already exists {}, this in-process consumer interceptor will not own CRC.", new Object[]{ctc});
                }
                // an async CTC already exists, so this interceptor does not return its state
                asyncCtcExits = true;
            }
        }
        // The parent begin runs in both cases, so its side effects happen even when its state is
        // then dropped.
        Object state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        // Example: a non-null state with no async transaction is returned; the same state with an
        // async transaction becomes null; a null state is null in every case.
        if (state != null &&  !asyncCtcExits) {
            return state;
        }
        return null;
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
}
