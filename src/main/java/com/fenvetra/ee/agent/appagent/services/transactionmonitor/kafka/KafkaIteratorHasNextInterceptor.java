/*
 * Ends the current business transaction when the intercepted iterator call begins, but only while
 * KafkaMarkerMethodInterceptor has the custom consumer marker turned on; outside that scope it
 * does nothing. It works alongside KafkaIteratorInterceptor, which starts a transaction per
 * returned record, so each check for another record first closes the previous record's
 * transaction. Unlike that interceptor it does not filter by the iterator's class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaIteratorHasNextInterceptor extends AKafkaEntryExitInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaIteratorHasNextInterceptor.class.getSimpleName());
    private static final String NAME = "com.fenvetra.KafkaIteratorHasNextInterceptor";
    private static final String DESC = "entry.kafka.KafkaIteratorHasNextInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaIteratorHasNextInterceptor.ordinal();

    @Inject
    public KafkaIteratorHasNextInterceptor(AFTEPConstructorArgs args, TransactionMonitoringService tms,
                                           IConfigManager configManager, NetvizSocketEntryRegistry netvizSocketEntryRegistry) {
        super(args, tms, configManager, netvizSocketEntryRegistry);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Without the marker, no transaction was started by the iterator interceptors on this
        // thread, so there is nothing to stop.
        if (!KafkaIntrospector.getCustomConsumerMarkerEnabled()) return null;
        this.stopBTAndSendExitMetrics(invokedObject, className, methodName, paramValues, transformationId);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // do nothing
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
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        return null;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    protected IADLogger getLogger() {
        return logger;
    }

}
