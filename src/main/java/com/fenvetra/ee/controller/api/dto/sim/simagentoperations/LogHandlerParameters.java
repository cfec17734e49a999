/*
 * Carries the settings for a logging operation on an agent: how many minutes it runs, which logger
 * it targets and at what level. It extends the shared operation parameters and supplies the
 * remaining-time estimate that the base class uses for its timeout check and minute reporting.
 * Equality and hashing add the three local fields on top of the base-class comparison, and
 * canEqual keeps comparisons symmetric when subclasses are involved.
 */
package com.fenvetra.ee.controller.api.dto.sim.simagentoperations;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.concurrent.TimeUnit;

@UiCodeGen
@TSCodeGen(exclude = true)
public class LogHandlerParameters extends SIMAgentOperationParameters {

	private static final long serialVersionUUID = 1L;

	/**
	 * Run length in minutes. At the default of 0 the estimate reduces to start time plus the
	 * three-minute agent timeout, minus the current time.
	 */
	private long durationInMins = 0;
	private String loggerName = null;
	private LoggerLevel loggerLevel = null;

	@Override
	public long estimateOperationTimeInMs() {
		// Remaining milliseconds before the operation should be done: start time plus duration
		// plus the fixed timeout, minus the current clock. For example, an operation started 5
		// minutes ago with a 10-minute duration gives 600000 + 180000 − 300000 = 480000 ms. Once
		// that window passes the result is zero or negative, and isOperationTimedout then reports
		// true.
		return this.getOperationStartTime() + TimeUnit.MINUTES.toMillis(this.durationInMins) + AGENT_OPERATION_TIMEOUT_IN_MILLIS - System.currentTimeMillis();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("LogHandlerParameters{");
		sb.append("durationInMins=").append(durationInMins);
		sb.append(", loggerName='").append(loggerName).append('\'');
		sb.append(", loggerLevel=").append(loggerLevel);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof LogHandlerParameters)) return false;
		final LogHandlerParameters other = (LogHandlerParameters) o;
		// Gives the other object a chance to refuse the match. A subclass that overrides canEqual
		// is then never equal to a plain LogHandlerParameters, whichever side calls equals.
		if (!other.canEqual(this)) return false;
		if (!super.equals(o)) return false;
		if (this.getDurationInMins() != other.getDurationInMins()) return false;
		final Object this$loggerName = this.getLoggerName();
		final Object other$loggerName = other.getLoggerName();
		if (this$loggerName == null ? other$loggerName != null : !this$loggerName.equals(other$loggerName)) return false;
		final Object this$loggerLevel = this.getLoggerLevel();
		final Object other$loggerLevel = other.getLoggerLevel();
		if (this$loggerLevel == null ? other$loggerLevel != null : !this$loggerLevel.equals(other$loggerLevel)) return false;
		return true;
	}

	@Override
	protected boolean canEqual(Object other) {
		return other instanceof LogHandlerParameters;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = super.hashCode();
		final long $durationInMins = this.getDurationInMins();
		// Folds the 64-bit duration into an int by XORing its high and low halves. Null references
		// below contribute the constant 43 instead.
		result = result * PRIME + (int) ($durationInMins >>> 32 ^ $durationInMins);
		final Object $loggerName = this.getLoggerName();
		result = result * PRIME + ($loggerName == null ? 43 : $loggerName.hashCode());
		final Object $loggerLevel = this.getLoggerLevel();
		result = result * PRIME + ($loggerLevel == null ? 43 : $loggerLevel.hashCode());
		return result;
	}

	public void setDurationInMins(final long durationInMins) {
		this.durationInMins = durationInMins;
	}

	public void setLoggerName(final String loggerName) {
		this.loggerName = loggerName;
	}

	public void setLoggerLevel(final LoggerLevel loggerLevel) {
		this.loggerLevel = loggerLevel;
	}

	public long getDurationInMins() {
		return this.durationInMins;
	}

	public String getLoggerName() {
		return this.loggerName;
	}

	public LoggerLevel getLoggerLevel() {
		return this.loggerLevel;
	}
}
