/*
 * Sets up HTTP exit points. configureInternal fills each backend discovery config with HTTP
 * defaults and hands the list to the HTTPBackendResolver singleton. start first runs the base
 * start, then builds a list of rule appliers: nine it creates directly, plus six more when an
 * injector is available. For each applier it binds interceptors and then applies rules, in list
 * order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV12AsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonAsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11ClientRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.JerseyClientRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby.JRubyRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyDatastaxRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyDatastaxRuleConfiguration;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP Exit Point Delegate - provides a point where we can configure correlation or other HTTP based exit point rules
 * on the boot strategy
 *
 *
 */
public class HTTPExitPointDelegate extends AExitPointDelegate {
    private IBCIEngineService bciEngine;

    @Override
    protected void configureInternal(IExitPointConfiguration exitPointConfig, boolean bciAllowed) {
        // Set the discovery config
        // Populate with defaults
        List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList<AgentBackendDiscoveryConfig>(exitPointConfig.getBackendDiscoveryConfig().size());
        // init changes each config object in place, so the exit point configuration's own entries
        // also receive the HTTP defaults; the new list holds the same objects, not copies.
        for (AgentBackendDiscoveryConfig config : exitPointConfig.getBackendDiscoveryConfig()) {
            config.init(DefaultBackendDiscoveryConfigs.JAVA_HTTP_BACKEND_IDENTITY_OPTIONS, AgentBackendDiscoveryConfigDefaults.HTTP_IDENTIFICATION_PROPERTIES_MAP);
            newConfigs.add(config);
        }
        // bciAllowed is passed along with the configs, so the resolver knows whether bytecode
        // instrumentation is allowed.
        HTTPBackendResolver.getInstance().setDiscoveryConfig(newConfigs, bciAllowed);
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase transactionSnapshotService, boolean bciAllowed) {
        // The engine is stored before super.start runs.
        this.bciEngine = bciEngine;
        // The base start finishes before any rule applier is created or applied.
        super.start(bciEngine, transactionSnapshotService, bciAllowed);

        // The starting capacity of 16 covers the largest case: 9 directly created appliers plus 6
        // from the injector makes 15.
        List<IRuleApplier> ruleSetAppliers = new ArrayList<IRuleApplier>(16);

        // Internally created rule appliers.
        ruleSetAppliers.add(new JerseyClientRuleApplier(bciEngine));
        ruleSetAppliers.add(new HTTPCorrelationRuleApplier(bciEngine));
        ruleSetAppliers.add(new Java11ClientRuleApplier(bciEngine));
        ruleSetAppliers.add(new JRubyRuleApplier(bciEngine));
        ruleSetAppliers.add(new JettyV8AsyncHttpRuleApplier(bciEngine));
        ruleSetAppliers.add(new JettyV9AsyncHttpRuleApplier(bciEngine));
        ruleSetAppliers.add(new JettyV12AsyncHttpRuleApplier(bciEngine));
        // The Netty Datastax applier gets its own new NettyDatastaxRuleConfiguration instance.
        ruleSetAppliers.add(new NettyDatastaxRuleApplier(bciEngine, new NettyDatastaxRuleConfiguration()));
        // This is the only directly created applier that receives bciAllowed.
        ruleSetAppliers.add(new RibbonAsyncHttpRuleApplier(bciEngine, bciAllowed));
        // Augment the rules with the injector-constructed rule appliers when available.

        ServiceComponent dagger = LifeCycleManager.getInjector();
        // When there is no injector, only the nine built-in appliers are used.
        if (dagger != null) {
            ruleSetAppliers.add(dagger.ningAsyncHttpRuleApplier());
            ruleSetAppliers.add(dagger.okHttpRuleApplier());
            ruleSetAppliers.add(dagger.nettyV4ExitRuleApplier());
            ruleSetAppliers.add(dagger.reactorNettyExitRuleApplier());
            ruleSetAppliers.add(dagger.webClientSpringRuleApplier());
            ruleSetAppliers.add(dagger.http4SExitRuleApplier());
        }

        for (IRuleApplier ruleSetApplier : ruleSetAppliers) {
            // Directly created appliers are never null, so only injector-supplied entries can be
            // skipped here.
            if (ruleSetApplier != null) {
                // Within each applier, interceptors are bound before its rules are applied.
                ruleSetApplier.bindInterceptors();
                ruleSetApplier.apply();
            }
        }
    }

    @Override
    protected String getName() {
        // This name is a fixed string and is not derived from the class.
        return "HTTPExitPointDelegate";
    }
}
