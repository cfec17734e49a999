package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * A message send or receive in progress: the destination's name and kind, whether it is a
 * temporary destination, and the messaging provider's vendor name. The backend is named from
 * these ({@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSHostResolver}).
 */
public class JMSCurrentExitCall extends CurrentExitCall {

    /**
     * The fields are volatile, so a value one thread sets is visible to a thread that reads it
     * later, without locking.
     */
    private volatile String destinationName;
    /**
     * The type starts as UNKNOWN and setType never stores null, so getType().name() in
     * JMSHostResolver never meets null.
     */
    private volatile MessageDestinationType type = MessageDestinationType.UNKNOWN;
    private volatile boolean temporaryDestination;
    private volatile String vendorName;

    public JMSCurrentExitCall(AFastTransactionExitPointInterceptor interceptor) {
        super(interceptor);
    }

    public JMSCurrentExitCall(ATransactionExitPointInterceptor interceptor) {
        super(interceptor);
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public MessageDestinationType getType() {
        return type;
    }

    /**
     * A null type counts as UNKNOWN.
     */
    public void setType(MessageDestinationType type) {
        this.type = type == null ? MessageDestinationType.UNKNOWN : type;
    }

    public boolean getIsTemporaryDestination() {
        return temporaryDestination;
    }

    public void setIsTemporaryDestination(boolean temporaryDestination) {
        this.temporaryDestination = temporaryDestination;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @Override
    public String toString() {
        // For example, "JMSCurrentExitCall[QUEUE orders, vendor=null]". A temporary destination
        // adds ", temporary" before the bracket.
        return "JMSCurrentExitCall[" + type + " " + destinationName + ", vendor=" + vendorName
                + (temporaryDestination ? ", temporary" : "") + "]";
    }
}
