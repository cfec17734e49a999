/*
 * Holds the agent's error-detection settings and routes error reports to the ErrorRegistry and to
 * OpenTelemetry spans. configure(ErrorConfiguration) uses the config's toString as a fingerprint
 * and, only when it differs from the last applied one, pushes ignore rules, stack-trace limits,
 * logger rules, HTTP error code ranges and error redirect pages into the registry,
 * ALoggerInterceptor, the stack-trace helpers and the HTTPErrorCodeReporter. Each setting gets an
 * app-wide value and a per-BT map keyed by positive BT id, rebuilt from scratch and swapped in
 * whole on each pass. Property-change callbacks registered in the constructor adjust a few limits
 * between passes. configuredMinError and configuredMaxError carry state between the HTTP helper
 * calls of one pass, so those helpers must run in the order configure uses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ALoggerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.stringmatch.StringMatchUtil;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.EntityErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorRedirectPage;
import com.fenvetra.ee.controller.api.dto.HttpErrorReturnCode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked as a javax.inject singleton, so an injector that honours the scope shares one instance,
 * and its volatile fields and atomic maps are read by error interceptors on any thread.
 */
@Singleton
public class ErrorMonitor implements IBTDataLifecycleListener, IServicePropertyListener,IErrorMonitor {

    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorMonitor");
    /**
     * These two keys, plus two literal names registered in the constructor, are the only property
     * names servicePropertyChanged acts on; any other name is only logged.
     */
    public static final String STACK_TRACE_LINE_LIMIT = "stack-trace-line-limit";
    public static final String DONT_CAPTURE_URLS_FOR_USER_DEFINED_ERRORS = "dont-capture-urls-for-user-errors";
    /**
     * A thread whose name starts with either prefix has its errors dropped by both reportError
     * overloads.
     */
    public static final String MULTI_TENANT_AGENT_PREFIX = "Cisco-Multi-";
    public static final String ARGENTO_TENANT_PREFIX = "Cisco-Argento-";
    private final LoggerRuleApplier loggerRuleApplier;
    private final ErrorRegistry errorRegistry;
    /**
     * Besides being exposed through a getter, the reporter receives the min/max HTTP error range
     * after every HTTP code list is parsed.
     */
    private final HTTPErrorCodeReporter errorCodeInterceptorHelper;
    private final StackTraceGenerator stackTraceGenerator;
    private final StackTraceHelper stackTraceHelper;

    /**
     * Fixed at construction: the injector's OpenTelemetry SDK, or the no-op SDK when no injector
     * exists yet.
     */
    private final OtelSdk otelSdk;

    /**
     * Replaced as a whole on each app-level HTTP pass; starts as an empty array rather than null,
     * so readers can iterate without a null check.
     */
    private volatile HttpErrorCodeConfig[] httpErrorCodeConfigs;
    // Range gathered from all HTTP error codes during one configure() pass
    private ADInteger configuredMinError;
    /**
     * A null bound means no enabled code or default range has set it yet in the current pass.
     */
    private ADInteger configuredMaxError;

    // BT id -> HTTP error code configs for that BT
    private final IAgentAtomicReference<ConcurrentHashMap<Long, HttpErrorCodeConfig[]>> entityHttpErrorCodeConfigsMap = new AgentAtomicReferenceImpl<ConcurrentHashMap<Long, HttpErrorCodeConfig[]>>();
    /**
     * App-level redirect pages with disabled entries already removed; starts empty and is swapped
     * whole by applyAppLevelErrorPageConfig.
     */
    private volatile ErrorPageConfig[] errorPageConfigs;
    // by default we want to mark BT as error if an error message is logged
    private volatile boolean markTransactionAsErrorOnErrorMessageLog = true;
    /**
     * Derived only by setCapturingErrorURLs from the app-level code configs and a static fallback;
     * never assigned from configuration directly.
     */
    private volatile boolean capturingErrorURLs;
    /**
     * Starts at 50 and changes only through the "max-urls-per-error-code" property.
     */
    private volatile int maxUrlsKeptPerErrorCode = 50;
    /**
     * Null until the first configure call, so equals() fails and the first non-null configuration
     * is always applied.
     */
    private volatile String lastErrorConfigAsString;
    // BT id -> error page configs for that BT
    private IAgentAtomicReference<ConcurrentHashMap<Long, ErrorPageConfig[]>> entityErrorPageConfigs = new AgentAtomicReferenceImpl<ConcurrentHashMap<Long, ErrorPageConfig[]>>();

