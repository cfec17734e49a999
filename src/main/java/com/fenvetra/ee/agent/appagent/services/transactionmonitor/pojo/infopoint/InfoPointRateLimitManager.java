package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The component's single holder for information point rate limiting. The component hands it out
 * by its accessor; no member of it is called yet.
 */
@Singleton
public class InfoPointRateLimitManager {

    /**
     * Has no state and no dependencies. The injector supplies the single instance.
     */
    @Inject
    public InfoPointRateLimitManager() {
    }
}
