package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs where Akka remoting deserializes a received message (<code>MessageSerializer$.deserialize(system,
 * serializedMessage)</code>, the message being the returned value). When the delivery is being monitored (the
 * remote entry point runs on the thread), the message's class is added to the transaction's snapshot as
 * "Akka Remote Message".
 */
@Singleton
public class AkkaMessageDeserializerInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.AkkaMessageDeserializerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.AkkaMessageDeserializerInterceptor";
    private static final String DESC = "akka.remote.deserializer";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.AkkaMessageDeserializerInterceptor");
    static final String MESSAGE_PROPERTY = "Akka Remote Message";

    @Inject
    public AkkaMessageDeserializerInterceptor() {
    }

    /**
     * Nothing can be done before the call, because the message only exists once deserialize
     * returns.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // A null result or a thrown exception leaves no message to record.
        if (returnValue == null || thrownException != null) {
            return;
        }
        try {
            // Records only when this thread already has a transaction taking a snapshot. A null
            // monitor, transaction or snapshot skips the step silently.
            ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
            ICurrentTransactionContext ctc = txMonitor == null ? null : txMonitor.getCurrentTransaction();
            Snapshot snapshot = ctc == null ? null : ctc.getSnapshot();
            if (snapshot != null) {
                // Records the class name only, not the content. For example, a received
                // com.example.Pong adds "com.example.Pong" under "Akka Remote Message".
                snapshot.addToProperty(MESSAGE_PROPERTY, returnValue.getClass().getName());
            }
        } catch (RuntimeException e) {
            logger.debug("Unable to record the received Akka message", e);
        }
    }

    /**
     * Required: without it the end hook does not receive the deserialized message.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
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
