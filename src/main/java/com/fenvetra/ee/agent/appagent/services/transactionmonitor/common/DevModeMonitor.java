/*
 * Watches the agent's calls-per-minute rate while dev mode is on, and switches dev mode off once
 * the rate is too high. The constructor registers the instance as an observer of the metric
 * reporter, so update runs on each notification that reporter sends. When the rate meets or passes
 * the configured suspend value, a warning agent event is sent and dev mode is disabled through the
 * shared DevModeConfig. unregister detaches the observer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.Observable;
import java.util.Observer;

class DevModeMonitor implements Observer {
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DevModeMonitor");
    private MetricReporter metricReporter;
    private final DevModeConfig devModeConfig;

    DevModeMonitor(IMetricHandler metricHandler, DevModeConfig devModeConfig) {
        this.devModeConfig = devModeConfig;
        metricReporter = metricHandler.getMetricService().getMetricReporter();
        // when notification comes, it is delegated to the update method below...but the thread itself is the one
        // that raised this metric
        metricReporter.addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        long cpmValue = TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().
                getComponentPerformanceDataHolder().getCallsPerMinReporter(null).getLastAggregatedValue();
        if (cpmValue >= devModeConfig.getDevModeSuspendCPMValue()){
            sendEventToController(devModeConfig.getDevModeSuspendCPMValue(), cpmValue);
            //update (disable) the dev-mode
            devModeConfig.updateDevModeSetting(false);
        }
    }

    private void sendEventToController(int devModeSuspendValue, long currentCPM) {
        // With a threshold of 500 and a rate of 620, the text is "Dev Mode suspended because
        // current CPM 620 exceeds suspend threshold 500".
        String summary = String.format("Dev Mode suspended because current CPM %d exceeds suspend threshold %d",
                currentCPM, devModeSuspendValue);

        // Event to be sent even in non-DEBUG mode.
        final AgentEventData ed =
                new AgentEventData(
                        ClockUtils.getCurrentTime(),
                        NotificationSeverity.WARN,
                        EventType.AGENT_EVENT,
                        null,
                        summary);
        if (logger.isDebugEnabled())
            logger.debug(summary);
        // The subtype marks this agent event as a dev-mode shutdown made by the agent.
        ed.setSubType("DEV_MODE_DISABLED_BY_AGENT");
        AgentEventChannel.sendAgentEvent(ed);
    }

    /**
     * The null check lets unregister be called safely even if the constructor stopped before it
     * stored the reporter.
     */
    void unregister() {
        if (metricReporter != null){
            metricReporter.deleteObserver(this);
        }
    }

}
