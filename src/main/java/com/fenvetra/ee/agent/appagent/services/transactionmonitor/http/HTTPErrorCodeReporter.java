package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import dagger.Lazy;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "HTTPErrorCodeReporter")
public class HTTPErrorCodeReporter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.HTTPErrorCodeInterceptorHelper");

    private static final String UNKNOWN_URL = "Uncategorized";

    /**
     * The Constant HTTP_SUCCESS.
     */
    private static final int HTTP_SUCCESS = 200;

    private volatile ADInteger minError = null;
    private volatile ADInteger maxError = null;
    /**
     * Map to store (errorCode -> Map(URL -> hitCount)) Key is the error code
     * value and value is a another map (urlMap) where keys are urls of
     * servlets which generated the error, and values against those keys is the
     * hit count of that particular url.
     *
     * This map is used here for counting all error codes and their URLs for servlet requests.
     */
    private final ADConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey> httpErrorCounters;

    private final IConfigurationChannel configChannel;

    private final SensitiveDataScrubber sensitiveDataScrubber;

    private final Lazy<ErrorMonitor> errorMonitor;
    private final Lazy<TransactionMonitoringService> tms;
    private final AsyncPayloadContextMap asyncPayloadContextMap;

    @Inject
    public HTTPErrorCodeReporter(Lazy<ErrorMonitor> errorMonitor, Lazy<TransactionMonitoringService> tms,
                                 IConfigurationChannel configChannel, SensitiveDataScrubber sensitiveDataScrubber, IConfigManager configManager, AsyncPayloadContextMap asyncPayloadContextMap) {
        this.errorMonitor = errorMonitor;
        this.tms = tms;
        this.configChannel = configChannel;
        this.sensitiveDataScrubber = sensitiveDataScrubber;
        // The outer map is bounded to 500 error codes; the named limit identifies it when the
        // bound is enforced.
        httpErrorCounters = new BoundedConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey>(500, "TransactionMonitoringService", "HTTPErrorCodeInterceptorHelper-httpErrorCounters-limit");
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        // Registers this instance so that methods annotated with @NodeProperty receive node
        // property changes.
        configManager.registerConfigPropertyChangeListener(this);
    }

    private volatile boolean reportErrorCodePerUrl = false;
    private volatile boolean exitCallErrorAsTransactionError = false;

    public void reportHTTPErrorCode(int errorCode, Object requestObject, URIExtractor uriExtractor, Object payload) {

        // Cheapest checks first: a 200 or a code outside the configured min/max bounds costs no
        // transaction lookup.
        if (errorCodeOutOfRange(errorCode)) {
            return;
        }

        if (!configChannel.isControllerCommunicationActive()) {
            return;
        }

        ICurrentTransactionContext ctc = tms.get().getTransactionMonitorInstance().getCurrentTransaction();
        // With no transaction on this thread, the payload is used to find the context of the async
        // transaction it belongs to.
        if (ctc == null && payload != null)
        {
            AsyncTransactionContext atc = asyncPayloadContextMap.get(payload);
            if (atc != null)
                ctc = atc.getCtc();
            else
                logger.debug("cannot find ctc for payload");
        }
        // A status set after the request's entry point has ended its transaction (such as the
        // container's error handling) is that transaction's.
        if (ctc == null)
        {
            ctc = tms.get().getTransactionMonitorInstance().getBTContext().getEndedTransaction();
        }
        // Only the first error code per transaction is reported; later calls on the same context
        // are ignored.
        if (ctc != null && ctc.isErrorCodeSet()) {
            // error code already set for this transaction
            return;
        }

        // Guards against nested instrumented calls reporting twice. The flag stays set until
        // closeErrorReport runs, so every caller that gets here must eventually call it.
        if (tms.get().getTransactionMonitorInstance().getBTContext().isInHttpErrorContext()) {
            return;
        }
        tms.get().getTransactionMonitorInstance().getBTContext().setInHttpErrorContext(true);
        if (logger.isDebugEnabled()) {
            logger.debug("reporting HTTP error code from error code interceptor [" + errorCode + "]");
        }

        long btId = fetchBusinessTransactionId(ctc);

        HttpErrorCodeConfig errorConfigToReport = getErrorCodeConfigForCode(errorCode, btId);

        IErrorObject errorObject = createHTTPErrorCodeErrorObject(errorCode, requestObject, uriExtractor, errorConfigToReport, true, false);
        if (errorObject != null) {
            errorMonitor.get().reportError(errorObject);
            errorMonitor.get().reportSpanError(errorObject.getSummary(), ctc);
            if (ctc != null) {
                ctc.setErrorCodeSet(true);
            }
        }
    }

    public IErrorObject createExitCallHTTPErrorCodeErrorObject(int errorCode, Object requestObject, URIExtractor uriExtractor, ICurrentTransactionContext ctc) {
        if (errorCodeOutOfRange(errorCode)) {
            return null;
        }

        long btId = fetchBusinessTransactionId(ctc);

        HttpErrorCodeConfig errorConfigToReport = getErrorCodeConfigForCode(errorCode, btId);
        // Exit-call errors count as transaction errors only when
        // mark-exit-call-error-as-transaction-error is true, and they are always flagged for
        // snapshots.
        IErrorObject errorObject = createHTTPErrorCodeErrorObject(errorCode, requestObject, uriExtractor, errorConfigToReport, exitCallErrorAsTransactionError, true);
        if (errorObject != null) {
            errorObject.setShouldReportToSnapshot(true);
        }
        return errorObject;
    }

    private boolean errorCodeOutOfRange(int errorCode) {
        // Null bounds mean no limit on that side. With min 400 and max 599, 404 is in range, while
        // 302 and 600 are out; 200 is always out whatever the bounds.
        if (errorCode == HTTP_SUCCESS || (minError != null && errorCode < minError.get()) || (maxError != null && errorCode > maxError.get())) {
            return true;
        }
        return false;
    }

    private HttpErrorCodeConfig getErrorCodeConfigForCode(int errorCode, long btId) {
        HttpErrorCodeConfig errorConfigToReport = null;
        HttpErrorCodeConfig[] errorCodeConfigs = getErrorCodeConfigs(btId);
        for (HttpErrorCodeConfig codeConfig : errorCodeConfigs) {
            // The first matching config wins, so order in the array matters. A match on a disabled
            // rule suppresses the code entirely, even when default HTTP error codes are enabled.
            if (!codeConfig.isError(errorCode)) {
                continue;
            }

            if (codeConfig.isDisabled()) {
                // errorCode corresponds to a disabled error code config rule
                return null;
            }

            errorConfigToReport = codeConfig;
            break;
        }
        // The built-in default is consulted only when no configured rule matched at all.
        if (tms.get().getTransactionMonitorInstance().isEnableDefaultHTTPErrorCode() && (errorConfigToReport == null)) {
            errorConfigToReport = HttpErrorCodeConfig.getStaticErrorCode(errorCode);
        }
        return errorConfigToReport;
    }

    private IErrorObject createHTTPErrorCodeErrorObject(int errorCode, Object requestObject, URIExtractor uriExtractor, HttpErrorCodeConfig errorConfigToReport, boolean isTransactionError, boolean isExitCallError) {
        if (errorConfigToReport == null) {
            // skip error object
            logger.debug("do not create HTTP error code error object for error code [" + errorCode + "] since it does not match any error code config");
            return null;
        }

        String url = null;
        if (tms.get().getTransactionMonitorInstance().isCaptureErrorURLs() && errorConfigToReport.isCaptureURL()) {
            // errorCode config rule has isCaptureURL set to "true"
            url = captureErrorURLs(errorCode, requestObject, logger, uriExtractor);
        }
        String errorContext = String.valueOf(errorCode);
        if (isExitCallError) {
            errorContext = errorContext + " - HTTP client received status code";
        }
        // Adding the URL makes each code/URL pair a distinct error context. For example, 404
        // becomes "404 - /a" instead of just "404".
        if ((url != null) && reportErrorCodePerUrl) {
            errorContext = errorContext + " - " + url;
        }
        IErrorObject errorObject = ErrorObjectFactory.getHttpErrorCodeErrorObject(errorConfigToReport, errorContext, reportErrorCodePerUrl);
        if (errorObject != null) {
            errorObject.setErrorCode(errorCode);
            errorObject.setIsTransactionError(isTransactionError);
        }
        return errorObject;
    }

    protected HttpErrorCodeConfig[] getErrorCodeConfigs(long btId) {
        Map<Long, HttpErrorCodeConfig[]> entityMap = errorMonitor.get().getEntityHttpErrorCodeConfigsMap().get();
        // A BT-specific rule set replaces the global one rather than adding to it. A btId of -1
        // (no transaction) falls through to the global set unless the map has that key.
        if (entityMap != null && entityMap.containsKey(btId)) {
            return entityMap.get(btId);
        }
        return errorMonitor.get().getHttpErrorCodes();
    }

    private static long fetchBusinessTransactionId(ICurrentTransactionContext ctc) {
        long btId = -1L;
        if (ctc == null) {
            return btId;
        }
        if (ctc.getTransaction() != null) {
            btId = ctc.getTransaction().getId();
        }
        // Falls back to the originating transaction's id when the current context has none; that
        // original context is assumed to have a non-null transaction.
        if ((btId == -1L) && (ctc.getOriginalCTC() != null)) {
            btId = ctc.getOriginalCTC().getTransaction().getId();
        }
        return btId;
    }

    public void closeErrorReport() {
        tms.get().getTransactionMonitorInstance().getBTContext().setInHttpErrorContext(false);
    }

    public void setMinMaxErrors(ADInteger minError, ADInteger maxError) {
        this.minError = minError;
        this.maxError = maxError;
    }

    /**
     * Capture the url for the given error code and count its hit. If the error
     * url is already present then increment its count by 1. An error code may
     * have more than one url linked to it, so an error code can have hit counts
     * for many urls. Also create an entry for the error code if not present.
     *
     * @param errorCode
     *            the error code being reported
     * @param servletResponse
     *            the object the URI is extracted from
     *
     */
    private String captureErrorURLs(final int errorCode, Object servletResponse, final IADLogger logger, URIExtractor uriExtractor) {
        // A URI already recorded for the current request takes precedence over extracting one from
        // the response object.
        String uri = HTTPInfo.getRequestURI();
        if (uri != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found URI from HTTPInfo: [" + errorCode + "] " + uri);
            }
        } else {
            uri = uriExtractor.getUri(logger, servletResponse);
            if (logger.isDebugEnabled()) {
                logger.debug("Found URI from ServletResponse: [" + errorCode + "] " + ((uri != null) ? uri : "unknown"));
            }
        }

        if (uri != null) {

            HttpErrorCodeKey key = httpErrorCounters.get(new HttpErrorCodeKey(errorCode));
            ADConcurrentHashMap<String, IAgentAtomicInteger> urlMap = key != null ? key.getValue() : null;
            if (null == urlMap) {
                // This is the first error which has been encountered for the
                // specified error code. Add the error code entry in the map so
                // that error of the above specified code can be accounted into
                // later on.

                HttpErrorCodeKey newKey = errorMonitor.get().getHttpErrorCodeKey(errorCode);
                // putIfAbsent resolves the race when two threads see the first error for the same
                // code; both end up counting into the same URL map.
                HttpErrorCodeKey previousKey = httpErrorCounters.putIfAbsent(newKey, newKey);
                if (previousKey != null) {
                    // another thread saved a newKey mapping before we could execute - use the savedKey now
                    urlMap = previousKey.getValue();
                } else {
                    // we were able to save new key - use it now
                    urlMap = newKey.getValue();
                }
            }

            final String transformedURL = uri;
            // scrubbing URI so that we don't get sensitive data as part of it
            uri = sensitiveDataScrubber.scrubURI(uri, transformedURL);
            IAgentAtomicInteger counter = urlMap.get(uri);
            if (counter == null) {
                // No url->count entry exists for the specified url and hence create one.
                if (urlMap.size() >= errorMonitor.get().getMaxUrlsKeptPerErrorCode()) {
                    // urlMap already full.
                    uri = UNKNOWN_URL;
                    counter = urlMap.get(uri);
                }
                if (counter == null) {
                    counter = new AgentAtomicIntegerImpl(0);
                    IAgentAtomicInteger oldCounter = urlMap.putIfAbsent(uri, counter);
                    if (oldCounter != null) {
                        counter = oldCounter;
                    }
                }
            }
            // increment url->count entry
            counter.incrementAndGet();
            // The returned value can be "Uncategorized" rather than the real URI when the limit
            // was hit.
            return uri;
        }
        return null;
    }

    public ADConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey> getAllErrorURLs() {
        return httpErrorCounters;
    }

    @NodeProperty(key = "enable-http-error-code-url-report", defaultValue = "false", description = "sets whether url should be reported for detected http error code")
    public void setReportErrorCodePerUrl(boolean reportErrorCodePerUrl) {
        this.reportErrorCodePerUrl = reportErrorCodePerUrl;
        logger.info("enable-http-error-code-url-report set to " + this.reportErrorCodePerUrl);
    }

    @NodeProperty(key = "mark-exit-call-error-as-transaction-error", defaultValue = "false",
            description = "sets whether exit call http error code should be marked as transaction error. " +
                    "If true, the BT will be marked as error for exit call http error code " +
                    "and the error will be visible in error snapshots and error analytics.")
    public void setExitCallErrorAsTransactionError(boolean exitCallErrorAsTransactionError) {
        this.exitCallErrorAsTransactionError = exitCallErrorAsTransactionError;
        logger.info("mark-exit-call-error-as-transaction-error set to " + this.exitCallErrorAsTransactionError);
    }


}
