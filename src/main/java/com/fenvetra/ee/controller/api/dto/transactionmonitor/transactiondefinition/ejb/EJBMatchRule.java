package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;

/**
 * Matches calls of Enterprise Java Beans by bean class.
 */
public class EJBMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; the no-argument constructor assigns nothing.
     */
    private StringMatch beanClassName;

    /**
     * Reuses the POJO SplitConfig, as ServletMatchRule does for its methodSplitConfig; null until
     * set.
     */
    private SplitConfig splitConfig;

    public EJBMatchRule() {
    }

    public StringMatch getBeanClassName() {
        return beanClassName;
    }

    public void setBeanClassName(StringMatch beanClassName) {
        this.beanClassName = beanClassName;
    }

    public SplitConfig getSplitConfig() {
        return splitConfig;
    }

    public void setSplitConfig(SplitConfig splitConfig) {
        this.splitConfig = splitConfig;
    }

    @Override
    public String toString() {
        return "EJBMatchRule[" + "beanClassName=" + beanClassName + ", " + "splitConfig=" + splitConfig + "]";
    }
}
