package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.ErrorValue;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scheduled job that registers pending error keys with the controller and then reports per-minute
 * error counts for keys already registered.
 */
public abstract class AMessageProcessor implements IAgentRunnable {

    private static final int RUN_INTERVAL_IN_SECONDS = 60;
    private static final int INITIAL_RUN_DELAY_IN_SECONDS = 5;
    private IConfigurationChannel configChannel;
    private ErrorProcessor errorProcessor;
    private IAgentScheduledFuture future;

    protected AMessageProcessor(IConfigurationChannel configurationChannel, ErrorProcessor errorProcessor,
                                IAgentSchedulerManager schedulerManager) {
        this.configChannel = configurationChannel;
        this.errorProcessor = errorProcessor;
        // Scheduling starts in the constructor, so run can fire about 5 seconds later, maybe
        // before a subclass constructor finishes; abstract getters must not depend on subclass
        // fields set after super().
        this.future = schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(this,
                INITIAL_RUN_DELAY_IN_SECONDS, RUN_INTERVAL_IN_SECONDS,
                AgentTimeUnit.SECONDS);
        getLogger().info(getImplementationName()+" is scheduled to run: " + future);
    }

    protected abstract IADLogger getLogger();
    protected abstract ADDRegistrationChannel getRegistrationChannel();
    protected abstract ADConcurrentHashMap<String, ADLong> getRegisteredADDsFromControllerContextVsId();
    protected abstract ADConcurrentHashMap<String, ErrorValue> getAddNameVsCounter();
    protected abstract IAgentAtomicInteger getUnregisteredCount();
    protected abstract String getImplementationName();
    protected abstract List<ApplicationDiagnosticData> getAddToRegister() ;
    public abstract void unregisterAddIds(Set<Long> removeSet) ;
    /**
     * Only names that have a controller id are reported; getAndSet(0) reads and clears the count
     * in one step, so errors counted during the read fall into the next minute.
     */
    protected void reportMetrics()
    {
        ApplicationMetricReporter applicationMetricReporter = TransactionMonitoringService.getTransactionMonitor().getApplicationMetricReporter();
        ADIterator<String> addNamesIterator = getRegisteredADDsFromControllerContextVsId().keySetIterator();
        while (addNamesIterator.hasNext()) {
            String addName = addNamesIterator.next();
            ErrorValue errorValue = getAddNameVsCounter().get(addName);
            if (errorValue != null) {
                // Assumes every key in the registered map has an id; the key comes from that same
                // map, so get cannot return null unless the entry is removed concurrently.
                applicationMetricReporter.reportError(getRegisteredADDsFromControllerContextVsId().get(addName).get(), errorValue.getPerMinuteErrorCounter().getAndSet(0));
            }
        }
    }
    @Override
    public void run() {
        // Stays 0 unless debug is on; the finally block checks debug again, so toggling debug
        // mid-run can log the raw current time as the duration.
        long startTime = 0;
        try {
            // With no channel or no active controller link, nothing is registered or reported and
            // per-minute counters keep adding up until a later run.
            if (configChannel == null || !configChannel.isControllerCommunicationActive()) {
                return;
            }

            if (getLogger().isDebugEnabled()) {
                startTime = ClockUtils.getCurrentTime();
            }

            // The second activity check repeats the one above.
            if (getUnregisteredCount().get() > 0 && configChannel.isControllerCommunicationActive()) {
                List<ApplicationDiagnosticData> addToRegister = getAddToRegister();
                if (addToRegister.size() > 0) {

                    ADDRegistrationResponse output = getRegistrationChannel().registerWithController(addToRegister, getLogger());
                    Map<String, Long> registeredAdds = output.getVerifiedRegisteredADDs();
                    if (registeredAdds != null) {
                        for (String key : registeredAdds.keySet()) {
                            // Skips ids the controller returns for names this processor never
                            // counted, so the unregistered count only falls for its own keys.
                            if (!getAddNameVsCounter().containsKey(key)) {
                                continue;
                            }
                            getLogger().info("Registering " + key + ", " + registeredAdds.get(key));
                            getRegisteredADDsFromControllerContextVsId().put(key, new ADLong(registeredAdds.get(key)));
                            getAddNameVsCounter().get(key).setRegistered(true);
                            // Drops by one for each confirmed key; a key confirmed twice would
                            // lower it twice.
                            getUnregisteredCount().decrementAndGet();
                        }
                        // Runs for the whole response map, including keys skipped above.
                        errorProcessor.updateErrorKeyFromControllerToLocalMap(registeredAdds);
                    }
                }
            }
            reportMetrics();
        } catch (Throwable t) {
            getLogger().error("Error in registering and/or reporting agent error messages", t);
        } finally {
            if(getLogger().isDebugEnabled())
                getLogger().debug("Total Time taken in processing messages = "+ (ClockUtils.getCurrentTime() - startTime));
        }
    }
    /**
     * Leaves config, processor and future null and schedules nothing; run then returns at once
     * because the channel is null.
     */
    protected AMessageProcessor() {

    }
}