    /**
     * The arrays are set to empty before the listeners are registered and before
     * setCapturingErrorURLs runs, so that method sees an empty list and falls back to the static
     * HttpErrorCodeConfig flag.
     */
    @SuppressWarnings("unchecked")
    @Inject
    public ErrorMonitor(IConfigManager configService,
                        StackTraceHelper stackTraceHelper, HTTPErrorCodeReporter httpErrorCodeReporter,
                        ErrorRegistry errorRegistry, LoggerRuleApplier loggerRuleApplier)
    {
        this.errorCodeInterceptorHelper = httpErrorCodeReporter;
        this.loggerRuleApplier = loggerRuleApplier;
        this.httpErrorCodeConfigs = new HttpErrorCodeConfig[0];
        this.errorPageConfigs = new ErrorPageConfig[0];
        this.stackTraceGenerator = StackTraceGenerator.getInstance();
        this.stackTraceHelper = stackTraceHelper;
        this.errorRegistry = errorRegistry;


        // Without an injector, the no-op SDK stands in so getCurrentOrParentSpan always has an SDK
        // to call peekSpan on.
        if(LifeCycleManager.getInjector() != null)
            otelSdk = LifeCycleManager.getInjector().getOpenTelemetryModule().getOtelSdk();
        else
            otelSdk = NoopOtelSDK.INSTANCE;

        // Set up config callback
        configService.registerConfigPropertyChangeListener("TransactionMonitoringService", STACK_TRACE_LINE_LIMIT, this);
        configService.registerConfigPropertyChangeListener("TransactionMonitoringService", DONT_CAPTURE_URLS_FOR_USER_DEFINED_ERRORS, this);
        // These two names are literals rather than constants, and servicePropertyChanged compares
        // against the same literals, so both places must keep identical spelling.
        configService.registerConfigPropertyChangeListener("TransactionMonitoringService", "max-error-add-registration-limit", this);
        configService.registerConfigPropertyChangeListener("TransactionMonitoringService", "max-urls-per-error-code", this);

        setCapturingErrorURLs();


    }

    /**
     * The app-wide exclude list lives in static state on ALoggerInterceptor, so it takes effect
     * for every interceptor, not just this instance.
     */
    private static void setExcludeLoggerNames(String[] excludeLoggerNames) {
        ALoggerInterceptor.setExcludeLoggerNames(excludeLoggerNames);
    }

    @Override
    public void onTransactionMonitorHotDisable()
    {
        // Only the registry has state to drop on hot disable; the matching enable hook has no work
        // in this class.
        errorRegistry.onTransactionMonitorHotDisable();
    }

    @Override
    public void onTransactionMonitorHotEnable()
    {
    }


    private boolean isArgentoError() {
        // Reads the current thread's name on every report, so renaming a thread changes whether
        // its later errors are dropped.
        String currentThreadName = ThreadUtil.getName(ThreadUtil.getCurrentThread());
        return currentThreadName.startsWith(MULTI_TENANT_AGENT_PREFIX) || currentThreadName.startsWith(ARGENTO_TENANT_PREFIX);
    }

    /**
     * Reports an error without a transaction context. Errors raised on multi-tenant
     * or Argento threads are skipped.
     *
     * @param errorObject the error to report; ignored when null
     */
    @Override
    public void reportError(IErrorObject errorObject)
    {
        if(errorObject == null)
            return;

        if (isArgentoError())
            return;

        // Same registry call as the two-argument overload, with a null transaction context.
        this.errorRegistry.report(errorObject,null);
    }

    /**
     * Reports an error for the given transaction context. Errors raised on multi-tenant
     * or Argento threads are skipped.
     *
     * @param errorObject the error to report; ignored when null
     * @param ctc the current transaction context
     */
    public void reportError(IErrorObject errorObject, ICurrentTransactionContext ctc)
    {
        if(errorObject == null)
            return;

        if (isArgentoError())
            return;

        this.errorRegistry.report(errorObject,ctc);
    }

