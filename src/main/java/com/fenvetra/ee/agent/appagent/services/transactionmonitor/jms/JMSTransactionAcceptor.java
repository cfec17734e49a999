/*
 * Accepts JMS messages as transaction entry points and decides whether a received message
 * continues an upstream transaction. One MessageMatcher is built per acceptor and exposed through
 * getEntryPointRuleMatcher, which JMSReceiveExitPointInterceptor uses for its exclude-rule check.
 * When trace-context propagation is configured and enabled, the message's traceparent and
 * tracestate are recorded on the BT context. Only after that does the acceptor look for the
 * transaction correlation header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class JMSTransactionAcceptor extends AJMSTransactionAcceptor {
	
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JMSTransactionAcceptor");
    private IMatchPointRuleMatcher messageMatcher;
    /**
     * May be null, which is treated the same as propagation being disabled.
     */
    private final TraceContextConfiguration traceContextConfiguration;

    public JMSTransactionAcceptor(ITransactionMonitor txMonitor, TraceContextConfiguration traceContextConfiguration) {
    	
        super(txMonitor);
        messageMatcher = new MessageMatcher();
        this.traceContextConfiguration = traceContextConfiguration;
    }

    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return messageMatcher;
    }

	/**
	 * The payload must be a JavaJMSMessage. A trace context is stored on the BT context only when
	 * traceparent is present, and tracestate may be null. Continuation depends solely on the
	 * singularityheader property. Without it the result is false, even though a trace context may
	 * already have been stored.
	 */
	@Override
	protected boolean checkForContinuingTransaction(final IMatchPointPayload matchPointPayload, IBTContext btContext) {
		final JavaJMSMessage jmsMessage =(JavaJMSMessage) matchPointPayload;
        logger.debug("Checking for continuing transaction" );

        TraceContext traceContext = null;
        if (traceContextConfiguration != null && traceContextConfiguration.isPropagationEnabled()) {

            String traceparentHeader = jmsMessage.getStringProperty("traceparent");

            if (traceparentHeader != null) {

                String tracestateHeader = jmsMessage.getStringProperty("tracestate");
                logger.debugParams("Trace context traceparent read {}, tracestate read {} from JMS message", new Object[]{traceparentHeader, tracestateHeader});

                traceContext = new TraceContext(traceparentHeader, tracestateHeader);
                btContext.setTraceContext(traceContext);

            }
        }

        String transactionHeader = jmsMessage.getStringProperty("singularityheader");
        logger.debugParams("JMS Continuing header read [{}]", new Object[]{transactionHeader});
        if (transactionHeader != null) {
            // The trace context passed on is null when propagation is off or traceparent was
            // absent.
            return processContinuingTransaction(CorrelationHeaders.create(transactionHeader), traceContext);
        }
		return false;
	}
}
