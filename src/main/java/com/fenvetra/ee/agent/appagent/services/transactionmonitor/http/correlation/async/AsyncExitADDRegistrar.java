package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Registers with the controller the diagnostic data (ADDs) that stand for async exit calls
 * (one per framework, see {@link AsyncExitADDRegInfoRegistry}); the registered id goes into the
 * caller chain of the correlation header, so the receiving tier knows the call was handed off
 * to another thread. Until an id is registered, callers get null and report a plain exit.
 */
@Singleton
public class AsyncExitADDRegistrar extends AbstractADDRegistrar {
    private static final IADLogger log = ADLoggerFactory.getLogger("com.fenvetra.tm.AsyncExitADDRegistrar");

    /** Registration runs 10 seconds after start and then every 10 seconds. */
    private static final int REGISTRATION_TASK_INITIAL_DELAY_IN_SECS = 10;
    private static final int REGISTRATION_TASK_PERIOD_IN_SECS = 10;
    /** Failures to register are logged every 5 minutes. */
    private static final int FAILURE_TO_REGISTER_LOGGER_TASK_INITIAL_DELAY_IN_SECS = 5 * 60;
    private static final int FAILURE_TO_REGISTER_LOGGER_TASK_PERIOD_IN_SECS = 5 * 60;
    /** While the limit is reached, an event is emitted every 15 minutes. */
    private static final int MAX_ADD_REGISTRATION_LIMIT_REACHED_EVENT_EMITTER_TASK_PERIOD_IN_SECS = 15 * 60;
    /** There is one ADD per async framework, far below this limit. */
    private static final int MAX_ASYNC_EXIT_ADDS = 100;

    @Inject
    public AsyncExitADDRegistrar(ADDRegistrationChannel registrationChannel, EventGenerationServiceFactory egs,
                                 IAgentSchedulerManager schedulerManager) {
        // The same logger fills both logger arguments. At most 100 async exit ADDs are allowed.
        super(registrationChannel, egs.getEventGenerationService(), log, log, Integer.valueOf(MAX_ASYNC_EXIT_ADDS),
                REGISTRATION_TASK_INITIAL_DELAY_IN_SECS, REGISTRATION_TASK_PERIOD_IN_SECS,
                FAILURE_TO_REGISTER_LOGGER_TASK_INITIAL_DELAY_IN_SECS, FAILURE_TO_REGISTER_LOGGER_TASK_PERIOD_IN_SECS,
                MAX_ADD_REGISTRATION_LIMIT_REACHED_EVENT_EMITTER_TASK_PERIOD_IN_SECS, schedulerManager);
    }

    @Override
    protected EventType getLimitReachedEventType() {
        // Reaching the ADD limit is reported as an agent diagnostics event.
        return EventType.AGENT_DIAGNOSTICS;
    }

    /**
     * An async exit is a hand-off of the transaction to another thread, so it is registered as a
     * thread task.
     */
    @Override
    protected ApplicationDiagnosticData createApplicationDiagnosticData(ADDRegistrationChannel registrationChannel, String uniqueKey,
                                                                        String addName, String addSummary,
                                                                        Map<String, String> metaInfoProperties) {
        // The registration channel is not used here. Every async exit ADD gets the THREAD_TASK
        // type whatever its framework.
        return ADDs.createAppDiagnosticData(uniqueKey, addName, addSummary, ApplicationDiagnosticDataType.THREAD_TASK, metaInfoProperties);
    }
}
