package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;

/**
 * Matches calls of Spring beans by bean name and class.
 */
public class SpringBeanMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    /**
     * Bean name and class conditions; both null until set.
     */
    private StringMatch beanName;

    private StringMatch className;

    /**
     * A single split configuration, where a POJO rule carries an array; null until set.
     */
    private SplitConfig splitConfig;

    public SpringBeanMatchRule() {
    }

    public StringMatch getBeanName() {
        return beanName;
    }

    public void setBeanName(StringMatch beanName) {
        this.beanName = beanName;
    }

    public StringMatch getClassName() {
        return className;
    }

    public void setClassName(StringMatch className) {
        this.className = className;
    }

    public SplitConfig getSplitConfig() {
        return splitConfig;
    }

    public void setSplitConfig(SplitConfig splitConfig) {
        this.splitConfig = splitConfig;
    }

    @Override
    public String toString() {
        // Embeds SplitConfig's own toString, so its fields appear nested; an unset one prints as
        // "null".
        return "SpringBeanMatchRule[" + "beanName=" + beanName + ", " + "className=" + className + ", " + "splitConfig=" + splitConfig + "]";
    }
}
