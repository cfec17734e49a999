package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Servlet 3 asynchronous interceptors, handed together to the rule applier that binds them.
 */
@Singleton
public class Servlet3ConstructorArgs
{
    /**
     * All five fields are final and are set only in the constructor, so every getter returns
     * exactly the instance that was injected.
     */
    private final Servlet3AsyncEntryMarkerInterceptor servlet3AsyncEntryMarkerInterceptor;
    private final Servlet3AsyncContextCompletionInterceptor servlet3AsyncContextCompletionInterceptor;
    private final Servlet3AsyncDispatchProducerInterceptor servlet3AsyncDispatchProducerInterceptor;
    private final Servlet3AsyncDispatchConsumerInterceptor servlet3AsyncDispatchConsumerInterceptor;
    private final JettyHandlerDispatchConsumerInterceptor jettyHandlerDispatchConsumerInterceptor;

    /**
     * Each argument is stored as given, with no null check. Because the class is a singleton,
     * every holder of it sees the same five references.
     */
    @Inject
    public Servlet3ConstructorArgs(Servlet3AsyncEntryMarkerInterceptor servlet3AsyncEntryMarkerInterceptor,
                                   Servlet3AsyncContextCompletionInterceptor servlet3AsyncContextCompletionInterceptor,
                                   Servlet3AsyncDispatchProducerInterceptor servlet3AsyncDispatchProducerInterceptor,
                                   Servlet3AsyncDispatchConsumerInterceptor servlet3AsyncDispatchConsumerInterceptor,
                                   JettyHandlerDispatchConsumerInterceptor jettyHandlerDispatchConsumerInterceptor)
    {
        this.servlet3AsyncEntryMarkerInterceptor = servlet3AsyncEntryMarkerInterceptor;
        this.servlet3AsyncContextCompletionInterceptor = servlet3AsyncContextCompletionInterceptor;
        this.servlet3AsyncDispatchProducerInterceptor = servlet3AsyncDispatchProducerInterceptor;
        this.servlet3AsyncDispatchConsumerInterceptor = servlet3AsyncDispatchConsumerInterceptor;
        this.jettyHandlerDispatchConsumerInterceptor = jettyHandlerDispatchConsumerInterceptor;
    }

    public Servlet3AsyncEntryMarkerInterceptor getServlet3AsyncEntryMarkerInterceptor()
    {
        return servlet3AsyncEntryMarkerInterceptor;
    }

    public Servlet3AsyncContextCompletionInterceptor getServlet3AsyncContextCompletionInterceptor()
    {
        return servlet3AsyncContextCompletionInterceptor;
    }

    public Servlet3AsyncDispatchProducerInterceptor getServlet3AsyncDispatchProducerInterceptor()
    {
        return servlet3AsyncDispatchProducerInterceptor;
    }

    public Servlet3AsyncDispatchConsumerInterceptor getServlet3AsyncDispatchConsumerInterceptor()
    {
        return servlet3AsyncDispatchConsumerInterceptor;
    }

    public JettyHandlerDispatchConsumerInterceptor getJettyHandlerDispatchConsumerInterceptor()
    {
        return jettyHandlerDispatchConsumerInterceptor;
    }
}
