package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerMessageErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static-only holder of error-ignore configuration and factory methods that turn raw errors into
 * IErrorObject instances. All configuration is swapped whole through atomic references, so readers
 * see either the old or the new set and never a mix.
 */
public class ErrorObjectFactory
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorObjectFactory");

    private static ADConcurrentHashMap<String, HttpErrorCodeObject> httpErrorCodeCache;

    static
    {
        // The HTTP error object cache is bounded to 500 entries, so a stream of distinct contexts
        // cannot grow it without limit; the two strings name the owning service and the limit
        // setting.
        httpErrorCodeCache = new BoundedConcurrentHashMap<String, HttpErrorCodeObject>(
                500,
                "TransactionMonitoringService",
                "ErrorObjectFactory-httpErrorCodeCache-limit");
    }

    /**
     * The global ignore-exceptions config is used when the business transaction has no per-entity
     * entry; it stays null until setIgnoreExceptions runs, and a null config ignores nothing.
     */
    private static IAgentAtomicReference<IgnoreExceptionsConfiguration> ignoreExceptionConfigurationAtomicReference = new AgentAtomicReferenceImpl<IgnoreExceptionsConfiguration>();

    private static final IAgentAtomicReference<ConcurrentHashMap<Long, IgnoreExceptionsConfiguration>> entityIgnoreExceptionMap = new AgentAtomicReferenceImpl<ConcurrentHashMap<Long, IgnoreExceptionsConfiguration>>();

    private static IAgentAtomicReference<StringMatch[]> ignoreLoggerMsgPatternSet = new AgentAtomicReferenceImpl<StringMatch[]>();

    private static final IAgentAtomicReference<ConcurrentHashMap<Long, StringMatch[]>> entityIgnoreLoggerMsgPatternMap = new AgentAtomicReferenceImpl<ConcurrentHashMap<Long, StringMatch[]>>();

    /**
     * This holds no value until registerErrorRegistryConfig runs, and getErrorObject dereferences
     * it for every Throwable, so registration must happen before the first Throwable is converted.
     */
    private static IAgentAtomicReference<ErrorRegistryConfig> errorRegistryConfig;

    private ErrorObjectFactory()
    {
    }

    /**
     * Sets the ignored exception classes.
     *
     * @param ignoredExceptionClassNames
     *            Set of exception class names that should be ignored when
     *            discovering error detection events.
     */
    public static void setIgnoreExceptions(
            String[] ignoredExceptionClassNames,
            StringMatch[] ignoredMsgPatterns)
    {
        IgnoreExceptionsConfiguration newIgnoreExceptionsConfiguration = new IgnoreExceptionsConfiguration(ignoredExceptionClassNames, ignoredMsgPatterns);

        ignoreExceptionConfigurationAtomicReference.set(newIgnoreExceptionsConfiguration);
    }

    public static IAgentAtomicReference<ConcurrentHashMap<Long, IgnoreExceptionsConfiguration>> getEntityIgnoreExceptionMap()
    {
        return entityIgnoreExceptionMap;
    }

    public static IAgentAtomicReference<ConcurrentHashMap<Long, StringMatch[]>> getEntityIgnoreLoggerMsgPatternMap()
    {
        return entityIgnoreLoggerMsgPatternMap;
    }

    /**
     * Builds a configuration without installing it; callers collect these into a map and pass it
     * to setEntityIgnoreExceptionMapping.
     */
    public static IgnoreExceptionsConfiguration createEntityIgnoreExceptions(
            String[] ignoredExceptionClassNames,
            StringMatch[] ignoredMsgPatterns, Long entityId)
    {
        IgnoreExceptionsConfiguration entityIgnoreExceptionsConfiguration = new IgnoreExceptionsConfiguration(
                ignoredExceptionClassNames, ignoredMsgPatterns);
        return entityIgnoreExceptionsConfiguration;
    }

    /**
     * Sets the ignored exception configurations per entity.
     *
     * @param entityIdIgnoreExceptionMap
     *            Ignore exception configuration keyed by entity id.
     */
    public static void setEntityIgnoreExceptionMapping(
            ConcurrentHashMap<Long, IgnoreExceptionsConfiguration> entityIdIgnoreExceptionMap)
    {
        // The whole map is replaced at once, so lookups never see a half-updated mapping. The
        // caller must not mutate the map after handing it over.
        entityIgnoreExceptionMap.set(entityIdIgnoreExceptionMap);
    }

    /**
     * Sets the ignored logger message patterns.
     *
     * @param ignoreLoggerMsgPatterns
     *            Set of String Matches; a logger message matching any of them
     *            is ignored.
     */
    public static void setIgnoreLoggerMsgPatterns(
            StringMatch[] ignoreLoggerMsgPatterns)
    {
        ignoreLoggerMsgPatternSet.set(ignoreLoggerMsgPatterns);
    }

    public static void setEntityIgnoreLoggerMsgPatterns(ConcurrentHashMap<Long, StringMatch[]> entityIgnoreLoggerMap)
    {
        entityIgnoreLoggerMsgPatternMap.set(entityIgnoreLoggerMap);
    }

    /**
     * Checks whether the passed Throwable should be ignored, using the
     * configuration of the given business transaction if one exists and the
     * global configuration otherwise.
     */
    private static boolean ignore(Throwable t, long btId)
    {
        // The map is read once, so both containsKey and get below run against the same snapshot
        // even if a new map is installed concurrently.
        ConcurrentHashMap<Long, IgnoreExceptionsConfiguration> entityExceptionMap = entityIgnoreExceptionMap.get();

        // A per-entity entry, even one with a null value, takes priority over the global config;
        // entities are never merged with the global rules.
        if ((entityExceptionMap != null) && entityExceptionMap.containsKey(btId))
        {
            IgnoreExceptionsConfiguration ignoreExceptionsConfiguration = entityExceptionMap.get(btId);
            return shouldIgnoreException(t, ignoreExceptionsConfiguration);
        }

        return shouldIgnoreException(t, (IgnoreExceptionsConfiguration) ignoreExceptionConfigurationAtomicReference.get());
    }

    /**
     * Returns true when the throwable matches the config. Checks run in order: the wildcard "*"
     * message match, then the exact class name, then the nested-cause walk if that property is
     * enabled. A null config never ignores.
     */
    private static boolean shouldIgnoreException(Throwable t,
                                                 IgnoreExceptionsConfiguration ignoreExceptionsConfiguration)
    {
        boolean isTraceEnabled = logger.isTraceEnabled();   // avoid overhead of calling isTraceEnabled multiple times
        if (ignoreExceptionsConfiguration != null)
        {
            // Logic for * configuration.
            if(ignoreExceptionsConfiguration.allExceptionsWildcardPresentField)
            {
                // The flag implies a "*" entry exists; if the flag were set without one, this
                // lookup would give null and the next call would throw.
                IgnoreExceptionConfig ignoreExceptionConfig = ignoreExceptionsConfiguration.ignoredExceptions
                        .get( "*" );

                if (ignoreExceptionConfig.patternMatchFoundInMessage(t))
                {
                    return true;
                }

                if (isTraceEnabled)
                {
                    logger.trace("Wild card * present in exception class but did not match");
                }
            }

            String exceptionClassName = ReflectionUtilityCommon.getName( t.getClass() );
            IgnoreExceptionConfig ignoreExceptionConfig = ignoreExceptionsConfiguration.ignoredExceptions
                    .get(exceptionClassName);

            // Logic for matching exceptions completely by class name or by part of message or by specific cause
            if(ignoreExceptionConfig != null)
            {
                // A class listed with no message and no cause rule ignores every instance of that
                // class.
                if(!ignoreExceptionConfig.causeConfigured && !ignoreExceptionConfig.msgPatternConfigured)
                {
                    // Found exception but that's it...no messages or cause elements in the config
                    return true;
                }

                // Handle case where message is configured
                if(ignoreExceptionConfig.msgPatternConfigured)
                {
                    // If the message is configured and the cause was there - match message and cause
                    if (ignoreExceptionConfig.causeConfigured)
                    {
                        if (ignoreExceptionConfig.messageAndCauseMatchFoundInException(t))
                        {
                            return true;
                        }
                    }

                    // Otherwise match only on the message if there is no nested exception.
                    Throwable cause = t.getCause();
                    // When only a message is configured, a throwable with a real cause is not
                    // ignored by the message check below. A cause equal to the throwable itself
                    // counts as no cause.
                    if(isTraceEnabled && !ignoreExceptionConfig.causeConfigured &&
                            cause != null && cause != t)
                    {
                        logger.trace("Cause not configured but cause in exception is not empty.");
                    }

                    // Ignore the exception if there's only one exception and the message matches.
                    if ((cause == null || cause == t) && ignoreExceptionConfig.patternMatchFoundInMessage(t))
                    {
                        return true;
                    }
                }
                else if(isTraceEnabled)
                {
                    // message not configured - cause configured
                    logger.trace("The ignore message pattern is not configured while the cause is configured.  So unable to ignore the exception");
                }
            }

            // This runs only when none of the direct checks above returned true, and its result
            // becomes the final answer.
            if ( IgnoreNestedExceptionMessageConfig.isPropertyEnabled()){
                return shouldIgnoreNestedExceptionMessage(t, ignoreExceptionsConfiguration);
            }
        }

        return false;
    }

    /**
     * Walks the cause chain from t, inspecting at most maxDepth + 1 throwables: a depth of 2
     * checks t, its cause and that cause's cause. At each level it tries the class alone, then the
     * joined chain of class names so far, for example "A:B:C".
     */
    static boolean shouldIgnoreNestedExceptionMessage(Throwable t,
            IgnoreExceptionsConfiguration ignoreExceptionsConfiguration)
    {
        Throwable cause = t;
        int depth = 0;
        int maxDepth = IgnoreNestedExceptionMessageConfig.getDepth();
        StringBuilder chainedException = new StringBuilder();

        while (cause != null && depth <= maxDepth) {
            String nestedExceptionClassName = ReflectionUtilityCommon.getName(cause.getClass());
            // The separator is added after each level, so the key never ends with ":" when it is
            // looked up.
            chainedException.append(nestedExceptionClassName);
            IgnoreExceptionConfig ignoreExceptionConfig = ignoreExceptionsConfiguration.ignoredExceptions
                    .get(nestedExceptionClassName);
            if (ignoreExceptionConfig != null && ignoreExceptionConfig.patternMatchFoundInMessage(cause) ) {
                logger.debugParams("Found exception ignore config for class {}", new Object[]{nestedExceptionClassName});
                return true;
            }

            IgnoreExceptionConfig ignoreExceptionConfigNested = ignoreExceptionsConfiguration.ignoredChainedExceptions.get(chainedException.toString());
            // Chained entries use the two-argument match with 1, unlike the single-class entries
            // above.
            if (ignoreExceptionConfigNested != null && ignoreExceptionConfigNested.patternMatchFoundInMessage(cause, 1) ){
                logger.debugParams("Found exception ignore config for class {}", new Object[]{chainedException});
                return true;
            }
            cause = cause.getCause();
            depth++;
            chainedException.append(":");
        }

        return false;
    }

    /**
     * Creates an error object for the given Throwable, error page config or
     * agent internal error.
     *
     * @param errorObject
     *            A Throwable, ErrorPageConfig or AgentInternalError.
     * @return the error object, or null if the exception is ignored by the
     *         error registry config
     */
    public static IErrorObject getErrorObject(Object errorObject, String context, Long btId)
    {
        SensitiveDataScrubber sensitiveDataScrubber = getSensitiveDataScrubberInstance();
        if (errorObject instanceof Throwable)
        {
            Throwable t = (Throwable) errorObject;
            // The registry check comes first, so a fully ignored throwable never gets an object
            // built or its filters resolved.
            if (errorRegistryConfig.get().ignoreException(t)) {
                return null;
            }

            // Without a current transaction, the error is an application error event
            ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
            ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

            ThrowableErrorObject throwableErrorObject = new ThrowableErrorObject(t, context);
            Set<SensitiveMessageConfig> filters = sensitiveDataScrubber.getFiltersForObject(throwableErrorObject);

            ProxyErrorObject proxy = new ProxyErrorObject(throwableErrorObject, filters);

            if (ctc == null)
            {
                proxy.setApplicationErrorEvent(true);
            }
            // Without a current transaction this is -1, so only a -1 entity entry or the global
            // config applies.
            long businessTransactionId = getBusinessTransactionId(ctc);
            if (ignore(t, businessTransactionId))
            {
                proxy.setIsTransactionError(false);
            }
            else
            {
                proxy.setIsTransactionError(true);
            }

            return proxy;
        }
        else if (errorObject instanceof ErrorPageConfig)
        {
            ErrorPageConfig ep = (ErrorPageConfig) errorObject;
            return sensitiveDataScrubber.maskErrorObjectIfSensitive( new ErrorPageObject(ep, context) );
        }
        else if (errorObject instanceof AgentInternalError)
        {
            return (IErrorObject) errorObject;
        }
        else
        // This should not happen
        {
            throw new IllegalArgumentException(errorObject + " is not an supported error object type");
        }
    }

    /**
     * Returns the config's own HttpErrorCodeObject if it has one and the URL
     * is not to be reported. Otherwise looks up the HttpErrorCodeObject cached
     * for the context, creating and caching a new one if none exists.
     */

    public static IErrorObject getHttpErrorCodeErrorObject(Object errorObject, String context, boolean reportUrl)
    {
        HttpErrorCodeConfig hec = (HttpErrorCodeConfig) errorObject;

        if (hec.getHttpErrorCodeObject() != null && !reportUrl)
        {
            return hec.getHttpErrorCodeObject();
        }
        else
        {
            HttpErrorCodeObject httpErrorCodeObject = httpErrorCodeCache
                    .get(context);

            // Get and put are separate steps, so two threads can both create an object for the
            // same context; the later put wins, and each caller returns its own instance.
            if (httpErrorCodeObject == null)
            {
                httpErrorCodeObject = new HttpErrorCodeObject(hec, context);
                httpErrorCodeCache.put(context, httpErrorCodeObject);
            }

            return httpErrorCodeObject;
        }
    }

    public static IErrorObject getLoggerMessageErrorObject(String loggerName,
                                                           String message, String errorKey,
                                                           int nextErrorLogId)
    {
        return getSensitiveDataScrubberInstance()
                .maskErrorObjectIfSensitive(new LoggerMessageErrorObject(loggerName, message,
                        errorKey, nextErrorLogId));
    }

    /**
     * Returns -1 when there is no context or no id is found. If the transaction's id is -1, the id
     * of the original context's transaction is used; that transaction is assumed to be non-null.
     */
    private static long getBusinessTransactionId(ICurrentTransactionContext ctc)
    {
        long btId = -1L;

        if (ctc == null)
        {
            return btId;
        }

        if (ctc.getTransaction() != null)
        {
            btId = ctc.getTransaction().getId();
        }

        if (btId == -1 && ctc.getOriginalCTC() != null)
        {
            btId = ctc.getOriginalCTC().getTransaction().getId();
        }

        return btId;
    }

    /**
     * Same priority rule as ignore(Throwable, long): a per-entity pattern list replaces the global
     * one and is not combined with it.
     */
    public static boolean isMessageIgnored(String message, long btId)
    {
        ConcurrentHashMap<Long, StringMatch[]> entityIgnoreLoggerMap = entityIgnoreLoggerMsgPatternMap.get();

        if ((entityIgnoreLoggerMap != null) && entityIgnoreLoggerMap.containsKey(btId))
        {
            StringMatch[] entityIgnoreLoggerMsgPatterns = entityIgnoreLoggerMap.get(btId);

            return shouldIgnoreMessage(message, entityIgnoreLoggerMsgPatterns);
        }
        else
        {
            return shouldIgnoreMessage(message, (StringMatch[]) ignoreLoggerMsgPatternSet.get());
        }
    }

    /**
     * Determines if the given Message matches one of the given
     * "ignore" string matches.
     *
     * @param message Message to check against the ignore criteria
     * @param ignoreLoggerMsgPatterns Ignore patterns to match.
     * @return True if the message is ignored and false otherwise.
     */
    public static boolean shouldIgnoreMessage(String message, StringMatch[] ignoreLoggerMsgPatterns)
    {

        // Null or empty patterns ignore nothing. The first matching pattern wins.
        if (ignoreLoggerMsgPatterns != null)
        {
            for (StringMatch match : ignoreLoggerMsgPatterns)
            {
                if (match.matchString(message))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static void registerErrorRegistryConfig(ErrorRegistryConfig config) {
        // Each call installs a new reference instead of setting the old one, so code still holding
        // the previous reference keeps seeing the old config.
        errorRegistryConfig = new AgentAtomicReferenceImpl<ErrorRegistryConfig>(config);
    }

    /**
     * Holder class: the scrubber is created the first time INSTANCE is read, not when
     * ErrorObjectFactory loads.
     */
    private static class SensitiveDataScrubberHelper
    {
        private static SensitiveDataScrubber INSTANCE;

        // static block is executed during class loading process.
        static
        {
            ServiceComponent dagger = LifeCycleManager.getInjector();
            // Without an injector, a default scrubber is used and an error is logged together with
            // a stack trace for where the first lookup happened. The choice is fixed for the life
            // of the class, even if the injector appears later.
            if (dagger != null)
            {
                INSTANCE = LifeCycleManager.getInjector().getSensitiveDataScrubber();
            }
            else
            {
                logger.error("SensitiveDataScrubber was not properly initialized, data will not be properly masked.", new RuntimeException());
                INSTANCE = new SensitiveDataScrubber();
            }
        }

    }

    /**
     * Returns the default instance of the {@link SensitiveDataScrubber}
     *
     * NOTE : The holder class defers the initialization of the SensitiveDataScrubber object
     * until the first call is made.
     *
     * @return an instance of the {@link SensitiveDataScrubber}
     */
    public static SensitiveDataScrubber getSensitiveDataScrubberInstance()
    {
        return SensitiveDataScrubberHelper.INSTANCE;
    }
}
