/*
 * Parameters for a log-level change that lasts durationInMins minutes. Its deadline is the start
 * time plus that duration plus the shared one-minute grace period.
 */
package com.fenvetra.ee.controller.api.dto.dbmon.dbagentoperations;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.concurrent.TimeUnit;

@UiCodeGen
@TSCodeGen(exclude = true)
@EqualsAndHashCode(callSuper  = true)
public class LogHandlerParameters extends DBAgentOperationParameters {

    private static final long serialVersionUUID = 1L;

    @Getter
    @Setter
    private long durationInMins = 0;
    @Getter
    @Setter
    private String loggerName = null;
    @Getter
    @Setter
    private LoggerLevel loggerLevel = null;

    @Override
    public long estimateOperationTimeInMs() {
        // Example: with durationInMins 5, this returns 360,000 ms right at the start time, and the
        // operation times out six minutes after starting.
        return getOperationStartTime() + TimeUnit.MINUTES.toMillis(durationInMins) + AGENT_OPERATION_TIMEOUT_IN_MILLIS - System.currentTimeMillis();
    }

}
