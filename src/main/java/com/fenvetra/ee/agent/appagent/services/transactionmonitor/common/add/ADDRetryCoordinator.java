/*
 * Builds a chain of five retry tasks for diagnostic data registration and schedules them on the
 * agent's global scheduler at 1-minute, 5-minute, 1-hour, 8-hour and 24-hour periods. All tasks
 * share the same configuration channel, sender, agent REST request factory and successful pool.
 * create() must run before retryADD or getTask1, because the first task, which receives new
 * retries, only exists after it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RestRequestFactory;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ADDRetryCoordinator {
    // All frequencies are in seconds
    public static final int TASK_INTERVAL_1_MIN = 1 * 60;
    public static final int TASK_INTERVAL_5_MINS = 5 * 60;
    public static final int TASK_INTERVAL_60_MINS = 60 * 60;
    public static final int TASK_INTERVAL_480_MINS = 8 * 60 * 60;
    public static final int TASK_INTERVAL_1440_MINS = 24 * 60 * 60;

    private final IConfigurationChannel configurationChannel;

    private final ADDRegistrationSender sender;
    
    private final IAgentRestRequestFactory agentRestRequestFactory;
    
    /**
     * Set only by create(); it stays null until then, so retryADD called earlier would throw
     * NullPointerException.
     */
    private ADDRegistrationRetryTask task1;

    private final ADDSuccessfulPool successfulPool;

    private final IAgentSchedulerManager schedulerManager;

    @Inject
    public ADDRetryCoordinator(IConfigurationChannel configurationChannel, ADDRegistrationSender sender, RestRequestFactory restRequestFactory, ADDSuccessfulPool addSuccessfulPool, IAgentSchedulerManager schedulerManager) {
        this.configurationChannel = configurationChannel;
        this.sender = sender;
        // The agent REST request factory is taken out once, at construction, and reused for every
        // task.
        this.agentRestRequestFactory = restRequestFactory.agentRestRequestFactory();
        this.successfulPool = addSuccessfulPool;
        this.schedulerManager = schedulerManager;
    }

    /**
     * Calling this again builds and schedules five more tasks and replaces task1, and the earlier
     * tasks stay scheduled.
     */
    public ADDRegistrationRetryTask create() {

        // Each task gets its own label, while all five share the same collaborators, including the
        // one successful pool.
        task1 = new ADDRegistrationRetryTask("task1-60mins", configurationChannel, sender, agentRestRequestFactory, successfulPool);
        ADDRegistrationRetryTask task2 = new ADDRegistrationRetryTask("task2-300mins", configurationChannel, sender, agentRestRequestFactory, successfulPool);
        ADDRegistrationRetryTask task3 = new ADDRegistrationRetryTask("task3-3600mins", configurationChannel, sender, agentRestRequestFactory, successfulPool);
        ADDRegistrationRetryTask task4 = new ADDRegistrationRetryTask("task4-28800mins", configurationChannel, sender, agentRestRequestFactory, successfulPool);
        ADDRegistrationRetryTask task5 = new ADDRegistrationRetryTask("task5-86400mins", configurationChannel, sender, agentRestRequestFactory, successfulPool);

        // Links the tasks in order of growing period, and the last task gets no successor.
        task1.setNextTask(task2);
        task2.setNextTask(task3);
        task3.setNextTask(task4);
        task4.setNextTask(task5);
        task5.setNextTask(null);

        // The initial delay equals the period, so no task runs right away: task1 first runs after
        // 60 seconds, and task5 first runs after 86400 seconds (24 hours).
        schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(task1, 60, 60, AgentTimeUnit.SECONDS);
        schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(task2, 300, 300, AgentTimeUnit.SECONDS);
        schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(task3, 3600, 3600, AgentTimeUnit.SECONDS);
        schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(task4, 28800, 28800, AgentTimeUnit.SECONDS);
        schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(task5, 86400, 86400, AgentTimeUnit.SECONDS);

        // The same task is also kept in the task1 field for getTask1 and retryADD.
        return task1;
    }

    public ADDRegistrationRetryTask getTask1() {
        return task1;
    }

    public ADDSuccessfulPool getSuccessfulPool() {
        return successfulPool;
    }

    /**
     * Queued data always enters the chain at task1, the 60-second task.
     */
    public void retryADD(ApplicationDiagnosticData data) {
        task1.queueForRetry(data);
    }


}
