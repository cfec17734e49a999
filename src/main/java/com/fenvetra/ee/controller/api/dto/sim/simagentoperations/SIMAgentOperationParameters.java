/*
 * Base for the parameters of an operation sent to an agent. It holds the operation's id, target
 * agent, start time and status, and leaves the remaining-time calculation to each subclass.
 * isOperationTimedout and getEstimatedOperationTimeInMinutes both call the abstract
 * estimateOperationTimeInMs, so their answers shift with the clock and rely on operationStartTime
 * having been set. Equality and hashing compare the stored fields plus the computed minute
 * estimate, and subclasses extend them through canEqual and super calls.
 */
package com.fenvetra.ee.controller.api.dto.sim.simagentoperations;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

@UiCodeGen
@TSCodeGen(exclude = true)
public abstract class SIMAgentOperationParameters implements Serializable {

	/**
	 * Three-minute grace period (180000 ms) that subclasses add to their own run length when
	 * estimating completion.
	 */
	protected static final long AGENT_OPERATION_TIMEOUT_IN_MILLIS = TimeUnit.MINUTES.toMillis(3);
	private static final long serialVersionUUID = 1L;

	private String operationId;
	private long agentId;
	/**
	 * Epoch milliseconds, which subclasses compare against System.currentTimeMillis. If left at 0,
	 * an estimate such as the one in LogHandlerParameters comes out far negative.
	 */
	private long operationStartTime = 0;
	/**
	 * New parameters start as in progress, and only the setter changes this.
	 */
	private SIMAgentOperationStatus operationStatus = SIMAgentOperationStatus.IN_PROGRESS;
	private long estimatedOperationTimeInMinutes = 0;

	public boolean isOperationTimedout() {
		// Counts as timed out once no milliseconds remain, including the exact moment the estimate
		// reaches zero.
		return estimateOperationTimeInMs() <= 0;
	}

	public long getEstimatedOperationTimeInMinutes() {
		long estimatedOperationTimeInMs = estimateOperationTimeInMs();
		// Always reports at least one minute. Any estimate of 60000 ms or less, including zero or
		// negative, becomes 1. Longer estimates are truncated to whole minutes, so 150000 ms gives
		// 2.
		return estimatedOperationTimeInMs <= TimeUnit.MINUTES.toMillis(1) ? 1 : TimeUnit.MILLISECONDS.toMinutes(estimatedOperationTimeInMs);
	}

	public abstract long estimateOperationTimeInMs();

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof SIMAgentOperationParameters)) return false;
		final SIMAgentOperationParameters other = (SIMAgentOperationParameters) o;
		// Gives the other object's class a veto, so equality stays symmetric across subclasses.
		if (!other.canEqual(this)) return false;
		if (this.getAgentId() != other.getAgentId()) return false;
		if (this.getOperationStartTime() != other.getOperationStartTime()) return false;
		if (this.getEstimatedOperationTimeInMinutes() != other.getEstimatedOperationTimeInMinutes()) return false;
		final Object this$operationId = this.getOperationId();
		final Object other$operationId = other.getOperationId();
		if (this$operationId == null ? other$operationId != null : !this$operationId.equals(other$operationId)) return false;
		final Object this$operationStatus = this.getOperationStatus();
		final Object other$operationStatus = other.getOperationStatus();
		if (this$operationStatus == null ? other$operationStatus != null : !this$operationStatus.equals(other$operationStatus)) return false;
		return true;
	}

	/**
	 * Subclasses that add fields override this so that it accepts only their own type.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof SIMAgentOperationParameters;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final long $agentId = this.getAgentId();
		// Each long is folded into an int by XORing its upper and lower 32 bits, then mixed in
		// with the multiplier 59.
		result = result * PRIME + (int) ($agentId >>> 32 ^ $agentId);
		final long $operationStartTime = this.getOperationStartTime();
		result = result * PRIME + (int) ($operationStartTime >>> 32 ^ $operationStartTime);
		final long $estimatedOperationTimeInMinutes = this.getEstimatedOperationTimeInMinutes();
		result = result * PRIME + (int) ($estimatedOperationTimeInMinutes >>> 32 ^ $estimatedOperationTimeInMinutes);
		final Object $operationId = this.getOperationId();
		result = result * PRIME + ($operationId == null ? 43 : $operationId.hashCode());
		final Object $operationStatus = this.getOperationStatus();
		result = result * PRIME + ($operationStatus == null ? 43 : $operationStatus.hashCode());
		return result;
	}

	public void setOperationId(final String operationId) {
		this.operationId = operationId;
	}

	public void setAgentId(final long agentId) {
		this.agentId = agentId;
	}

	public void setOperationStartTime(final long operationStartTime) {
		this.operationStartTime = operationStartTime;
	}

	public void setOperationStatus(final SIMAgentOperationStatus operationStatus) {
		this.operationStatus = operationStatus;
	}

	public void setEstimatedOperationTimeInMinutes(final long estimatedOperationTimeInMinutes) {
		this.estimatedOperationTimeInMinutes = estimatedOperationTimeInMinutes;
	}

	public String getOperationId() {
		return this.operationId;
	}

	public long getAgentId() {
		return this.agentId;
	}

	public long getOperationStartTime() {
		return this.operationStartTime;
	}

	public SIMAgentOperationStatus getOperationStatus() {
		return this.operationStatus;
	}
}
