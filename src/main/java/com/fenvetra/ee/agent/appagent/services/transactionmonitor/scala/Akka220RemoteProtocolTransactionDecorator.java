package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of a message sent to a remote actor with Akka 2.2+ remoting: the endpoint writer writing a
 * <code>Send</code> (<code>EndpointWriter.writeSend(Send)</code>, whose <code>recipient()</code> is the remote actor).
 * It runs on the endpoint writer's thread, inside the sending transaction that
 * {@link Akka220HeaderPropagationInterceptor} carried there. Backend and reporting are
 * {@link AkkaExitPointInterceptor}'s.
 */
@Singleton
public class Akka220RemoteProtocolTransactionDecorator extends AkkaExitPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.Akka220RemoteProtocolTransactionDecorator.ordinal();
    private static final String NAME = "com.fenvetra.Akka220RemoteProtocolTransactionDecorator";
    private static final String DESC = "exit.akka220.remote";

    @Inject
    public Akka220RemoteProtocolTransactionDecorator(AFTEPConstructorArgs args) {
        super(args);
    }

    @Override
    protected Object getRecipient(Object invokedObject, Object[] paramValues) {
        // The first argument is the Send. Without it there is no recipient, and the inherited
        // createCurrentExitCall tracks no exit.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        // Read by reflection, so no Akka class is needed at compile time. The backend resolver's
        // search also tries recipient() on each argument, which covers the Send.
        return ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[0], "recipient()");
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
