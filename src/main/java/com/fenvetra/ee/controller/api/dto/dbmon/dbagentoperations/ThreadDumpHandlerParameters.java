/*
 * Parameters for capturing a series of thread dumps. The remaining time covers the gaps between
 * samples, a fixed allowance per capture and the shared grace period.
 */
package com.fenvetra.ee.controller.api.dto.dbmon.dbagentoperations;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
@UiCodeGen
@TSCodeGen(exclude = true)
public class ThreadDumpHandlerParameters extends DBAgentOperationParameters {

    private static final long serialVersionUUID = 1L;

    /**
     * Allowance in milliseconds added for each individual dump capture.
     */
    private static final int MAX_THRESHOLD_TIME_FOR_EACH_THREAD_DUMP_CAPTURE_IN_MS = 500;

    @Getter
    @Setter
    private int maxThreadDumpSamples = 0;
    @Getter
    @Setter
    private long threadDumpSamplingIntervalInMs = 0;

    @Override
    public long estimateOperationTimeInMs() {
        // Example: 3 samples 2,000 ms apart give 2×2,000 + 3×500 + 60,000 = 65,500 ms after the
        // start time. There is one interval fewer than samples because the first dump needs no
        // wait.
        return getOperationStartTime() + (getMaxThreadDumpSamples() - 1) * getThreadDumpSamplingIntervalInMs() + getMaxThreadDumpSamples() * MAX_THRESHOLD_TIME_FOR_EACH_THREAD_DUMP_CAPTURE_IN_MS
                + AGENT_OPERATION_TIMEOUT_IN_MILLIS - System.currentTimeMillis();
    }

}
