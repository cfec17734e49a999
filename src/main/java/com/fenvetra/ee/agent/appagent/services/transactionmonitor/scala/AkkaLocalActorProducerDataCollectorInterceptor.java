package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Data collector beside {@link AkkaLocalActorProducerInterceptor} on a message sent to a local actor
 * (<code>ActorCell.sendMessage(Envelope)</code>): when the sending transaction is taking a snapshot, the class
 * of the message (<code>envelope.message()</code>) is added to it as "Akka Message", so the snapshot tells which
 * messages the transaction handed to actors. Nothing is done when local actor correlation is off.
 */
@Singleton
public class AkkaLocalActorProducerDataCollectorInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.AkkaLocalActorProducerDataCollectorInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.AkkaLocalActorProducerDataCollectorInterceptor";
    private static final String DESC = "akka.local.datacollector";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.AkkaLocalActorProducerDataCollectorInterceptor");
    static final String MESSAGE_PROPERTY = "Akka Message";

    private final AkkaConfiguration akkaConfiguration;

    @Inject
    public AkkaLocalActorProducerDataCollectorInterceptor(AkkaConfiguration akkaConfiguration) {
        this.akkaConfiguration = akkaConfiguration;
    }

    /**
     * Without parameters the begin hook would not receive the Envelope and would return early on
     * every send.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Position 0 is the Envelope of ActorCell.sendMessage. Nothing is recorded when
        // correlation is off or the envelope is absent.
        if (!akkaConfiguration.isLocalActorCorrelationEnabled() || paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        try {
            // Every link may be null: no monitor, no transaction on this thread, or a transaction
            // that is not taking a snapshot. Any of these means nothing is recorded.
            ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
            ICurrentTransactionContext ctc = txMonitor == null ? null : txMonitor.getCurrentTransaction();
            Snapshot snapshot = ctc == null ? null : ctc.getSnapshot();
            if (snapshot == null) {
                return null;
            }
            // The message is read reflectively through envelope.message(). A null result skips the
            // property.
            Object message = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[0], "message()");
            if (message != null) {
                // Only the class name is recorded, never the message itself. For example, a
                // message of class com.example.Ping adds "com.example.Ping" under "Akka Message".
                snapshot.addToProperty(MESSAGE_PROPERTY, message.getClass().getName());
            }
        } catch (RuntimeException e) {
            logger.debug("Unable to record the Akka message", e);
        }
        // No state is handed to the end hook, which does nothing.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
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
