/*
 * Records RabbitMQ client calls as JMS exit calls. When custom correlation for "RABBIT_MQ" is not
 * disabled, creating the exit call also asks the injected header helper to mark correlation and
 * trace-context headers as needed, then returns a RabbitMqCurrentExitCall built from the invoked
 * object and arguments. The backend is resolved at method begin by RabbitMqBackendResolver's
 * shared instance, metrics are reported, and the snapshot detail joins the first two arguments;
 * correlation itself is off at both begin and end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RabbitMqExitPointInterceptor extends AFastTransactionExitPointInterceptor {

    private static final String NAME = "com.fenvetra.tm.jms.RabbitMqExitPointInterceptor";

    /**
     * Derived from the ordinal of this class's entry in the registry's Id enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RabbitMqExitPointInterceptor.ordinal();

    private final RabbitMqClientHeaderInjectionHelper injectionHelper;

    @Inject
    public RabbitMqExitPointInterceptor(RabbitMqClientHeaderInjectionHelper injectionHelper) {
        this.injectionHelper = injectionHelper;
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
        return NAME;
    }

    /**
     * The disable flag is read through the static TransactionMonitoringService rather than an
     * injected monitor; when set, null is returned, so no exit call is created and neither header
     * is marked as needed.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor interceptor, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues, int transformationId) {
        // if correlation header for RMQ exit call is disabled explicitly, then do not create the exit call
        if (TransactionMonitoringService.getTransactionMonitor().getExitCallMonitoringConfig().disableCustomCorrelation("RABBIT_MQ")) {
            return null;
        }

        // mark the current thread for correlation and trace context header injection
        injectionHelper.markAsCorrelationNeededOnCurrentThread();
        // Both marks are made before the exit call object exists, and only on the path where
        // correlation is enabled.
        injectionHelper.markAsTraceContextNeededOnCurrentThread();

        return new RabbitMqCurrentExitCall(interceptor, invokedObject, paramValues);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(final Object invokedObject, final String className, final String methodName,
                                                      final Object[] paramValues, final Throwable thrownException, final Object returnValue,
                                                      final IRequestDataStore context, final CurrentExitCall exitCall) {
        return RabbitMqBackendResolver.getInstance();
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        return null;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(final CurrentExitCall currentExitCall, final Object invokedObject, final String className,
                                                    final String methodName, final Object[] paramValues, final Throwable thrownException,
                                                    final Object returnValue, final SnapshotExitCall exitCallDetail) {
        // Builds "first/second" from the first two arguments, for example "orders" and "created"
        // give "orders/created"; a null first argument drops the slash ("created"), a null second
        // leaves "orders/", and both null give an empty detail. Needs at least two arguments.
        StringBuilder sb = new StringBuilder();
        if (paramValues[0] != null) {
            sb.append(paramValues[0]).append("/");
        }
        if (paramValues[1] != null) {
            sb.append(paramValues[1]);
        }
        exitCallDetail.setDetailString(sb.toString());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * Host resolution runs at method begin, so the backend is known while the call is still in
     * progress.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    /**
     * No correlation here at begin or end; header injection depends on the helper marks made when
     * the exit call is created.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }
}
