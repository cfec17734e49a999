/*
 * Chooses once, at construction, which IReverseDnsCache implementation is used, and hands it out
 * through getReverseDnsCache. The mode is read through AgentSystemUtil.getProperty using the
 * property and environment names in ReverseDnsCacheConstant, and defaults to CACHE_MODE when
 * unset. Only the cache mode reads further settings and uses the host-name scheduler.
 */
package com.fenvetra.ee.agent.util.dns;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.AgentSystemUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReverseDnsCacheManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ReverseDnsCacheManager");

    private final IReverseDnsCache reverseDnsCache;

    @Inject
    public ReverseDnsCacheManager(IAgentSchedulerManager agentSchedulerManager) {
        String modeString = AgentSystemUtil.getProperty(ReverseDnsCacheConstant.ENABLED_REVERSE_DNS_CACHE_PROPERTY, ReverseDnsCacheConstant.ENABLED_REVERSE_DNS_CACHE_ENV_PROPERTY, ReverseDnsCacheConstant.ENABLED_REVERSE_DNS_CACHE_PROPERTY, logger);

        if (modeString == null) {
            modeString = ReverseDnsCacheConstant.DEFAULT_REVERSE_DNS_CACHE_MODE;
        }

        ReverseDnsCacheConstant.ReverseDnsCacheMode mode;
        try {
            // valueOf needs the exact constant name: CACHE_MODE, DIRECT_MODE or NOOP_MODE. Any
            // other text, such as cache_mode, is logged and replaced by CACHE_MODE.
            mode = ReverseDnsCacheConstant.ReverseDnsCacheMode.valueOf(modeString);
        } catch (IllegalArgumentException e) {
            logger.warn("Invalid reverse DNS cache mode string '" + modeString + "'. Defaulting to " + ReverseDnsCacheConstant.DEFAULT_REVERSE_DNS_CACHE_MODE + ".");
            mode = ReverseDnsCacheConstant.ReverseDnsCacheMode.CACHE_MODE;
        }


        switch (mode) {
            case CACHE_MODE:
                // The scheduler is fetched only in this mode, so the other modes never touch
                // agentSchedulerManager.
                IAgentScheduledThreadPoolExecutor scheduledThreadPoolExecutor = agentSchedulerManager.getHostNameRequestScheduler();

                // Both settings are read as text and parsed by safeParseInteger, with
                // DEFAULT_DNS_MAX_CACHE_SIZE (1000) and DEFAULT_UPDATE_PERIOD_IN_SECONDS (300)
                // passed as the fallbacks.
                int maxCacheSize = StringOperations.safeParseInteger(AgentSystemUtil.getProperty(ReverseDnsCacheConstant.REVERSE_DNS_CACHE_DEFAULT_MAX_SIZE_PROPERTY, ReverseDnsCacheConstant.REVERSE_DNS_CACHE_DEFAULT_MAX_SIZE_ENV_PROPERTY, ReverseDnsCacheConstant.REVERSE_DNS_CACHE_DEFAULT_MAX_SIZE_PROPERTY, logger), ReverseDnsCacheConstant.DEFAULT_DNS_MAX_CACHE_SIZE);
                int updatePeriod = StringOperations.safeParseInteger(AgentSystemUtil.getProperty(ReverseDnsCacheConstant.REVERSE_DNS_UPDATE_PERIOD_PROPERTY, ReverseDnsCacheConstant.REVERSE_DNS_UPDATE_PERIOD_ENV_PROPERTY, ReverseDnsCacheConstant.REVERSE_DNS_UPDATE_PERIOD_PROPERTY, logger), ReverseDnsCacheConstant.DEFAULT_UPDATE_PERIOD_IN_SECONDS);
                this.reverseDnsCache = new ReverseDnsCache(scheduledThreadPoolExecutor, maxCacheSize, updatePeriod);
                logger.info("Reverse DNS Cache is enabled.");
                logger.debugParams("created Reverse DNS Cache with maxCacheSize: {}, updatePeriod: {} seconds", new Object[]{maxCacheSize, updatePeriod});
                break;
            case DIRECT_MODE:
                this.reverseDnsCache = new DirectReverseDnsCache();
                logger.info("Reverse DNS Cache is disabled (DIRECT mode).");
                break;
            case NOOP_MODE:
                this.reverseDnsCache = new NoopReverseDnsCache();
                logger.info("Reverse DNS Cache is disabled (NOOP mode).");
                break;
            // Every enum constant has its own case, but the final field must be definitely
            // assigned after the switch, and the compiler accepts that only with a default branch.
            default:
                this.reverseDnsCache = new NoopReverseDnsCache();
                logger.info("Unknown mode reverse DNS Cache is disabled (default NOOP mode).");
        }
    }

    public IReverseDnsCache getReverseDnsCache() {
        return this.reverseDnsCache;
    }

    /**
     * Skips every property read and the scheduler, and always uses direct lookups; the factory
     * calls the injected constructor instead.
     */
    public ReverseDnsCacheManager() {
        this.reverseDnsCache = new DirectReverseDnsCache();
    }
}
