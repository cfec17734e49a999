/*
 * Registers service endpoint application diagnostic data by passing a registration channel, an
 * event service, the scheduler manager and timing constants to AbstractADDRegistrar. This subclass
 * supplies only those settings, the event type used when the limit is reached, and how each
 * diagnostic-data record is built. Every record it creates is typed SERVICE_ENDPOINT.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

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

@Singleton
public class ServiceEndPointADDRegistrar extends AbstractADDRegistrar {
	private static final IADLogger log = ADLoggerFactory.getLogger("com.fenvetra.serviceendpoints.ServiceEndPointADDRegistrar");
    /**
     * The registration task starts 10 s after scheduling and repeats every 10 s.
     */
    private static final int REGISTRATION_TASK_INITIAL_DELAY_IN_SECS = 10;
    
    private static final int REGISTRATION_TASK_PERIOD_IN_SECS = 10;

    /**
     * 5 * 60 = 300 s serves as both the initial delay and the period of the failure logger task,
     * while the limit-reached emitter period is 15 * 60 = 900 s.
     */
    private static final int FAILURE_TO_REGISTER_LOGGER_TASK_INITIAL_DELAY_IN_SECS = 5 * 60;
    private static final int FAILURE_TO_REGISTER_LOGGER_TASK_PERIOD_IN_SECS = 5 * 60;
    private static final int  MAX_ADD_REGISTRATION_LIMIT_REACHED_EVENT_EMITTER_TASK_PERIOD_IN_SECS = 15 * 60;
    
    @Inject
    public ServiceEndPointADDRegistrar(ADDRegistrationChannel registrationChannel, EventGenerationServiceFactory egs, IAgentSchedulerManager schedulerManager) {
        // The same logger is passed for both logger parameters, and Integer.valueOf("100") yields
        // the int 100 for the argument that follows them.
        super(registrationChannel, egs.getEventGenerationService(), log, log, Integer.valueOf("100"), REGISTRATION_TASK_INITIAL_DELAY_IN_SECS, REGISTRATION_TASK_PERIOD_IN_SECS,FAILURE_TO_REGISTER_LOGGER_TASK_INITIAL_DELAY_IN_SECS, FAILURE_TO_REGISTER_LOGGER_TASK_PERIOD_IN_SECS,  MAX_ADD_REGISTRATION_LIMIT_REACHED_EVENT_EMITTER_TASK_PERIOD_IN_SECS, schedulerManager );
    }

	@Override
	protected EventType getLimitReachedEventType() {
		// Limit-reached events are emitted as AGENT_DIAGNOSTICS rather than as a dedicated event
		// type.
		return EventType.AGENT_DIAGNOSTICS;
	}

	@Override
	protected ApplicationDiagnosticData createApplicationDiagnosticData(ADDRegistrationChannel registrationChannel, String uniqueKey, String addName, String addSummary, Map<String, String> metaInfoProperties) {
		// registrationChannel is unused. The record is built only from the key, name, summary and
		// meta properties, and is tagged SERVICE_ENDPOINT.
		return ADDs.createAppDiagnosticData(uniqueKey, addName, addSummary, ApplicationDiagnosticDataType.SERVICE_ENDPOINT, metaInfoProperties);
	}
}
