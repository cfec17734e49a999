package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of a message received from a remote actor with Akka 2.2+ remoting
 * (<code>DefaultMessageDispatcher.dispatch(recipient, recipientAddress, serializedMessage, senderOption)</code>):
 * the delivery is a POJO entry of the dispatcher, which the POJO rules can match and name. Akka remoting
 * carries no correlation header, so the entry starts its own transaction; the local actor producer and consumer
 * then carry it to the actor that processes the message. Nothing is done when remote monitoring is off.
 */
@Singleton
public class Akka220RemoteActorIncomingCorrelationInterceptor extends APOJOEntryPointInterceptor {

    /**
     * The ID is the registry enum's ordinal, so reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Akka220RemoteActorIncomingCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Akka220RemoteActorIncomingCorrelationInterceptor";
    private static final String DESCRIPTION = "entry.akka220.remote";

    private final AkkaConfiguration akkaConfiguration;

    @Inject
    public Akka220RemoteActorIncomingCorrelationInterceptor(ATEPConstructorArgs args, AkkaConfiguration akkaConfiguration) {
        super(args);
        this.akkaConfiguration = akkaConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The setting is read on every dispatch, so turning remote monitoring on or off applies
        // from the next message on. A null state starts no entry.
        if (!akkaConfiguration.isRemoteMonitoringEnabled()) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // A null state means the begin started nothing, either because monitoring was off or the
        // superclass returned null. Skipping here keeps the end from acting on an entry that never
        // began.
        if (state == null) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
