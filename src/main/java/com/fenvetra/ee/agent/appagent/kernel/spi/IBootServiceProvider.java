package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.util.dtobootimpl.EventMessageBoot;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.NotificationSeverityBoot;

import java.util.Map;

/**
 * What the classes loaded at boot may ask of the kernel.
 */
public interface IBootServiceProvider {

    void setTransactionMonitor(ITransactionMonitorBase transactionMonitor);

    /**
     * Takes the boot variants of the event types, because the callers are classes loaded at boot.
     */
    void writeAgentEventData(long timestamp, NotificationSeverityBoot notificationSeverity, EventTypeBoot eventType,
                             Map<String, String> eventDetails, EventMessageBoot eventMessage);
}
