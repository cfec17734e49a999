package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * HTTP exit call of a Synapse mediation sending a message through the non-blocking HTTP transport sender's send (HttpCoreNIOSender.sendAsyncRequest): the same endpoint and
 * message context reading and correlation header writing as SynapseHttpCorrelationInterceptor,
 * reached by its own class name.
 */
@Singleton
public class SynapseHttpNioDecorator extends SynapseHttpCorrelationInterceptor {

    @Inject
    public SynapseHttpNioDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        // All behaviour comes from SynapseHttpCorrelationInterceptor; this subclass differs only
        // in name, description and id.
        super(sensitiveDataScrubber);
    }

    @Override
    public int getInterceptorId() {
        return -1;
    }

    @Override
    public String getName() {
        return "com.fenvetra.SynapseHttpNioDecorator";
    }

    @Override
    public String getDescription() {
        return "exit.synapse.SynapseHttpNioDecorator";
    }
}
