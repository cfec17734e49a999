/*
 * Decides, when an instrumented method is entered, whether it starts a POJO business transaction
 * and under which name. Each call resolves its TurboPOJOIdentifierContext by scanning the
 * transformation rules the bytecode engine recorded for the given indexId, so getPayLoad,
 * needSnapshot and acceptTransaction each look the context up again instead of caching it. A
 * context with a static name gets one shared dummy payload, while other contexts get the
 * superclass payload so the name can be computed from the captured call. acceptTransaction then
 * either starts a registered transaction or reports the name as newly discovered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Tries to detect and name transaction if the configured criteria is met.
 */
public class TurboPOJOIdentifier extends APOJOEntryPointInterceptor {

    /**
     * One instance is shared by every call and thread, so it carries no method data and its
     * lifecycle methods do nothing or report false.
     */
    private static final IMatchPointPayload DUMMY_PAYLOAD = new IMatchPointPayload() {

        @Override
        public boolean shouldReleaseOnEnclosingTransactionEnd() {
            return false;
        }

        @Override
        public void setReleaseOnEnclosingTransactionEnd(boolean shouldRelease) {
        }

        public boolean isInUse() {
            // We always pass a static-dummy payload
            return false;
        }

        public boolean isInPool() {
            // This payload should never be added to pool
            return false;
        }

        public void release() {
            // No-op. This payload should never be added to pool.
        }

        public void acquire() {
            // No-op. We always pass a dummy-static payload.
        }
    };

    /**
     * The id is this entry's ordinal in the registry enum, so reordering that enum changes the id
     * this interceptor reports.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.TurboPOJOIdentifier.ordinal();
    }

    /**
     * Always true, so this override never turns detection off.
     */
    protected boolean isTransactionDetectionEnabled() {
        return true;
    }

    @Override
    public IMatchPointPayload getPayLoad(IBTContext ictx, Object invokedObject,
            String className, String methodName, Object[] args, boolean isServiceEndPoint,
            int indexId) {
        // A static name needs no captured arguments or return value, so the shared dummy payload
        // replaces a per-call payload; acceptTransaction ignores the payload whenever the static
        // name is non-empty.
        TurboPOJOIdentifierContext ctx = getPOJOContext(indexId);
        if (ctx.isStaticName()) {
            return DUMMY_PAYLOAD;
        }
        return super.getPayLoad(ictx, invokedObject, className, methodName, args, isServiceEndPoint, indexId);
    }

    @Override
    protected boolean needSnapshot(int indexId) {
        // Null-safe: an indexId with no matching TurboPOJOIdentifierContext yields false.
        TurboPOJOIdentifierContext ctx = getPOJOContext(indexId);
        return ctx != null && ctx.needSnapshot();
    }

    /**
     * Finds the TurboPOJOIdentifierContext among the rules matching the given transformation.
     * @param indexId id of this transformation.
     * @return context Context for the provided index id, or null if none matches.
     */
    private TurboPOJOIdentifierContext getPOJOContext(final int indexId) {
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        TransformationInfo info =
                txMonitor.getBciEngine().geTransformationRuleEngine().getTransformationInfo(indexId);

        TransformationRule[] rules = info.getMatchingTransformationRules();

        // Rules are scanned in order and the first TurboPOJOIdentifierContext wins; contexts of
        // other types at the same index are skipped.
        for (int i = 0; i < rules.length; i++) {
            TransformationRule tr = rules[i];
            ATransformationRuleContext ctx = tr.getTransformationRuleContext();
            if (ctx instanceof TurboPOJOIdentifierContext) {
                return (TurboPOJOIdentifierContext) ctx;
            }
        }
        return null;
    }

