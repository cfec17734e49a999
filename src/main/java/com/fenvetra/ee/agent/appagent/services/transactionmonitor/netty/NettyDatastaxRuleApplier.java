/*
 * Installs or removes the Netty Datastax bytecode rules according to
 * NettyDatastaxRuleConfiguration. The constructor builds a RuleSetApplier from the
 * NettyDatastaxRules rule set and registers itself with the configuration, which calls
 * rulesChanged when the enabled flag flips. apply installs the rules only while enabled, and
 * unapply removes them regardless of the flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class NettyDatastaxRuleApplier implements IRuleApplier  {
     private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyRuleApplier");

	private final IBCIEngineService bciEngine;
    private final RuleSetApplier nettyRuleApplier;
    private final NettyDatastaxRuleConfiguration nettyDatastaxRuleConfiguration;

    public NettyDatastaxRuleApplier(IBCIEngineService bciEngineService, NettyDatastaxRuleConfiguration nettyDatastaxRuleConfiguration){
        bciEngine = bciEngineService;
        nettyRuleApplier = new RuleSetApplier(logger, bciEngine, new NettyDatastaxRules().getRuleSet());
        this.nettyDatastaxRuleConfiguration = nettyDatastaxRuleConfiguration;
        // Must happen before any property change reaches the configuration, because the
        // configuration calls back into rulesChanged.
        this.nettyDatastaxRuleConfiguration.setNettyRuleApplier(this);
    }

    @Override
    public void bindInterceptors() {
    }

    @Override
    public void apply() {
        if(nettyDatastaxRuleConfiguration.isNettyDataStaxEnabled()){
            nettyRuleApplier.applyRules();
        }else {
            logger.info("netty datastax instrumentation not applied");
        }
    }

    @Override
    public void unapply() {
        nettyRuleApplier.unapplyRules();
    }

    /**
     * Brings the installed rules in line with the current flag and logs which way it went.
     */
    public void rulesChanged(){
        if(nettyDatastaxRuleConfiguration.isNettyDataStaxEnabled()){
            nettyRuleApplier.applyRules();
            logger.info("netty datastax instrumentation applied");
        }else{
            nettyRuleApplier.unapplyRules();
            logger.info("netty datastax instrumentation un-applied");
        }
    }
}