    /**
     * Independent of the registry path: nothing is filtered by thread name, and the call does
     * nothing when there is no span or the throwable is null.
     */
    public void reportSpanError(Throwable throwable, ICurrentTransactionContext ctc) {

        OtelSpan otelSpan = getCurrentOrParentSpan(ctc);
        if(otelSpan != null && throwable != null)
            otelSpan.recordSpanError(throwable);
    }

    /**
     * Marks the span's status as error with the given text; a null description or missing span
     * skips the call.
     */
    public void reportSpanError(String errorDescription, ICurrentTransactionContext ctc) {
        OtelSpan otelSpan = getCurrentOrParentSpan(ctc);
        if(otelSpan != null && errorDescription != null)
            otelSpan.setSpanErrorStatus(errorDescription);
    }

    /**
     * Prefers the span the SDK reports as current and falls back to the span stored on the
     * transaction's identification context; returns null when neither exists or ctc is null.
     */
    private OtelSpan getCurrentOrParentSpan(ICurrentTransactionContext ctc) {

        OtelSpan otelSpan = otelSdk.peekSpan();
        if(otelSpan == null && ctc != null && ctc.getTransactionIdentificationContext() != null)
            otelSpan = ctc.getTransactionIdentificationContext().getOtelSpan();
        return otelSpan;
    }

    public HTTPErrorCodeReporter getErrorCodeInterceptorHelper()
    {
        return errorCodeInterceptorHelper;
    }

    /**
     * Returns the live array reference that the next app-level pass will replace, not a copy.
     */
    public HttpErrorCodeConfig[] getHttpErrorCodes()
    {
        return httpErrorCodeConfigs;
    }

    /**
     * Returns the reference holder itself, so callers that call get() each time see the map
     * installed by the latest configure pass.
     */
    public IAgentAtomicReference<ConcurrentHashMap<Long, HttpErrorCodeConfig[]>> getEntityHttpErrorCodeConfigsMap() {
        return entityHttpErrorCodeConfigsMap;
    }
    
    public ErrorPageConfig[] getErrorPages()
    {
        return errorPageConfigs;
    }

    /**
     * @return the entityErrorPageConfigs
     */
    public IAgentAtomicReference<ConcurrentHashMap<Long, ErrorPageConfig[]>> getEntityErrorPageConfigs() {
        return entityErrorPageConfigs;
    }

    /**
     * Steps run as logger, then HTTP codes, then error pages, and the fingerprint is saved only
     * after all three return, so if any step throws, the same configuration is tried again on the
     * next call.
     */
    @SuppressWarnings("unchecked")
    public void configure(ErrorConfiguration errorConfig)
    {
        if(errorConfig == null)
            return;

        // Change detection relies on toString alone; a config whose toString matches the last
        // applied one is skipped entirely.
        String errorConfigStringRepresentation = errorConfig.toString();

        // check if config has changed
        if (!errorConfigStringRepresentation.equals(lastErrorConfigAsString)) {

            applyLoggerConfiguration(errorConfig);
            // HTTP Error Codes
            // parse Http Errors config and construct internal representation
            applyHttpErrorCodeConfiguration(errorConfig);

            applyErrorPageConfiguration(errorConfig);

            // save the last applied configuration representation as string
            lastErrorConfigAsString = errorConfigStringRepresentation;
        }


    }

    /**
     * Builds a fresh map each pass and hands it to the registry whole, so a BT missing from the
     * new config loses its earlier rules; a null input yields an empty map.
     */
    private void applyEntityIgnoreExceptionConfiguration(
            EntityErrorConfiguration[] entityErrorConfigurations)
    {
        ConcurrentHashMap<Long, IgnoreExceptionsConfiguration> entityIdIgnoreExceptionMap = new ConcurrentHashMap<Long, IgnoreExceptionsConfiguration>();

        if (entityErrorConfigurations != null)
        {
            for (EntityErrorConfiguration config : entityErrorConfigurations)
            {
                Long entityId = getBTId(config);
                // An entry is made only when the ignore-exceptions array is non-empty; a BT that
                // has message patterns but no exception names gets no per-BT entry.
                if (isValidEntityId(entityId)  && validSubConfig(config.getIgnoreExceptions()))
                {
                    IgnoreExceptionsConfiguration ignoreExceptionsConfiguration = processEntityIgnoreException(config);
                    entityIdIgnoreExceptionMap.put(entityId, ignoreExceptionsConfiguration);
                }
            }

        }
        errorRegistry.setEntityIgnoreExceptionMapping(entityIdIgnoreExceptionMap);

    }

