package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumePayloadInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ErrorIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41HttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * The Mule HTTP listener rules. Mule 3.8: the listener's request handler marks the request's
 * transaction asynchronous and the response completion handler ends it. Mule 4.1: the request
 * handler's consumer marks it, writing the response ends it, the responder reports the HTTP
 * status, and the flow's error handler reports the flow's error.
 */
public class MuleHttpRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mule.MuleHttpRuleApplier");

    static final String V38_REQUEST_HANDLER = "org.mule.module.http.internal.listener.HttpMessageProcessorTemplate";
    static final String V38_RESPONSE_COMPLETION = "org.mule.module.http.internal.listener.grizzly.ResponseCompletionHandler";
    static final String V41_REQUEST_HANDLER = "org.mule.runtime.http.api.server.RequestHandler";
    static final String V41_RESPONDER = "org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpResponseSender";
    static final String V41_ERROR_HANDLER = "org.mule.runtime.core.internal.exception.OnErrorPropagateHandler";

    private final RuleSetApplier ruleSetApplier;

    /**
     * The rule set is built once here. bindInterceptors binds the instances these rules name, and
     * applyRules only applies the set built here.
     */
    public MuleHttpRuleApplier(IBCIEngineService bciEngine) {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        rules.add(new TransformationRule(new MatchClassNameFilter(V38_REQUEST_HANDLER, new String[]{"sendResponseToClient"}),
                MuleV38HTTPServerEntryInterceptor.class));
        // Both completed and failed end the transaction, so a failed response does not leave it
        // open.
        rules.add(new TransformationRule(new MatchClassNameFilter(V38_RESPONSE_COMPLETION, new String[]{"completed", "failed"}),
                MuleV38HTTPServerEntryCompletionInterceptor.class));
        // RequestHandler is an interface, so every class implementing it is matched, not a single
        // class.
        rules.add(new TransformationRule(new MatchInterfaceFilter(V41_REQUEST_HANDLER, new String[]{"handleRequest"}),
                MuleV41ConsumerInterceptor.class));
        // The responder has two rules: send reports the HTTP status, while completed and failed
        // end the transaction.
        rules.add(new TransformationRule(new MatchClassNameFilter(V41_RESPONDER, new String[]{"send"}),
                MuleV41HttpErrorCodeInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(V41_RESPONDER, new String[]{"completed", "failed"}),
                MuleV41ConsumePayloadInterceptor.class));
        // handleException of the propagating error handler reports the flow's error.
        rules.add(new TransformationRule(new MatchClassNameFilter(V41_ERROR_HANDLER, new String[]{"handleException"}),
                MuleV41ErrorIdentificationInterceptor.class));
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, new RuleSet(MuleHttpRuleApplier.class.getName(), rules));
    }

    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // Without an injector nothing is bound here.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV38HTTPServerEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV38HTTPEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV41ConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV41ConsumePayloadInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV41ErrorIdentificationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV41HttpErrorCodeInterceptor());
        }
    }

    public void applyRules() {
        ruleSetApplier.applyRules();
    }
}
