/*
 * Injects correlation and trace-context headers into RabbitMQ client calls without recording an
 * exit call of its own. The base class is told to correlate at method begin, and the two propagate
 * methods write headers onto the first call argument through the injected header helper; at method
 * end the helper resets that argument before the base class's end handling runs. Both injections
 * are skipped when custom correlation is disabled for "RABBIT_MQ" in the transaction monitor's
 * exit-call config. Metrics, host and backend resolution, header carrier and snapshot details are
 * all switched off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RabbitMqClientCorrelationInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * The interceptor id is the ordinal of this class's entry in the registry's Id enum, so
     * reordering that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RabbitMqClientCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.tm.jms.RabbitMqClientCorrelationInterceptor";

    private final ITransactionMonitor txMonitor;
    private final RabbitMqClientHeaderInjectionHelper injectionHelper;

    @Inject
    public RabbitMqClientCorrelationInterceptor(final AFTEPConstructorArgs args,
                                                RabbitMqClientHeaderInjectionHelper injectionHelper) {
        // Only the transaction monitor is kept from the shared constructor args; it is read on
        // every propagation to check the disable flag.
        this.txMonitor = args.getTransactionMonitor();
        this.injectionHelper = injectionHelper;
    }


    /**
     * Returns no exit call, since this interceptor only adds headers.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // not needed in correlation interceptor
        return null;
    }

    @Override
    public int getInterceptorId() {
        return RabbitMqClientCorrelationInterceptor.ID;
    }

    @Override
    public String getName() {
        return RabbitMqClientCorrelationInterceptor.NAME;
    }

    @Override
    public String getDescription() {
        return RabbitMqClientCorrelationInterceptor.NAME;
    }

    /**
     * Neither reports metrics nor resolves a host at method begin, in line with having no exit
     * call.
     */
    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return false;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(final Object invokedObject, final String className, final String methodName,
                                                      final Object[] paramValues, final Throwable thrownException, final Object returnValue,
                                                      final IRequestDataStore context, final CurrentExitCall exitCall) {
        return null;
    }

    /**
     * Correlation runs only at method begin, before the intercepted method body, and never at
     * method end.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    /**
     * No header carrier is handed to the base class; the helper writes headers straight onto
     * paramValues[0].
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        return null;
    }

    @Override
    protected void propagateTransactionContext(final Object invokedObject, final String className, final String methodName,
                                               final Object[] paramValues, final Throwable thrownException, final Object returnValue,
                                               final ICurrentTransactionContext context, int transformationId) {
        // checks if the correlation header injection is disabled for RMQ explicitly
        if (this.txMonitor.getExitCallMonitoringConfig().disableCustomCorrelation("RABBIT_MQ")) {
            return;
        }
        // With a context the header is built from it and its current exit call; with no context
        // the disabling correlation header is used instead, so a header is still injected either
        // way.
        final String header = context != null
                ? TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall())
                : TransactionCorrelator.getDisablingCorrelationHeader();
        // Assumes at least one argument; the first argument is what the helper writes the header
        // onto.
        injectionHelper.addCorrelationHeader(paramValues[0], header);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
        // checks if the correlation header injection is disabled for RMQ explicitly
        if (txMonitor.getExitCallMonitoringConfig().disableCustomCorrelation("RABBIT_MQ")) {
            return;
        }
        final String traceparentHeader = traceContext.getTraceparent();
        // Without a traceparent nothing is injected, tracestate included; a null tracestate next
        // to a traceparent is still passed on to the helper.
        if (traceparentHeader == null) {
            return;
        }
        final String tracestateHeader = traceContext.getTracestate();
        injectionHelper.addTraceContextHeaders(paramValues[0], traceparentHeader, tracestateHeader);
    }

    @Override
    public void onMethodEndTracked(final Object state, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrownException, final Object returnValue, int transformationId) {
        // reset the injected headers after each call so they are not carried over to following messages
        injectionHelper.reset(paramValues[0]);
        // The reset runs before the base class's end handling, and also when the call threw, since
        // it does not check thrownException.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    /**
     * Left empty, so no snapshot detail is added for correlation-only calls.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(final CurrentExitCall currentExitCall, final Object invokedObject,
                                                    final String className, final String methodName, final Object[] paramValues,
                                                    final Throwable thrownException, final Object returnValue,
                                                    final SnapshotExitCall exitCallDetail) {

    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }
}