    /**
     * Same rebuild-and-replace pattern as the ignore-exception map, but the result goes to static
     * state on ALoggerInterceptor.
     */
    private void applyEntityExcludeLoggerNames(
            EntityErrorConfiguration[] entityErrorConfigurations)
    {
        ConcurrentHashMap<Long, String[]> entityExcludeNameMap = new ConcurrentHashMap<Long, String[]>();

        if (entityErrorConfigurations != null)
        {
            for (EntityErrorConfiguration config : entityErrorConfigurations)
            {
                Long entityId =  getBTId(config);
                if (isValidEntityId(entityId) && validSubConfig(config.getIgnoreLoggerNames()))
                {
                    String[] excludeLoggerNames = config.getIgnoreLoggerNames();
                    String names = CollectionHelper.arrayToString(excludeLoggerNames);

                    logger.info("Setting excluded logger names for BT["+entityId+"] to : " + names);
                    entityExcludeNameMap.put(entityId, excludeLoggerNames);



                }
            }

        }
        ALoggerInterceptor.setEntityExcludeLoggerNames(entityExcludeNameMap);
    }



    private void applyErrorPageConfiguration(ErrorConfiguration errorConfig)
    {
        // App-level pages are applied before the per-BT map, mirroring the HTTP code order.
        applyAppLevelErrorPageConfig(errorConfig);
        applyBTLevelErrorPageConfig(errorConfig.getEntityErrorConfigurations());
    }

    private void applyAppLevelErrorPageConfig(ErrorConfiguration errorConfig)
    {
        ErrorRedirectPage[] redirectPages = errorConfig.getErrorRedirectPages();
        this.errorPageConfigs = parseErrorPageConfiguration(redirectPages);
        if(errorPageConfigs.length>0)
            logger.info("Error page set to " + Arrays.toString(this.errorPageConfigs));
    }

    /**
     * validSubConfig checks the raw page array, while parsing drops disabled pages, so a BT whose
     * pages are all disabled still gets an entry, e.g. BT 7 with two disabled pages maps to an
     * empty array.
     */
    private void applyBTLevelErrorPageConfig(EntityErrorConfiguration[] entityErrorConfigurations)
    {
        ConcurrentHashMap<Long, ErrorPageConfig[]> entityErrorPageMap = new ConcurrentHashMap<Long, ErrorPageConfig[]>();

        if (entityErrorConfigurations != null)
        {
            for (EntityErrorConfiguration config : entityErrorConfigurations)
            {
                Long entityId = getBTId(config);
                if (isValidEntityId(entityId) && validSubConfig(config.getErrorRedirectPages()))
                {
                    ErrorPageConfig[] errorPageConfigs = parseErrorPageConfiguration(config.getErrorRedirectPages());
                    if(errorPageConfigs.length>0)
                        logger.info("Error page for BT["+entityId+"] is set to " + Arrays.toString(errorPageConfigs));
                    entityErrorPageMap.put(entityId, errorPageConfigs);
                }
            }
        }
        // The old map is replaced rather than cleared, so readers holding it keep a consistent
        // view.
        entityErrorPageConfigs.set(entityErrorPageMap);
    }

    /**
     * Returns a new empty array for null or empty input; otherwise keeps the enabled pages in
     * their original order.
     */
    private ErrorPageConfig[] parseErrorPageConfiguration(ErrorRedirectPage[] redirectPages) {

        if(redirectPages==null || redirectPages.length==0)
            return new ErrorPageConfig[0];

        List<ErrorPageConfig> list = new ArrayList<ErrorPageConfig>();

        for(ErrorRedirectPage redirectPage : redirectPages )
        {
            if (!redirectPage.isDisable())
                list.add(new ErrorPageConfig(redirectPage.getName(),redirectPage.getMatch()));
        }

        return (ErrorPageConfig[]) CollectionHelper.collectionToArray(list, new ErrorPageConfig[list.size()]);
    }


