package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpReflectorUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of Akka HTTP stream-based servers (<code>bind(...).to(Sink.foreach(connection.handleWith(flow)))</code>):
 * the request element entering the server flow starts the transaction, exactly as
 * {@link AkkaHttpEntryStartInterceptor} does; {@link AkkaHttpStreamEntryCompletionInterceptor} ends it when the
 * response element is pushed downstream.
 */
@Singleton
public class AkkaHttpStreamEntryStartInterceptor extends AkkaHttpEntryStartInterceptor {
    private static final String INTERCEPTOR = "AkkaHttpStreamEntryStartInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * Unlike the other entry interceptors here, whose description is "entry." plus the name, this
     * one carries an extra "akka.http.stream." segment.
     */
    private static final String DESC = "entry.akka.http.stream." + INTERCEPTOR;
    /**
     * The id is the ordinal of this constant in FastInterceptorClassRegistry.Id, so it follows the
     * enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpStreamEntryStartInterceptor.ordinal();

    @Inject
    public AkkaHttpStreamEntryStartInterceptor(ATEPConstructorArgs args, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                               AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                               ThreadLocalManager threadLocalManager, AkkaHttpReflectorUtils reflectorUtils,
                                               NettyHttpResponseReflector responseReflector) {
        // Every step of the start is inherited unchanged from AkkaHttpEntryStartInterceptor. Only
        // the id, name, description and logger name differ, so the stream entry is registered and
        // logged apart from its parent.
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, reflectorUtils,
                responseReflector);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    /**
     * Overridden so this interceptor logs under its own stream logger name rather than the name
     * its parent returns.
     */
    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.scala.akkahttp.stream." + INTERCEPTOR;
    }
}