    @Override
    protected boolean acceptTransaction(IMatchPointPayload payLoad, int indexId, boolean isPendingBT) {
        boolean logDebug = logger.isDebugEnabled();

        // A null context skips all naming and falls through to return false.
        TurboPOJOIdentifierContext ctx = getPOJOContext(indexId);
        
        if (logDebug) {
            logger.debug("Context:" + ctx);
        }

        if (ctx != null) {

            TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();

            String btName = null;

            // A non-empty static name takes precedence over any naming config; for example, static
            // name "Orders" with a naming config present still gives btName "Orders".
            if (StringOperations.isNotEmpty(ctx.getStaticName())) {
                btName = ctx.getStaticName();
            } else if (ctx.getNamingConfig() != null) {
                // Dynamic naming needs the method environment, which only a BasicMatchPointPayload
                // carries; any other payload leaves btName null.
                if (payLoad instanceof BasicMatchPointPayload) {
                    BasicMatchPointPayload pojoPayload = (BasicMatchPointPayload) payLoad;
                    //--------------------------------
                    // use the basic pojo payLoad to extract the BT name
                    // Use InstrumentationPointUtil to get the naming details
                    if (logDebug) {
                        logger.debug("Attempting to dynamically name transaction using payload: "
                                + " [" + pojoPayload + "]");
                    }

                    MethodExecutionEnvironment env = pojoPayload.getMethodEnv();

                    // Builds the name from the invoked object, class, method, parameter values and
                    // return value as the naming config directs; a null or empty result means no
                    // transaction below.
                    btName = InstrumentationPointUtil.getDataForMethod(
                            env.getInvokedObject(), env.getClassName(), env.getMethodName(),
                            env.getParamValues(), env.getReturnValue(), ctx.getNamingConfig());
                } else {
                    if (logDebug) {
                        logger.debug("Expected a BasicMatchPointPayload here. " +
                                "Didn't find one. Not creating transaction");
                    }
                }
            } else {
                if (logDebug) {
                    logger.debug("Naming config incomplete. "
                            + "Not detecting a transaction.", new Throwable());

                }
            }

            if (logDebug) {
                logger.debug("BTName [" + btName + "]");
            }


            // A missing static name and an empty derived name both end in the else branch and
            // return false.
            if (StringOperations.isNotEmpty(btName)) {

                // The BT name is used as the transaction identifier
                IBusinessTransactionRegistry bTRegistry = txMonitor.getTransactionRegistry();

                // Looks the name up under the "POJO" entry point type; null means the name is not
                // yet registered.
                AgentBusinessTransaction bt = bTRegistry.getRegisteredTransaction(btName,
                        "POJO", null);
                // For a registered transaction, inflight slow detection is turned off, downstream
                // detection is switched back on so nested calls can be tracked, the transaction is
                // added to the monitor, and true tells the caller a transaction has begun.
                if (bt != null) {
                    // inflight slow detection is not done here
                    bt.setDetectInflightSlow(false);

                    if (logDebug) {
                        logger.debug("Starting transaction " + bt);
                    }
                    // Enable Downstream to track the nested call
                    txMonitor.enableDownstreamTransactionDetection();
                    txMonitor.addTransactionToMonitor(bt);
                    return true;
                } else {
                    // An unregistered name is reported as a discovered POJO transaction and this
                    // call returns false. Downstream detection stays off for nested calls until a
                    // later call finds the name registered and enables it again.
                    if (logDebug) {
                        logger.debug("Registering transaction " + btName);
                    }
                    // Sending BTType as POJO
                    bTRegistry.reportDiscoveredTransaction(btName, null, "POJO",
                            BusinessTransactionType.POJO,
                            TransactionMonitoringService.getComponentID());

                    // Disable downstream detection for the nested call
                    // until the bt is registered and starts
                    txMonitor.disableDownstreamTransactionDetection();
                }

            } else {
                if (logDebug) {
                    logger.debug("Naming config incorrect. Not detecting a transaction.", new Throwable());
                }
            }
        }
        // Reached on every path except a registered transaction.
        return false;
    }

    @Override
    public String getName() {
        return "com.fenvetra.TurboPOJOIdentifier";
    }

    public String getDescription() {
        return "entry.fast.POJOIdentifier";
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.pojo.TurboPOJOIdentifier";
    }
}