    /**
     * Clearing both bounds first stops a range from an earlier configure pass from leaking in; the
     * app-level call then starts the range and each BT call widens it. So the reporter's final
     * values cover the union of all enabled codes in the pass.
     */
    private void applyHttpErrorCodeConfiguration(ErrorConfiguration errorConfig)
    {
        configuredMinError = null;
        configuredMaxError = null;
        applyAppLevelHttpErrorCodeConfig(errorConfig);
        applyBTLevelHttpErrorCodeConfig(errorConfig.getEntityErrorConfigurations());

    }

    private void applyAppLevelHttpErrorCodeConfig(ErrorConfiguration errorConfig)
    {

        HttpErrorReturnCode[] codes = errorConfig.getHttpErrorReturnCodes();
        this.httpErrorCodeConfigs = applyHttpErrorCodeConfigurationInternal(codes);
        // Must follow the array assignment, because the capture flag is derived from the newly
        // installed configs.
        setCapturingErrorURLs();

        if(httpErrorCodeConfigs.length>0)
            logger.info("HTTP Error codes set to " + Arrays.toString(httpErrorCodeConfigs));
    }


    /**
     * Each BT's list is parsed with the same helper, so its enabled codes also widen the shared
     * range that the reporter ends up with.
     */
    private void applyBTLevelHttpErrorCodeConfig(
            EntityErrorConfiguration[] entityErrorConfigurations)
    {
        ConcurrentHashMap<Long, HttpErrorCodeConfig[]> btHttpCodeConfigMap = new ConcurrentHashMap<Long, HttpErrorCodeConfig[]>();

        if (entityErrorConfigurations != null)
        {
            for (EntityErrorConfiguration config : entityErrorConfigurations)
            {
                Long entityId = getBTId(config);
                if (isValidEntityId(entityId) && validSubConfig(config.getHttpErrorReturnCodes()))
                {
                    HttpErrorReturnCode[] codes = config.getHttpErrorReturnCodes();
                    HttpErrorCodeConfig[] httpErrorCodeConfigs = applyHttpErrorCodeConfigurationInternal(codes);
                    btHttpCodeConfigMap.put(entityId, httpErrorCodeConfigs);
                    if(httpErrorCodeConfigs.length>0)
                        logger.info("HTTP Error codes for BT["+entityId+"] is set to " + Arrays.toString(httpErrorCodeConfigs));
                }
            }

        }
        // Published only after all BTs are parsed, so readers never see a partly filled map.
        this.entityHttpErrorCodeConfigsMap.set(btHttpCodeConfigMap);
    }


    /**
     * Example with the default range off: app codes 500..599 leave min 500 and max 599; a BT with
     * 404..404 then gives min 404 and max 599, and the reporter's last setting is 404..599.
     * setMinMaxErrors is called even when both bounds are still null.
     */
    private HttpErrorCodeConfig[] applyHttpErrorCodeConfigurationInternal(
            HttpErrorReturnCode[] codes)
    {
        // Every call, app level or per BT, widens the range gathered so far in this configure()
        // pass and hands it to the reporter's single min/max.
        TransactionMonitor transactionMonitor = TransactionMonitoringService
                .getTransactionMonitor();
        ADInteger minError = configuredMinError;
        ADInteger maxError = configuredMaxError;

        // The static default range counts toward the bounds only while the transaction monitor has
        // default HTTP error codes turned on.
        if (transactionMonitor.isEnableDefaultHTTPErrorCode())
        {
            // A new ADInteger is made rather than changing the held one, which may be the object
            // the reporter already received.
            if (minError == null || HttpErrorCodeConfig.getStaticErrorRange().getLowerBound() < minError.get())
                minError = new ADInteger(HttpErrorCodeConfig.getStaticErrorRange().getLowerBound());
            if (maxError == null || HttpErrorCodeConfig.getStaticErrorRange().getUpperBound() > maxError.get())
                maxError = new ADInteger(HttpErrorCodeConfig.getStaticErrorRange().getUpperBound());

        }

        List<HttpErrorCodeConfig> list = new ArrayList<HttpErrorCodeConfig>();

        if(codes!=null)
        for (HttpErrorReturnCode code : codes)
        {
            if (!code.isDisable())
            {
                if (minError == null || code.getLowerBound() < minError.get())
                    minError = new ADInteger(code.getLowerBound());

                if (maxError == null || code.getUpperBound() > maxError.get())
                    maxError = new ADInteger(code.getUpperBound());
            }

            // Every code is kept with its own disable flag, so disabled entries still appear in
            // the returned array and in the log output.
            list.add(new HttpErrorCodeConfig(code.getName(), code
                    .getLowerBound(), code.getUpperBound(), code.isDisable()));
        }

        // Lower and upper bounds are taken only from enabled codes; disabled codes are still added
        // to the list below. With the default range on and enabled codes 404..404 and 600..610,
        // the max becomes 610 while the min stays at the default lower bound if that is smaller.
        // Both stay null when the default range is off and no code is enabled in this pass.
        configuredMinError = minError;
        configuredMaxError = maxError;
        errorCodeInterceptorHelper.setMinMaxErrors(minError, maxError);

        return (HttpErrorCodeConfig[]) CollectionHelper.collectionToArray(list,
                new HttpErrorCodeConfig[list.size()]);
    }

