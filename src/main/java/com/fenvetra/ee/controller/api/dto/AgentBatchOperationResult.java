/*
 * Tallies the outcome of one batch of agent operations. It counts successes and failures against
 * an expected total, and keeps one failure entry per failed entity with its id, type and reason.
 * The int constructor sets up the empty failure list. After that, callers report each item through
 * recordSuccess or recordFailure and then read the summary predicates.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result object for batch agent operations.
 * Aggregates individual operation results and provides summary statistics.
 */
@UiCodeGen
@TSCodeGen(exclude = true)
public class AgentBatchOperationResult implements Serializable {
    
    /**
     * One failed entity; the no-arg constructor and setters allow bean-style creation, and the
     * annotated constructor sets all three fields at once.
     */
    @UiCodeGen
    @TSCodeGen(exclude = true)
    public static class AgentOperationFailure implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private long entityId;
        private EntityType entityType;
        private String reason;
        
        public AgentOperationFailure() {
        }
        
        /**
         * Names the parameters for java.beans tools so they can map properties onto this
         * constructor.
         */
        @ConstructorProperties({"entityId", "entityType", "reason"})
        public AgentOperationFailure(long entityId, EntityType entityType, String reason) {
            this.entityId = entityId;
            this.entityType = entityType;
            this.reason = reason;
        }
        
        public long getEntityId() {
            return entityId;
        }
        
        public void setEntityId(long entityId) {
            this.entityId = entityId;
        }
        
        public EntityType getEntityType() {
            return entityType;
        }
        
        public void setEntityType(EntityType entityType) {
            this.entityType = entityType;
        }
        
        public String getReason() {
            return reason;
        }
        
        public void setReason(String reason) {
            this.reason = reason;
        }
        
        @Override
        public String toString() {
            return String.format("AgentOperationFailure{entityId=%d, entityType=%s, reason='%s'}",
                entityId, entityType, reason);
        }
    }
    
    private static final long serialVersionUID = 1L;
    
    private int totalCount;
    private int successCount;
    private int failureCount;
    private List<AgentOperationFailure> failures;
    private long operationTimeMs;
    
    /**
     * Leaves failures null, so setFailures must be called before recordFailure or the add will
     * throw.
     */
    public AgentBatchOperationResult() {
    }
    
    public AgentBatchOperationResult(int totalCount) {
        this.totalCount = totalCount;
        this.successCount = 0;
        this.failureCount = 0;
        this.failures = new ArrayList<>();
    }
    
    public int getTotalCount() {
        return totalCount;
    }
    
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
    
    public int getSuccessCount() {
        return successCount;
    }
    
    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }
    
    public int getFailureCount() {
        return failureCount;
    }
    
    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }
    
    public List<AgentOperationFailure> getFailures() {
        return failures;
    }
    
    public void setFailures(List<AgentOperationFailure> failures) {
        this.failures = failures;
    }
    
    public long getOperationTimeMs() {
        return operationTimeMs;
    }
    
    public void setOperationTimeMs(long operationTimeMs) {
        this.operationTimeMs = operationTimeMs;
    }
    
    /**
     * Not checked against totalCount, so counts can exceed the total if an item is reported twice.
     */
    public void recordSuccess() {
        this.successCount++;
    }
    
    public void recordFailure(long entityId, EntityType entityType, String reason) {
        this.failureCount++;
        this.failures.add(new AgentOperationFailure(entityId, entityType, reason));
    }
    
    public boolean hasFailures() {
        return failureCount > 0;
    }
    
    /**
     * Compares only failures with the total; for example, total 3 with 3 failures gives true, and
     * total 0 with no failures also gives true.
     */
    public boolean isCompleteFailure() {
        return failureCount == totalCount;
    }
    
    public boolean isPartialSuccess() {
        // True only for a mix: with 2 successes and 1 failure it holds, while 3 successes and 0
        // failures gives false.
        return successCount > 0 && failureCount > 0;
    }
    
    @Override
    public String toString() {
        return String.format("AgentBatchOperationResult{total=%d, success=%d, failed=%d, " +
            "failures=%s, timeMs=%d}",
            totalCount, successCount, failureCount, failures, operationTimeMs);
    }
}
