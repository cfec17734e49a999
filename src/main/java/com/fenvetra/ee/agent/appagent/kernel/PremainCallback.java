/*
 * Callback run around premain: onEntry does nothing, and onExit asks the given BCI engine service
 * to ping for retransformation during premain.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class PremainCallback {

    private final IADLogger logger;


    public PremainCallback(IADLogger logger) {
        this.logger = logger;
    }


    public void onEntry() {
    }


    public void onExit(IBCIEngineService bciEngineService) {
        bciEngineService.pingForRetransformInPremain();
    }
}