    /**
     * Applies exception-ignore rules, then root-cause frame and stack-trace line limits, custom
     * logger rules, excluded logger names, interceptor disabling, optional logger message patterns
     * and finally the mark-as-error flag.
     */
    private void applyLoggerConfiguration(ErrorConfiguration errorConfig)
    {
        // Exceptions
        String[] ignoreExceptions = errorConfig.getIgnoreExceptions();
        String names = CollectionHelper.arrayToString(ignoreExceptions);

        logger.info("Setting ignore exceptions to :" + names);

        StringMatch[] ignoreMsgPatterns = errorConfig
                .getIgnoreExceptionMsgPatterns();
        names = CollectionHelper.arrayToString(ignoreMsgPatterns);

        logger.info("Setting ignore message patterns to :" + names);

        // App-level ignore rules go to the registry before the per-BT map is built, and the
        // registry also creates each per-BT rule object.
        this.errorRegistry.setIgnoreExceptions(ignoreExceptions,
                ignoreMsgPatterns);
        applyEntityIgnoreExceptionConfiguration(errorConfig
                .getEntityErrorConfigurations());

        int maxFramesInRootCause = errorConfig.getMaxFramesInRootCause();
        this.stackTraceHelper.setMaxFramesInRootCause(maxFramesInRootCause);

        logger.info("Setting max frames in root cause to :"
                + maxFramesInRootCause);

        int stackTraceLineLimit = errorConfig.getStackTraceLineLimit();
        // Overrides any value set earlier through the stack-trace-line-limit property; a later
        // property change overrides this in turn, so the last writer wins.
        this.stackTraceGenerator.setStackTraceLineLimit(stackTraceLineLimit);
        logger.info("Setting stack trace line limit to :"
                + stackTraceLineLimit);

        // process logging capture rules
        loggerRuleApplier.applyCustomRules(errorConfig);

        String[] excludeLoggerNames = errorConfig.getIgnoreLoggerNames();
        names = CollectionHelper.arrayToString(excludeLoggerNames);

        logger.info("Setting excluded logger names to : " + names);
        setExcludeLoggerNames(excludeLoggerNames);

        applyEntityExcludeLoggerNames(errorConfig
                .getEntityErrorConfigurations());

        // Disabling logger interceptors is decided from the whole configuration by a static
        // helper, after the exclude lists are in place.
        ErrorMonitorHelper.setDisableLoggerInterceptors(errorConfig);

        // When capture is off, neither the app-level nor the per-BT pattern setter is called in
        // this pass, so the registry gets no new patterns.
        if (errorConfig.isCaptureLoggerErrorAndFatalMessages())
        {
            // sort
            StringMatch[] loggerMsgPatternArray = errorConfig
                    .getIgnoreLoggerMsgPatterns();

            // The return value is not used; the array is ordered by StringMatchUtil and then
            // logged and stored.
            StringMatchUtil.sortByIncreasingCost(loggerMsgPatternArray);

            String loggerMsgPatterns = CollectionHelper
                    .arrayToString(loggerMsgPatternArray);

            logger.info("Setting ignore logger msg patters to : "
                    + loggerMsgPatterns);

            this.errorRegistry.setIgnoreLoggerMsgPatterns(loggerMsgPatternArray);

            applyEntityIgnoreLoggerMsgPatterns(errorConfig
                    .getEntityErrorConfigurations());
        }

        // Copied on every changed pass, whatever the capture setting, and read through
        // isMarkTransactionAsErrorOnErrorMessageLog.
        this.markTransactionAsErrorOnErrorMessageLog = errorConfig
                .isMarkTransactionAsErrorOnErrorMessageLog();
    }

