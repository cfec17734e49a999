/*
 * Handles JMS send calls whose first argument is the destination and second is the message, such
 * as a connection-level send(Destination, Message). The shared JMS exit-point logic in the
 * superclass reads the message and destination through the two getters here, which fix those
 * argument positions. The class also supplies the fixed id, name and description used for this
 * interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This interceptor intercepts exit calls with signature send( Destination destination, message) e.g.
 * org.apache.activemq.ActiveMQConnection.send(Destination destination, Message message) that provide a separate
 * destination object and not the message itself.
 *
 */
@Singleton
public class JMSExitPointWithDestinationInterceptor extends AJMSExitPointInterceptor {

    private static  final  String NAME = "com.fenvetra.JMSExitPointWithDestinationInterceptor";

    private static final String DESCRIPTION = "exit.jms.MessageSendWithDestination";

    /**
     * Taken from the enum constant's ordinal, so reordering that enum changes the id this
     * interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JMSExitPointWithDestinationInterceptor.ordinal();

    @Inject
    public JMSExitPointWithDestinationInterceptor(AFTEPConstructorArgs args, TxCorrelator txCorrelator) {
        // The third argument is a fixed false for this interceptor; the superclass decides what it
        // controls.
        super(args, txCorrelator, false);
    }

    @Override
    public Object getMessageObject(Object[] paramValues) {
        // The message is always the second argument, so paramValues must hold at least two
        // entries.
        return paramValues[1];
    }

    @Override
    public Object getDestination(Object[] objectParam) {
        // Destination is first param
        return objectParam[0];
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
        return DESCRIPTION;
    }
}
