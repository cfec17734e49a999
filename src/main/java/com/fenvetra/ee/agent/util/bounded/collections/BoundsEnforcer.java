package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.BoundsExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

/**
 * The bound of one bounded collection and what happens when it is reached: the element is
 * refused, the refusal is reported to {@link BoundsOverFlowHandlerDelegate}, and the
 * {@link BoundsPolicy} decides between a warning, silence and an exception. Optionally a warning
 * is logged once when the collection first fills to 80% of its bound.
 */
public class BoundsEnforcer {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BoundedCollections");

    /**
     * Volatile because setUpperBound can run on another thread than the adds.
     */
    private volatile int upperBound;
    private final BoundsPolicy policy;
    private final String serviceName;
    private final String propertyName;
    private volatile boolean shouldIssue80PercentWarning;
    private volatile boolean warned80Percent;
    private volatile boolean warnedExceeded;

    public BoundsEnforcer(int upperBound, BoundsPolicy policy, String serviceName, String propertyName) {
        this.upperBound = upperBound;
        // A null policy means warn.
        this.policy = policy == null ? BoundsPolicy.WARN_IF_BOUND_EXCEEDED : policy;
        this.serviceName = serviceName;
        this.propertyName = propertyName;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        // Both warnings are re-armed, so the new bound warns again.
        this.warned80Percent = false;
        this.warnedExceeded = false;
    }

    public BoundsPolicy getPolicy() {
        return policy;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
        this.shouldIssue80PercentWarning = shouldIssue80PercentWarning;
    }

    /**
     * Whether one more element may be added to a collection now holding {@code currentSize}. When
     * not, the refusal is reported; with {@link BoundsPolicy#EXCEPTION_IF_BOUND_EXCEEDED} this
     * throws a RuntimeException caused by a {@link BoundsExceededException}.
     */
    public boolean admit(int currentSize) {
        // The bound is read once, so the test and the messages agree if it changes meanwhile.
        int bound = upperBound;
        if (currentSize < bound) {
            // currentSize + 1 is the size after this add, compared in long. With a bound of 100
            // the warning comes while adding the 80th element, because 80*5 >= 100*4. This warning
            // is off unless enabled.
            if (shouldIssue80PercentWarning && !warned80Percent && (currentSize + 1) * 5L >= bound * 4L) {
                warned80Percent = true;
                logger.warn("Collection " + describe() + " has reached 80% of its limit of " + bound);
            }
            return true;
        }
        // Every refusal is reported here, before the policy acts, including the silent policy. A
        // bound of 0 or less refuses every add.
        BoundsOverFlowHandlerDelegate.getInstance().onBoundsExceeded(serviceName, propertyName, bound);
        switch (policy) {
            case EXCEPTION_IF_BOUND_EXCEEDED:
                // The cause is wrapped in a RuntimeException, so callers must inspect getCause().
                throw new RuntimeException(new BoundsExceededException(
                        "Limit of " + bound + " reached for " + describe(), bound));
            case WARN_IF_BOUND_EXCEEDED:
                // The first refusal warns. Later refusals log only at debug, until setUpperBound
                // resets this.
                if (!warnedExceeded) {
                    warnedExceeded = true;
                    logger.warn("Limit of " + bound + " reached for " + describe()
                            + ", further elements are dropped");
                } else if (logger.isDebugEnabled()) {
                    logger.debug("Limit of " + bound + " reached for " + describe() + ", element dropped");
                }
                return false;
            default:
                // The silent policy refuses without logging.
                return false;
        }
    }

    private String describe() {
        return "[" + serviceName + "/" + propertyName + "]";
    }
}