    /**
     * Rebuilt each pass like the other per-BT maps; each BT's pattern array is ordered the same
     * way as the app-level one before it is stored.
     */
    private void applyEntityIgnoreLoggerMsgPatterns(
            EntityErrorConfiguration[] entityErrorConfigurations)
    {
        ConcurrentHashMap<Long, StringMatch[]> entityIgnoreLoggerMap = new ConcurrentHashMap<Long, StringMatch[]>();

        if (entityErrorConfigurations != null)
        {
            for (EntityErrorConfiguration config : entityErrorConfigurations)
            {
                Long entityId = getBTId(config);
                if (isValidEntityId(entityId) && validSubConfig(config.getIgnoreLoggerMsgPatterns()))
                {
                    StringMatch[] loggerMsgPatternArray = config.getIgnoreLoggerMsgPatterns();
                    StringMatchUtil.sortByIncreasingCost(loggerMsgPatternArray);

                    String loggerMsgPatterns = CollectionHelper.arrayToString(loggerMsgPatternArray);

                    logger.info("Setting ignore logger msg patterns for BT["+entityId+"] to : "
                            + loggerMsgPatterns);
                    entityIgnoreLoggerMap.put(entityId, loggerMsgPatternArray);

                }
            }

        }
        this.errorRegistry.setEntityIgnoreLoggerMsgPatterns(entityIgnoreLoggerMap);
    }

    private IgnoreExceptionsConfiguration processEntityIgnoreException(
            EntityErrorConfiguration errorConfig)
    {
        // Recomputes the BT id from the same config; the caller has already checked that it is
        // positive.
        Long entityId = getBTId(errorConfig);
        String[] ignoreExceptions = errorConfig.getIgnoreExceptions();
        String names = CollectionHelper.arrayToString(ignoreExceptions);


        logger.info("Adding ignore exception for BT["+entityId+"] to :" + names);

        StringMatch[] ignoreMsgPatterns = errorConfig
                .getIgnoreExceptionMsgPatterns();
        names = CollectionHelper.arrayToString(ignoreMsgPatterns);

        logger.info("Adding ignore message patterns for BT["+entityId+"] to :" + names);

        // The registry builds the per-BT rule object, so its matching rules stay in one place.
        return this.errorRegistry.createEntityIgnoreExceptions(
                ignoreExceptions, ignoreMsgPatterns, entityId);
    }

    private boolean isValidEntityId(Long entityId)
    {
        // Rejects null, zero and the -1 that getBTId returns for configs that aren't BT-scoped.
        return entityId != null && entityId > 0;
    }



    private boolean validSubConfig(Object[] subConfigArray)
    {
        // Null and zero-length arrays both count as "not configured" for a BT.
        return subConfigArray != null && subConfigArray.length > 0;
    }



    private Long getBTId(EntityErrorConfiguration config)
    {
        // The spacing is odd but this simply starts the id at -1, the value that isValidEntityId
        // rejects.
        long btId =- 1;
        // Only configs with a non-null id and entity type exactly "BT" are parsed; for example
        // type "BT" with id "42" is passed to safeParseLong, while any other type keeps -1 and is
        // logged at debug level.
        if (config.getEntityId() != null
              && config.getEntityType().equals("BT"))
        {
          btId =  StringOperations.safeParseLong(config.getEntityId());
        } else
        {
            if (logger.isDebugEnabled())
            {
                logger.debugParams("Invalid EntityErrorConfiguration: {}", new Object[]{config});
            }
        }
        return btId;
    }




