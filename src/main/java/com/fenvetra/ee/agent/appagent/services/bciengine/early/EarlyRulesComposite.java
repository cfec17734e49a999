/*
 * Passes the early-instrumentation lifecycle calls on to a fixed set of three rule appliers. The
 * constructor builds the list once, and init and start each forward their single argument to every
 * applier in list order.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.early;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.IEarlyRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.elastic.ElasticsearchRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.MuleEnablementRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.osgi.OSGiOnStartRuleApplier;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a facade of all the early rules for instrumentation. All rules needed to be early must go thru here
 */
public class EarlyRulesComposite implements IEarlyRuleApplier {

    /**
     * Filled only in the constructor and never changed afterwards; its order is the order in which
     * appliers receive init and start.
     */
    private final List<IEarlyRuleApplier> list = new ArrayList<IEarlyRuleApplier>();

    public EarlyRulesComposite() {
        list.add(new ElasticsearchRuleApplier());
        list.add(new MuleEnablementRuleApplier());
        list.add(new OSGiOnStartRuleApplier());
    }

    @Override
    public void init(IServiceConfig serviceConfig) {
        // An exception from one applier leaves the loop, so the appliers after it in the list are
        // not initialised.
        for (IEarlyRuleApplier applier : list) {
            applier.init(serviceConfig);
        }
    }

    @Override
    public void start(IBCIEngineService bciEngine) {
        // Same traversal as init: each applier gets the same engine reference, one after another,
        // in list order.
        for (IEarlyRuleApplier applier : list) {
            applier.start(bciEngine);
        }
    }

}
