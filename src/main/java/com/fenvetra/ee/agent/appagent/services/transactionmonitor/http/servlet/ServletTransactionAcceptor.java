package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * Identifies servlet business transactions: custom servlet match rules through
 * {@link ServletMatcher}, discovery through the configured naming scheme, and a continuing
 * transaction from the correlation header the request carries.
 */
public class ServletTransactionAcceptor extends ATransactionAcceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ServletTransactionAcceptor");

    private final IMatchPointRuleMatcher servletMatcher;
    private final TraceContextConfiguration traceContextConfiguration;

    public ServletTransactionAcceptor(TransactionMonitor transactionMonitor, TraceContextConfiguration traceContextConfiguration) {
        super(transactionMonitor);
        // Each acceptor builds its own matcher on the same transaction monitor it passes up.
        this.servletMatcher = new ServletMatcher(transactionMonitor);
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.SERVLET;
    }

    @Override
    protected String getTransactionEntryPointType() {
        // The text form of the type, kept beside the enum returned above.
        return "SERVLET";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return servletMatcher;
    }

    /**
     * A request whose correlation header was not taken up by the entry interceptor still
     * continues the caller's transaction when it carries one.
     */
    @Override
    protected boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext) {
        if (!(payload instanceof ServletRequest)) {
            return false;
        }
        // The raw request held by the payload is what carries the headers.
        Object httpRequest = ((ServletRequest) payload).getRequest();
        if (httpRequest == null) {
            return false;
        }
        // Headers are read through the servlet API reflector singleton, not through the payload's
        // own reflector.
        CorrelationHeaders headers = RequestReflector.getInstance().getHttpCorrelation(httpRequest);
        // Only the singularity header counts; other correlation headers alone do not continue a
        // transaction.
        if (headers == null || headers.getSingularityHeader() == null) {
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Servlet request carries correlation header [" + headers + "]");
        }
        // The trace context comes from btContext, so btContext must not be null here.
        return processContinuingTransaction(headers, btContext.getTraceContext());
    }

    public TraceContextConfiguration getTraceContextConfiguration() {
        return traceContextConfiguration;
    }
}
