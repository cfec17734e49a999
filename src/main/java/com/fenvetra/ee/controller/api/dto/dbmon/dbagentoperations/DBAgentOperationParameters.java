/*
 * Common state of an agent operation (name, id, agent, start time, status), with Lombok making the
 * getters, setters and equality. Each subclass supplies estimateOperationTimeInMs, the
 * milliseconds left before the operation is treated as over. Both the timeout check and the minute
 * estimate derive from that value.
 */
package com.fenvetra.ee.controller.api.dto.dbmon.dbagentoperations;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.DBAgentOperations;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

@Getter
@Setter
@EqualsAndHashCode
@UiCodeGen
@TSCodeGen(exclude = true)
public abstract class DBAgentOperationParameters implements Serializable {

    private static final long serialVersionUUID = 1L;

    /**
     * One-minute grace period that subclasses add on top of the operation's own expected duration.
     */
    protected static final long AGENT_OPERATION_TIMEOUT_IN_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private DBAgentOperations operationName;
    private String operationId;
    private long agentId;
    private long operationStartTime = 0;
    private DBAgentOperationStatus operationStatus = DBAgentOperationStatus.IN_PROGRESS;
    private long estimatedOperationTimeInMinutes = 0;

    public boolean isOperationTimedout() {
        // An estimate of exactly zero already counts as timed out.
        return estimateOperationTimeInMs() <= 0;
    }

    // reports at least one minute while the operation is still expected to run
    public long getEstimatedOperationTimeInMinutes() {
        long estimatedOperationTimeInMs = estimateOperationTimeInMs();
        // Example: 150,000 ms left gives 2 (truncated), while 45,000 ms or a negative value gives
        // 1.
        return estimatedOperationTimeInMs <= TimeUnit.MINUTES.toMillis(1) ? 1 : TimeUnit.MILLISECONDS.toMinutes(estimatedOperationTimeInMs);
    }

    public abstract long estimateOperationTimeInMs();

}
