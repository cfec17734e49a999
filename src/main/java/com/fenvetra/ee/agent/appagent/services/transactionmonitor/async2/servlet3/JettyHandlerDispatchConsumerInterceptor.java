package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The dispatch consumer for Jetty handlers, whose handle(target, baseRequest, request, response)
 * receives a dispatched request instead of a servlet method.
 */
@Singleton
public class JettyHandlerDispatchConsumerInterceptor extends Servlet3AsyncDispatchConsumerInterceptor
{
    /**
     * Inherits the dispatch consumer's behaviour. findDispatchedRequest scans all of handle's
     * parameters, so whichever of baseRequest and request was dispatched is found.
     */
    @Inject
    public JettyHandlerDispatchConsumerInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                                   AsyncTransactionUtil transactionUtil)
    {
        super(asyncPayloadContextMap, transactionUtil);
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.JettyHandlerDispatchConsumerInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "entry.servlet3.JettyHandlerDispatchConsumerInterceptor";
    }
}
