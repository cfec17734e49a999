/*
 * Acts as the producer-side exit-point interceptor for a custom activity, and its only real work
 * is writing outgoing correlation information for the current transaction. The base
 * AFastTransactionExitPointInterceptor drives the calls. This class turns off metrics reporting,
 * host resolution, backend resolution, header carriers, exit-call creation and snapshot details,
 * which leaves propagateTransactionContext as the one step that acts. Both the correlation timing
 * and the correlation data come from the CustomActivityContext that CustomActivityUtil looks up
 * for the transformation id, through the transaction monitor of the lazily resolved
 * TransactionMonitoringService.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityProducerOutgoingCorrelationInterceptor extends AFastTransactionExitPointInterceptor
{
    /**
     * The logger is named under the custom-activity correlation category and is also passed to
     * CustomActivityUtil, so the utility's messages for this interceptor land in the same
     * category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.tm.correlation.customactivity.ProducerOutgoingCorrelationInterceptor"
    );
    
    /**
     * NAME and DESC are what getName and getDescription return.
     */
    public static final String NAME = "com.fenvetra.ActivityProducerOutgoingCorrelationInterceptor";
    public static final String DESC = "activity.producer.OutgoingCorrelationInterceptor";

    /**
     * Held as a Dagger Lazy so the service is obtained only when an interception first needs the
     * transaction monitor, not when this singleton is built.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;

    @Inject
    public ActivityProducerOutgoingCorrelationInterceptor(final Lazy<TransactionMonitoringService> transactionMonitoringService)
    {
        this.transactionMonitoringService = transactionMonitoringService;
    }

    /**
     * Returning false keeps this interceptor from reporting exit-call metrics; it only correlates.
     */
    @Override
    protected boolean isMetricsReporter()
    {
        return false;
    }

    /**
     * No backend host is resolved at method begin, which fits the null resolver below.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(final CurrentExitCall currentExitCall)
    {
        return false;
    }

    /**
     * Returns null because this interceptor names no backend; exit-call details come from the
     * transaction context instead.
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                  String className,
                                                  String methodName,
                                                  Object[] paramValues,
                                                  Throwable thrownException,
                                                  Object returnValue,
                                                  IRequestDataStore requestStore,
                                                  CurrentExitCall exitCall)
    {
        return null;
    }

    /**
     * Correlation runs at method begin unless the activity context asks for instrumentation at
     * method end, so for a given transformation id exactly one of this check and
     * isTransactionCorrelationOnMethodEnd is true.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(final int transformationId)
    {
        TransactionMonitor transactionMonitor = this.transactionMonitoringService.get().getTransactionMonitorInstance();
        CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);
        return !activityContext.isApplyInstrumentationOnMethodEnd();
    }

    /**
     * Defined as the negation of the begin check, so correlation can never fire at both points or
     * be skipped at both.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(final int transformationId)
    {
        return !isTransactionCorrelationOnMethodBegin(transformationId);
    }

    /**
     * No header carrier object is used; CustomActivityUtil sets up the outgoing data in
     * propagateTransactionContext.
     */
    @Override
    protected Object getHeaderCarrier(final Object invokedObject, final Object[] arguments, final Object returnValue)
    {
        return null;
    }

    /**
     * Returns null so this interceptor creates no exit call of its own; propagation uses whatever
     * exit call the transaction context already holds.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(final IBTContext btContext,
                                                    final AFastTransactionExitPointInterceptor interceptor,
                                                    final Object invokedObject,
                                                    final String className,
                                                    final String methodName,
                                                    final Object[] paramValues,
                                                    final int transformationId)
    {
        return null;
    }

    /**
     * Passes the call's receiver, arguments, result and thrown exception to
     * CustomActivityUtil.setUpOutgoingCorrelationInfo, together with the activity's
     * correlation-point validator config and the context's current exit call.
     */
    @Override
    protected void propagateTransactionContext(final Object invokedObject,
                                               final String className,
                                               final String methodName,
                                               final Object[] paramValues,
                                               final Throwable thrownException,
                                               final Object returnValue,
                                               final ICurrentTransactionContext ctx,
                                               final int transformationId)
    {
        try
        {
            TransactionMonitor transactionMonitor = this.transactionMonitoringService.get().getTransactionMonitorInstance();
            CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);
            // Needs both a transaction context and a configured activity; if either is null,
            // nothing is propagated and a debug line records which one was missing.
            if(ctx != null && activityContext != null)
                CustomActivityUtil.setUpOutgoingCorrelationInfo(activityContext.getCorrelationPointValidatorConfig(),
                                                                ctx,
                                                                ctx.getCurrentExitCall(),
                                                                invokedObject,
                                                                className,
                                                                methodName,
                                                                paramValues,
                                                                thrownException,
                                                                returnValue,
                                                                activityContext,
                                                                logger
                                                );
            else if(logger.isDebugEnabled())
                logger.debug("Transaction will not be propagated: ctx=" + ctx + ", activityContext=" + activityContext);
        }
        catch(final Throwable e)
        {
            // Every Throwable, Errors included, is caught and logged here, so a correlation
            // failure never escapes into the instrumented application method.
            logger.error("Error propagating correlation header : ",e);
        }


    }

    /**
     * Left empty because this interceptor adds nothing to snapshot exit-call details.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(final CurrentExitCall currentExitCall,
                                                    final Object invokedObject,
                                                    final String className,
                                                    final String methodName,
                                                    final Object[] paramValues,
                                                    final Throwable thrownException,
                                                    final Object returnValue,
                                                    final SnapshotExitCall exitCallDetail)
    {
        //Not needed here.
    }

    /**
     * The id is looked up in the boot-level interceptor registry rather than held in this class.
     */
    @Override
    public int getInterceptorId()
    {
        return FastInterceptorClassRegistryBoot.getActivityProducerOutgoingCorrelationInterceptorId();
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    /**
     * Exit calls from this interceptor are classified as CUSTOM.
     */
    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }
}
