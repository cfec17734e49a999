/*
 * Starts and stops periodic collection of Spring Actuator metrics. start() schedules
 * SpringActuatorRequestTask on the agent's global scheduler. stop() cancels that schedule, cleans
 * the task, and clears the static metric map in SpringActuatorUtils. Both methods are
 * synchronized, so the enabled flag and the future always change together.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringActuatorMetricService {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringActuatorMetricService");

    private final IAgentScheduledThreadPoolExecutor schedulerManager;
    private final SpringActuatorRequestTask springActuatorRequestTask;
    private IAgentScheduledFuture scheduledTaskFuture;
    private volatile boolean enabled = false;

    @Inject
    public SpringActuatorMetricService(IAgentSchedulerManager agentSchedulerManager, SpringActuatorRequestTask springActuatorRequestTask) {
        this.schedulerManager = agentSchedulerManager.getAgentGlobalScheduler();
        this.springActuatorRequestTask = springActuatorRequestTask;
    }

    public synchronized void start() {
        if (!enabled) {
            // At a fixed rate, runs start at 100 s, then 155 s, 210 s and so on after start().
            this.scheduledTaskFuture = schedulerManager.scheduleAtFixedRate(springActuatorRequestTask, 100L, 55L, AgentTimeUnit.SECONDS);
            enabled = true;
            logger.info("Spring Actuator metric collection enabled");
        }
    }


    public synchronized void stop() {
        // Teardown runs only while the future is still live; a second stop() after a successful
        // one finds it null and does nothing.
        if (scheduledTaskFuture != null && !scheduledTaskFuture.isCancelled() && !scheduledTaskFuture.isDone()) {
            scheduledTaskFuture.cancel(true);
            scheduledTaskFuture = null;
            enabled = false;

            springActuatorRequestTask.clean();
            SpringActuatorUtils.getMetrics().clear();

            logger.info("Spring Actuator metric collection disabled");
        }
    }
}
