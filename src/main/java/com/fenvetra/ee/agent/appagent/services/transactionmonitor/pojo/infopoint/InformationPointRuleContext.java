package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;

/**
 * The rule context of an information point: its id, its display name and the custom metric
 * definitions whose values are reported under it.
 */
public class InformationPointRuleContext extends ATransformationRuleContext {

    private final String informationPointID;
    /**
     * The name and the metrics are volatile, so values set after construction are seen by every
     * thread that reads the context.
     */
    private volatile String name;
    private volatile Object customMetrics;

    public InformationPointRuleContext(String informationPointID) {
        this.informationPointID = informationPointID;
    }

    public String getInformationPointID() {
        return informationPointID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The metric definitions as the configuration gives them.
     */
    public Object getCustomMetrics() {
        // Null until setCustomMetrics is called. The value is kept exactly as given, with no
        // typing or copying.
        return customMetrics;
    }

    public void setCustomMetrics(Object customMetrics) {
        this.customMetrics = customMetrics;
    }

    @Override
    public String toString() {
        return "InformationPointRuleContext[" + informationPointID + ", " + name + "]";
    }
}
