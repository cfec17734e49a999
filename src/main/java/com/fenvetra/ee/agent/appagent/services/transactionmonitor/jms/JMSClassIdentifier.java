package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Names the messaging API's receive-side classes in snapshot call graphs, so the listener call
 * of a message shows as a JMS listener call.
 */
public class JMSClassIdentifier {

    /**
     * Each row is {class name, display name}, and every row is mapped with the JMS listener call
     * type.
     */
    static final String[][] RECEIVE_CLASSES = {
            {"javax.jms.MessageListener", "JMS Message Listener"},
            {"jakarta.jms.MessageListener", "JMS Message Listener"},
            {"org.springframework.jms.listener.SessionAwareMessageListener", "Spring JMS Listener"},
            {"org.springframework.integration.jms.ChannelPublishingJmsMessageListener", "Spring Integration JMS Listener"},
    };

    private final ITransactionSnapshotServiceBase snapshotService;

    public JMSClassIdentifier(ITransactionSnapshotServiceBase snapshotService) {
        this.snapshotService = snapshotService;
    }

    /**
     * Adds the call graph names of the receive classes that have none yet.
     */
    public void addInterceptorForReceive() {
        // With no snapshot service there is nothing to map, so the method does nothing.
        if (snapshotService == null) {
            return;
        }
        for (String[] receiveClass : RECEIVE_CLASSES) {
            // A class that already has a mapping keeps it, so calling this again adds nothing and
            // never overwrites a name.
            if (!snapshotService.hasMappingForClassName(receiveClass[0])) {
                snapshotService.addClassMapping(receiveClass[0], CallType.JMS_MESSAGE_LISTENER, receiveClass[1]);
            }
        }
    }
}
