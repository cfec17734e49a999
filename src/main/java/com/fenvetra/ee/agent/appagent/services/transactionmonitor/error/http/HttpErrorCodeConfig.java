package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

/**
 * One HTTP error code rule: the codes from the lower to the upper bound count as the error of this
 * name, unless the rule is disabled, in which case they are not errors at all. Without a configured
 * rule the default range 400-599 applies, one error per code.
 */
public class HttpErrorCodeConfig
{
    public static final int DEFAULT_LOWER_BOUND = 400;
    public static final int DEFAULT_UPPER_BOUND = 599;
    public static final String DEFAULT_ERROR_NAME = "HTTP Error Code";

    /**
     * Volatile so that a change to the node-wide setting is seen by request threads without
     * locking.
     */
    private static volatile boolean defaultDontCaptureURL = false;

    private static final HttpErrorCodeConfig STATIC_ERROR_RANGE =
            new HttpErrorCodeConfig(DEFAULT_ERROR_NAME, DEFAULT_LOWER_BOUND, DEFAULT_UPPER_BOUND, false);

    private static final ADConcurrentHashMap<Integer, HttpErrorCodeConfig> staticErrorCodes =
            new ADConcurrentHashMap<Integer, HttpErrorCodeConfig>();

    private final String name;
    private final int lowerBound;
    private final int upperBound;
    private final boolean disabled;
    private volatile HttpErrorCodeObject httpErrorCodeObject;

    public HttpErrorCodeConfig(String name, int lowerBound, int upperBound, boolean disabled)
    {
        this.name = name;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.disabled = disabled;
    }

    /**
     * @return the default error range, 400 to 599
     */
    public static HttpErrorCodeConfig getStaticErrorRange()
    {
        return STATIC_ERROR_RANGE;
    }

    /**
     * The default rule for one code of the default range, named after the code (e.g. "HTTP Error
     * Code : 404"), or null for a code outside it. The same instance is returned for a code.
     */
    public static HttpErrorCodeConfig getStaticErrorCode(int errorCode)
    {
        // Codes outside 400-599 get no default rule; for example, 302 returns null.
        if (!STATIC_ERROR_RANGE.isError(errorCode))
        {
            return null;
        }
        Integer key = Integer.valueOf(errorCode);
        HttpErrorCodeConfig config = staticErrorCodes.get(key);
        if (config == null)
        {
            // Both bounds are the code itself, so this rule matches that one code only.
            config = new HttpErrorCodeConfig(DEFAULT_ERROR_NAME + " : " + errorCode, errorCode, errorCode, false);
            // Two threads may build a rule for the same code at once. putIfAbsent keeps whichever
            // was stored first, so every caller gets the same instance.
            HttpErrorCodeConfig previous = staticErrorCodes.putIfAbsent(key, config);
            if (previous != null)
            {
                config = previous;
            }
        }
        return config;
    }

    public static void setDefaultDontCaptureURL(boolean dontCaptureURL)
    {
        defaultDontCaptureURL = dontCaptureURL;
    }

    public static boolean getDefaultDontCaptureURL()
    {
        return defaultDontCaptureURL;
    }

    /**
     * @return whether URLs are captured for the default error codes
     */
    public static boolean isCapturingErrorURLs()
    {
        return !defaultDontCaptureURL;
    }

    public String getName()
    {
        return name;
    }

    public int getLowerBound()
    {
        return lowerBound;
    }

    public int getUpperBound()
    {
        return upperBound;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public boolean isError(int errorCode)
    {
        // Both bounds are inclusive. A rule whose lower bound is above its upper bound matches no
        // code.
        return errorCode >= lowerBound && errorCode <= upperBound;
    }

    /**
     * Rules keep no URL setting of their own; the node-wide default decides.
     */
    public boolean isCaptureURL()
    {
        return !defaultDontCaptureURL;
    }

    /**
     * The one error object of this rule, used whenever errors are not reported per URL.
     */
    public HttpErrorCodeObject getHttpErrorCodeObject()
    {
        // Double-checked lazy creation. The volatile field makes a published object fully visible,
        // and the lock ensures only one object is created per rule.
        HttpErrorCodeObject object = httpErrorCodeObject;
        if (object == null)
        {
            synchronized (this)
            {
                if (httpErrorCodeObject == null)
                {
                    // A single-code rule uses the code as context, for example "404". A range uses
                    // the rule name.
                    httpErrorCodeObject = new HttpErrorCodeObject(this, lowerBound == upperBound
                            ? String.valueOf(lowerBound) : name);
                }
                object = httpErrorCodeObject;
            }
        }
        return object;
    }

    @Override
    public String toString()
    {
        return "[" + name + ": " + lowerBound + "-" + upperBound + (disabled ? ", disabled" : "") + "]";
    }
}
