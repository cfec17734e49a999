/*
 * Puts five items of transaction metadata (application, tier, node, business transaction ID and
 * request GUID) into the MDC of log4j, SLF4J and log4j 2 when a transaction starts, and removes
 * them when it ends. onStart gathers the values and, for each framework whose failure counter for
 * the current context class loader is under the limit, calls injectMetadata; that method tags the
 * keys through the reflector and records per-framework success in the BT context. onEnd reads
 * those per-framework flags back to decide which MDCs to clear. Both methods take the class loader
 * from the current thread and the BT context from ThreadLocalManager, so the flags set in onStart
 * are seen only by an onEnd that gets the same context.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages and performs enriched log injection
 *
 */
@Singleton
public class EnrichedLogMetadataInjectionManager extends LogGuidInjectionManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EnrichedLogGuidInjectionManager");

    // MDC keys used for storing metadata
    private final String[] mdcKeys = new String[LogGuidInjectionConstants.NUM_ENRICHED_MDC];

    private final IConfigurationChannel configurationChannel;
    private final LogInjectionFailureMonitor logInjectionFailureMonitor;
    private final ThreadLocalManager threadLocalManager;
    private final EnrichedLogGuidInjectionReflector enrichedLogGuidInjectionReflector;
    /**
     * Volatile so that a value written through a setter on one thread is seen by threads running
     * onStart without locking.
     */
    private volatile boolean enabled;
    private volatile boolean isDelayLogInjectionEnabled;

    @Inject
    public EnrichedLogMetadataInjectionManager(IConfigurationChannel configurationChannel,
                                               LogInjectionFailureMonitor logInjectionFailureMonitor,
                                               ThreadLocalManager threadLocalManager,
                                               EnrichedLogGuidInjectionReflector enrichedLogGuidInjectionReflector) {

        this.logInjectionFailureMonitor = logInjectionFailureMonitor;
        this.configurationChannel = configurationChannel;
        this.enabled = false;
        this.isDelayLogInjectionEnabled = false;
        this.threadLocalManager = threadLocalManager;
        this.enrichedLogGuidInjectionReflector = enrichedLogGuidInjectionReflector;

        // Key values used for metadata storage
        this.mdcKeys[MDC_APP_NAME_INDEX] = MDC_KEY_APP_NAME;
        // Keys and values share the same index constants, so slot i in mdcKeys and slot i in the
        // array filled by populateMdcValues always name the same item, with all slots 0 to 4
        // filled.
        this.mdcKeys[MDC_TIER_NAME_INDEX] = MDC_KEY_TIER_NAME;
        this.mdcKeys[MDC_NODE_ID_INDEX] = MDC_KEY_NODE_ID;
        this.mdcKeys[MDC_BT_ID_INDEX] = MDC_KEY_BT_ID;
        this.mdcKeys[MDC_REQUEST_GUID_INDEX] = MDC_KEY_REQUEST_GUID;
    }

    /**
     * Inject the enriched metadata into the MDC for various frameworks.
     *
     * @param currentTransactionContext context of the transaction to get the transaction-specific information
     */
    @Override
    public void onStart(ICurrentTransactionContext currentTransactionContext) {

        // A new array is built on every start, so calls on other threads never share it.
        String[] mdcValues = new String[NUM_ENRICHED_MDC];
        populateMdcValues(mdcValues, currentTransactionContext);

        boolean anyLogInjected = false;
        // Failure counters are kept per context class loader, so code running under different
        // loaders keeps separate counts for the same framework.
        ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();

        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        // get failed count for this classLoader
        AtomicInteger log4jInjectionFailedCounter = logInjectionFailureMonitor.checkFailedClassLoader(currentThreadClassLoader, LogInjectionFailureMonitor.LogFrameworks.log4j);
        AtomicInteger slf4jInjectionFailedCounter = logInjectionFailureMonitor.checkFailedClassLoader(currentThreadClassLoader, LogInjectionFailureMonitor.LogFrameworks.slf4j);
        AtomicInteger log4j2InjectionFailedCounter = logInjectionFailureMonitor.checkFailedClassLoader(currentThreadClassLoader, LogInjectionFailureMonitor.LogFrameworks.log4j2);

        // A framework whose counter has reached the limit is not tried at all, and its injected
        // flag in the BT context is left as it was.
        if (!reachFailureLimit(log4jInjectionFailedCounter)) {
            //log4j failure limit not reached yet
            anyLogInjected = injectMetadata(LogInjectionFailureMonitor.LogFrameworks.log4j, log4jInjector, mdcValues, log4jInjectionFailedCounter, btContext);
        }

        // injectMetadata is on the left of ||, so it still runs after an earlier framework has
        // succeeded; swapping the operands would short-circuit and skip this framework whenever
        // anyLogInjected is already true.
        if (!reachFailureLimit(slf4jInjectionFailedCounter)) {
            //slf4j failure limit not reached yet
            anyLogInjected = injectMetadata(LogInjectionFailureMonitor.LogFrameworks.slf4j, slf4jInjector, mdcValues, slf4jInjectionFailedCounter, btContext) || anyLogInjected;
        }

        if (!reachFailureLimit(log4j2InjectionFailedCounter)) {
            //log4j 2 failure limit not reached yet
            anyLogInjected = injectMetadata(LogInjectionFailureMonitor.LogFrameworks.log4j2, log4j2Injector, mdcValues, log4j2InjectionFailedCounter, btContext) || anyLogInjected;
        }

        // With delayed injection on, the BT context is marked delayed only when no framework took
        // any key. For example, if log4j and SLF4J fail and log4j 2 is at its limit, the flag
        // becomes true. With the option off, the flag is not touched here, but onEnd still clears
        // it.
        if (isDelayLogInjectionEnabled)
        {
            if (!anyLogInjected)
            {
                btContext.setLogInjectionDelayed(true);
            }
            else
            {
                btContext.setLogInjectionDelayed(false);
            }
        }
    }

    /**
     * Tags the five keys into one framework in index order and stops at the first failure, so each
     * attempt counts at most once against the counter. The result, also stored in the BT context,
     * is true if at least one key went in. For example, if app name and tier are tagged and node
     * ID then fails, the result is true with two keys set, and onEnd later removes all five keys
     * for that framework.
     */
    private boolean injectMetadata(LogInjectionFailureMonitor.LogFrameworks logFrameworks,
                                   LogGuidInjector logGuidInjector,
                                   String[] mdcValues,
                                   AtomicInteger injectionFailureCounter,
                                   IBTContext btContext) {

        // Set once any key has been injected, so that a partial injection is still cleaned up at the end
        boolean logInjected = false;

        for(int i=0; i < NUM_ENRICHED_MDC; i++) {
            boolean taggedSuccessfully = enrichedLogGuidInjectionReflector.safeTag(logGuidInjector, mdcKeys[i], mdcValues[i]);

            if (taggedSuccessfully) {
                logInjected = true;
            } else {
                // The failure is counted through checkFailureAndIncrement; a true result is
                // treated as the limit being reached and is logged at info, while any other result
                // is logged only at debug with the current count.
                if (checkFailureAndIncrement(injectionFailureCounter)) {
                    // Limit is reached, stop injection by this framework
                    logger.info(String.format("No longer attempting to inject BT guid for %s after %s failures.",
                            logFrameworks.name(), injectionFailureCounter));
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debugParams("Injection failed for {} with failure count at {}", logFrameworks.name(), injectionFailureCounter.get());
                    }
                }
                // Because of this break, a framework whose MDC class cannot be loaded costs one
                // reflective attempt and one counter step per transaction instead of five.
                break;
            }
        }
        // The flag is written even when false, so a value left by an earlier transaction on this
        // context is overwritten before onEnd reads it.
        btContext.setLogInjected(logFrameworks, logInjected);
        return logInjected;
    }

    /**
     * Remove the metadata from the MDC for various frameworks.
     */
    @Override
    public void onEnd() {
        // Looks up the same BT context and per-class-loader counters as onStart, so removal
        // targets only the frameworks this context recorded as injected.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();

        ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();
        AtomicInteger log4jInjectionFailedCounter = logInjectionFailureMonitor.checkFailedClassLoader(currentThreadClassLoader, LogInjectionFailureMonitor.LogFrameworks.log4j);
        AtomicInteger slf4jInjectionFailedCounter = logInjectionFailureMonitor.checkFailedClassLoader(currentThreadClassLoader, LogInjectionFailureMonitor.LogFrameworks.slf4j);
        AtomicInteger log4j2InjectionFailedCounter = logInjectionFailureMonitor.checkFailedClassLoader(currentThreadClassLoader, LogInjectionFailureMonitor.LogFrameworks.log4j2);

        // Removal also needs the counter to be under the limit, so a framework that reached the
        // limit after its keys were tagged is not untagged here and its flag stays set.
        if (btContext.isLogInjected(LogInjectionFailureMonitor.LogFrameworks.log4j) &&
                !reachFailureLimit(log4jInjectionFailedCounter)) {
            //metadata was injected into log4j
            for (int i =0; i < NUM_ENRICHED_MDC; i++) {
                // All five keys are removed however many were tagged; safeUnTag swallows any
                // failure and does not touch the failure counter.
                enrichedLogGuidInjectionReflector.safeUnTag(log4jInjector, mdcKeys[i]);
            }
            btContext.setLogInjected(LogInjectionFailureMonitor.LogFrameworks.log4j, false);
        }

        if (btContext.isLogInjected(LogInjectionFailureMonitor.LogFrameworks.slf4j) &&
                !reachFailureLimit(slf4jInjectionFailedCounter)) {
            //metadata was injected into slf4j
            for (int i =0; i < NUM_ENRICHED_MDC; i++) {
                enrichedLogGuidInjectionReflector.safeUnTag(slf4jInjector, mdcKeys[i]);
            }
            btContext.setLogInjected(LogInjectionFailureMonitor.LogFrameworks.slf4j, false);
        }

        if (btContext.isLogInjected(LogInjectionFailureMonitor.LogFrameworks.log4j2) &&
                !reachFailureLimit(log4j2InjectionFailedCounter)) {
            //metadata was injected into log4j 2
            for (int i =0; i < NUM_ENRICHED_MDC; i++) {
                enrichedLogGuidInjectionReflector.safeUnTag(log4j2Injector, mdcKeys[i]);
            }
            btContext.setLogInjected(LogInjectionFailureMonitor.LogFrameworks.log4j2, false);
        }

        // The delayed flag is cleared on every end, whether or not delayed injection is on or
        // anything was injected.
        btContext.setLogInjectionDelayed(false);
    }

    /**
     * Reset the injection failure monitor
     */
    @Override
    public void reset() {
        // Delegates entirely to the failure monitor, which holds the per-class-loader counters
        // read by onStart and onEnd.
        logInjectionFailureMonitor.reset();
    }

    /**
     * Update the values array with required metadata that needs to be injected into the MDC
     *
     * @param mdcValues Array into which the values are to be populated
     * @param currentTransactionContext context of the transaction to get the transaction-specific information
     */
    private void populateMdcValues(String[] mdcValues, ICurrentTransactionContext currentTransactionContext) {
        // Application, tier and node come from configuration, not from the transaction; the node
        // ID is converted to text with String.valueOf.
        mdcValues[MDC_APP_NAME_INDEX] = configurationChannel.getApplicationName();
        mdcValues[MDC_TIER_NAME_INDEX] = configurationChannel.getComponentName();
        mdcValues[MDC_NODE_ID_INDEX] = String.valueOf(configurationChannel.getNodeID());
        // The BT ID defaults to an empty string, so a missing or unregistered transaction still
        // gives index 3 a value rather than null.
        mdcValues[MDC_BT_ID_INDEX] = "";
        if (currentTransactionContext.getTransaction() != null && currentTransactionContext.getTransaction().isRegistered()) {
            mdcValues[MDC_BT_ID_INDEX] = String.valueOf(currentTransactionContext.getTransaction().getId());
        }
        // getOrCreateRequestGuid is called on every start, so onStart itself may cause a request
        // GUID to be created for the transaction.
        mdcValues[MDC_REQUEST_GUID_INDEX] = currentTransactionContext.getOrCreateRequestGuid();
    }

    public boolean isEnabled() {

        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Logs only when the value actually changes, so repeated updates with the same value stay
        // silent; the field is written in either case.
        if(this.enabled != enabled) {
            if(enabled) {
                logger.info("Enriched log metadata injection enabled");
            } else {
                logger.info("Enriched log metadata injection disabled");
            }
        }
        this.enabled = enabled;
    }

    public boolean isDelayLogInjectionEnabled() {
        return isDelayLogInjectionEnabled;
    }

    public void setDelayLogInjectionEnabled(boolean delayLogInjectionEnabled) {
        // Unlike setEnabled, this setter logs on every call, whether or not the value changed.
        this.isDelayLogInjectionEnabled = delayLogInjectionEnabled;
        if(delayLogInjectionEnabled) {
            logger.info("Enriched log metadata injection enabled");
        } else {
            logger.info("Enriched log metadata injection disabled");
        }
    }
}