    public ErrorRegistry getErrorRegistry()
    {
        return errorRegistry;
    }

    // Configuration Changes

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {

        // The service name is not checked; dispatch depends only on an exact match of the property
        // name.
        logger.info("Setting Error Property [" + propertyName + "] to [" + newPropertyValue + "]");
        if (propertyName.equals(STACK_TRACE_LINE_LIMIT)) {
            // The current limit is passed as the fallback, so a value safeParseInteger can't read
            // leaves the limit as it was.
            stackTraceGenerator.setStackTraceLineLimit(StringOperations.safeParseInteger(
                            newPropertyValue, stackTraceGenerator.getStackTraceLineLimit()));
        } else if(propertyName.equals(DONT_CAPTURE_URLS_FOR_USER_DEFINED_ERRORS)) {

            // Null or empty values leave the static default unchanged; the cached
            // capturingErrorURLs flag is not recomputed here, only in the constructor and the
            // app-level HTTP pass.
            if(newPropertyValue != null && newPropertyValue.length()>0 ){
            HttpErrorCodeConfig.setDefaultDontCaptureURL(StringOperations.safeParseBoolean(newPropertyValue, HttpErrorCodeConfig.getDefaultDontCaptureURL()));
            }
        } else if(propertyName.equals("max-urls-per-error-code")) {
            // The current value is the fallback, so a value that can't be parsed keeps the
            // previous cap.
            this.maxUrlsKeptPerErrorCode = StringOperations.safeParseInteger(newPropertyValue, this.maxUrlsKeptPerErrorCode);
        } else if(propertyName.equals("max-error-add-registration-limit")){


            //Integer 0 value or null could be specified, in which case we should ignore it
            if (StringOperations.isEmpty(newPropertyValue)) {
                return;
            }

            // Empty input has already returned; text that safeParseInteger can't read yields its
            // fallback of 500, which is then applied, while "0" or a negative number is logged and
            // ignored.
            int newErrorADDRegLimit = StringOperations.safeParseInteger(newPropertyValue, 500);
            if(newErrorADDRegLimit<=0)
            {
                logger.warn("max-error-add-registration-limit must be GT 0. Configuration will be ignored");
                return;
            }

            // Stored statically on ErrorProcessor, so the limit is shared by every ErrorProcessor,
            // not held per monitor.
            ErrorProcessor.setErrorADDRegistrationLimit(newErrorADDRegLimit);


        }else {
            // Unknown names change nothing; registration in the constructor should match exactly
            // the names handled above.
            logger.warn("Unknown property [" + propertyName + "] - Ignored");


        }
    }

    public boolean isMarkTransactionAsErrorOnErrorMessageLog() {
        return markTransactionAsErrorOnErrorMessageLog;
    }

    public int getMaxUrlsKeptPerErrorCode()
    {
        return maxUrlsKeptPerErrorCode;
    }

    /**
     * @return the capturingErrorURLs
     */
    public boolean isCapturingErrorURLs() {
        return capturingErrorURLs;
    }

    /**
     * Per-BT code configs are not consulted, so only app-level configs or the static flag can turn
     * URL capture on.
     */
    private void setCapturingErrorURLs() {

        boolean newCapturingErrorURLs = false;

        if(httpErrorCodeConfigs!=null)
        for (HttpErrorCodeConfig nextConfig : httpErrorCodeConfigs) {

            // Stops at the first config that captures URLs; for example with three configs where
            // the second captures, the third is never checked.
            if(nextConfig.isCaptureURL()) {
                newCapturingErrorURLs = true;
                break;
            }
        }

        if(!newCapturingErrorURLs)
        {
            // Reached only when no app-level config captures URLs, including when the array is
            // empty as it is at construction.
            newCapturingErrorURLs = HttpErrorCodeConfig.isCapturingErrorURLs();
        }
        this.capturingErrorURLs = newCapturingErrorURLs;
    }

    public HttpErrorCodeKey getHttpErrorCodeKey(int errorCode) {
        // Lookup is delegated entirely to the registry; this class keeps no per-code key state.
        return this.errorRegistry.getHttpErrorCodeKey(errorCode);
    }

    public LoggerRuleApplier getLoggerRuleApplier()
    {
        return loggerRuleApplier;
    }
}
