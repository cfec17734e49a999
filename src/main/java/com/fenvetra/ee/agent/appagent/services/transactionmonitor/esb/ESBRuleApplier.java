package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseContextCloneInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpNioDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseServerWorkerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseWebServiceInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The ESB rules the servlet rule applier applies: Oracle Service Bus (through OSBRuleApplier) and
 * Apache Synapse: the server worker reading the caller's correlation header, the proxy service
 * entry, the outgoing sends writing it, and message context clones.
 */
@Singleton
public class ESBRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.esb.ESBRuleApplier");

    static final String SERVER_WORKER = "org.apache.synapse.transport.passthru.ServerWorker";
    static final String PROXY_RECEIVER = "org.apache.synapse.core.axis2.ProxyServiceMessageReceiver";
    static final String MEP_CLIENT = "org.apache.synapse.core.axis2.Axis2FlexibleMEPClient";
    static final String NIO_SENDER = "org.apache.synapse.transport.nhttp.HttpCoreNIOSender";
    static final String MESSAGE_HELPER = "org.apache.synapse.util.MessageHelper";

    private final IBCIEngineService bciEngine;
    private final OSBRuleApplier osbRuleApplier;

    @Inject
    public ESBRuleApplier(IBCIEngineService bciEngine, OSBRuleApplier osbRuleApplier) {
        this.bciEngine = bciEngine;
        this.osbRuleApplier = osbRuleApplier;
    }

    public void applyRules() {
        // The OSB interceptors are bound before their rules are applied, the same order as for the
        // Synapse rules below, so a transformed method finds its interceptor instance.
        osbRuleApplier.bindInterceptors();
        osbRuleApplier.applyRules();

        ServiceComponent dagger = LifeCycleManager.getInjector();
        // Without an injector no Synapse interceptor instance is bound; the Synapse rules are
        // still applied.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSynapseServerWorkerCorrelationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.synapseHttpCorrelationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.synapseWebServiceInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSynapseHttpNioDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSynapseHttpDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSynapseHttpInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSynapseContextCloneInterceptor());
        }
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // ServerWorker.run is where the caller's correlation header is read.
        rules.add(new TransformationRule(new MatchClassNameFilter(SERVER_WORKER, new String[]{"run"}), SynapseServerWorkerCorrelationInterceptor.class));
        // The proxy service entry point: receive starts the web service part of the request.
        rules.add(new TransformationRule(new MatchClassNameFilter(PROXY_RECEIVER, new String[]{"receive"}), SynapseWebServiceInterceptor.class));
        // Outgoing sends, through the flexible MEP client and the NIO sender's sendAsyncRequest,
        // write the correlation header.
        rules.add(new TransformationRule(new MatchClassNameFilter(MEP_CLIENT, new String[]{"send"}), SynapseHttpCorrelationInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(NIO_SENDER, new String[]{"sendAsyncRequest"}), SynapseHttpNioDecorator.class));
        // A cloned message context needs its own hook so the clone is followed too.
        rules.add(new TransformationRule(new MatchClassNameFilter(MESSAGE_HELPER, new String[]{"cloneMessageContext"}), SynapseContextCloneInterceptor.class));
        // The rule set is named after this class.
        new RuleSetApplier(logger, bciEngine, new RuleSet(ESBRuleApplier.class.getName(), rules)).applyRules();
    }
}
