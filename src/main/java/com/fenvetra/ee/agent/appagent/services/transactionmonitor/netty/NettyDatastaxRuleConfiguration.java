/*
 * Holds the netty-datastax-enabled node property, which defaults to true, and pushes changes to
 * NettyDatastaxRuleApplier. The constructor registers this object as a property listener when an
 * injector exists; without one, the flag stays at its initial true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

@NodePropertyListener(id = "NettyDatastaxRuleConfiguration")
public class NettyDatastaxRuleConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.NettyDatastaxRuleConfiguration");
    private static final String NETTY_DATASTAX_ENABLED ="netty-datastax-enabled";

    /**
     * Starts equal to the property default, so a first notification of true is not treated as a
     * change.
     */
    private boolean nettyDataStaxEnabled = true;


    private NettyDatastaxRuleApplier nettyDatastaxRuleApplier;

    public NettyDatastaxRuleConfiguration(){
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if(serviceComponent != null)
            serviceComponent.getConfigManager().registerConfigPropertyChangeListener(this);
    }

    /**
     * Package-private, and called from the applier's constructor so that change callbacks have a
     * target.
     */
    void setNettyRuleApplier(NettyDatastaxRuleApplier nettyDatastaxRuleApplier){
        this.nettyDatastaxRuleApplier = nettyDatastaxRuleApplier;
    }

    @NodeProperty(key=NETTY_DATASTAX_ENABLED, defaultValue="true", description = "Sets whether enable netty datastax correlation, default is true")
    public void quarkusScheduledAnnotationEnabledChanged(boolean enabled){
        logger.info("Settingnetty-datastax-enabled to " + enabled);
        if(nettyDataStaxEnabled != enabled){
            nettyDataStaxEnabled = enabled;
            nettyDatastaxRuleApplier.rulesChanged();
        }
    }

    public boolean isNettyDataStaxEnabled() {
        return nettyDataStaxEnabled;
    }
}
