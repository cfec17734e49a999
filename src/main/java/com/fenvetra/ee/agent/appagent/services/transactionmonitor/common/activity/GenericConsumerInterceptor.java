/*
 * A consumer-side custom activity interceptor that behaves differently from
 * ActivityInProcessConsumerInterceptor only when the thread already has a current transaction.
 * With no transaction, it runs the inherited begin logic. With one, it starts nothing. If the
 * instrumentation-point validator accepts the call and the activity consumes payloads on lookup,
 * it extracts the payload and removes that payload's stored correlation entry, using the
 * activity's key comparison type. The remaining overrides supply this interceptor's id, name,
 * description and logger category.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GenericConsumerInterceptor extends ActivityInProcessConsumerInterceptor
{
    private static final String INTERCEPTOR = "GenericConsumerInterceptor";
    private static final String NAME = "com.fenvetra" + INTERCEPTOR;
    private static final String DESC = "activity." + INTERCEPTOR;
    /**
     * The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GenericConsumerInterceptor.ordinal();
    private static final String LOGGER_NAME = "com.fenvetra.tm.correlation.customactivity." + INTERCEPTOR;

    @Inject
    public GenericConsumerInterceptor(final Lazy<TransactionMonitoringService> transactionMonitoringService,
                final AsyncCorrelationADDRepository asyncCorrelationADDRepository)
    {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int transformationId)
    {
        CustomActivityContext activityContext = getCustomActivityContext(transformationId);

        TransactionMonitor td = transactionMonitoringService.get().getTransactionMonitorInstance();
        // No current transaction: the parent's begin handling applies unchanged.
        if (td.getCurrentTransaction() == null)
        {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }
        // Null is passed for the return value and exception because the method has not run yet at
        // begin.
        boolean isValid = CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, null, null);

        if(isValid && activityContext.shouldConsumePayloadOnLookup())
        {
            Object payload = extractPayload(activityContext,
                                            invokedObject,
                                            className,
                                            methodName,
                                            paramValues,
                                            transformationId);
            if (payload != null)
            {
                // Removes the correlation entry keyed by this payload from the transaction
                // monitor, matched according to the activity's key comparison type.
                CustomActivityUtil.removeInstanceForCorrelation(td, payload, activityContext.getKeyComparisonType());
                logger.debug("CTC is available, so remove CorrelationInfo and return");
            }
            else
            {
                logger.debug("Payload is null");
            }
        }
        // Returns null on this branch whether or not an entry was removed, and the parent's begin
        // logic is never run here.
        return null;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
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

    @Override
    public String getLoggerName()
    {
        return LOGGER_NAME;
    }
}
