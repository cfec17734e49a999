/*
 * Reports Jakarta Bean Validation failures as transaction errors. Nothing happens on method entry.
 * On exit, the interceptor requests the return value, and when a transaction is active and the
 * result is a Set, it reads each violation's message by reflection. Each message is reported
 * through the TransactionMonitor's error monitor against that transaction.
 * JakartaBeanValidationRuleApplier attaches it to the validator methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jbv;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.SimpleStringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JakartaBeanValidationMarkerInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jbv.JakartaBeanValidationMarkerInterceptor");

    private static final int ID =
            FastInterceptorClassRegistry.Id.JakartaBeanValidationMarkerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JakartaBeanValidationMarkerInterceptor";
    private static final String DESCRIPTION = "jbv.jakartaBeanValidationMarkerInterceptor.marker";

    private final TransactionMonitor txMonitor;

    @Inject
    public JakartaBeanValidationMarkerInterceptor(ATEPConstructorArgs args) {
        // Only the TransactionMonitor is kept from the constructor arguments; it is queried on
        // every call to find the current transaction.
        this.txMonitor = args.getTransactionMonitor();
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Do Nothing
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                              Object[] paramValues, Throwable thrownException, Object returnValue,
                              int transformationId) {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        // Without an active transaction there is nothing to attach errors to, so the result is
        // ignored.
        if (ctc == null) {
            return;
        }

        // the validate methods return the set of constraint violations; each one is reported as an error
        if (returnValue instanceof Set) {
            // Elements are handled as plain Objects and only probed through getMessage, so an
            // empty set reports nothing.
            Set<Object> violationSet = (Set<Object>) returnValue;
            try {
                for (Object violation : violationSet) {
                    // Null elements are skipped rather than reported.
                    if (violation == null) {
                        continue;
                    }
                    // Example: a violation whose getMessage returns "must not be null" is reported
                    // as "Constraint violation: must not be null". A null message yields
                    // "Constraint violation: null".
                    String constrainViolationMessage = (String) ReflectionUtility.invokeSimpleGetter(violation, JakartaBeanValidationConstants.GET_MESSAGE_METHOD_NAME);
                    IErrorObject errorObject = new SimpleStringError("Constraint violation: " + constrainViolationMessage);
                    this.txMonitor.getErrorMonitor().reportError(errorObject, ctc);
                }
            } catch (ReflectionException e) {
                // A ReflectionException ends the loop, so violations after the failing one are not
                // reported, while those already reported remain. Only an exception whose isCached
                // is false is logged.
                if (!e.isCached()) {
                    logger.error("Not able to parse the ConstraintViolation set", e);
                }
            }
        }
    }

    /**
     * Returning true lets onMethodEndTracked receive the validation result in returnValue.
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public int getInterceptorId() {
        return ID;
    }
}
