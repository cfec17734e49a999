package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

/**
 * The naming schemes of Spring bean business transactions by type: "bean-and-method" names a
 * call after its bean and method. No type gives no scheme, leaving naming to the discovery
 * configuration.
 */
public class SpringBeanNamingSchemeParser implements INamingSchemeParser {

    /**
     * One shared instance: the scheme keeps no fields, so every parse of this type returns the
     * same object.
     */
    private static final INamingScheme BEAN_AND_METHOD = new BeanAndMethodNameNamingScheme();

    public SpringBeanNamingSchemeParser() {
    }

    /**
     * The scheme of the type, or null for no type or an unknown one.
     */
    public INamingScheme parseNamingScheme(String namingSchemeType) {
        // Case is ignored. A null type fails equalsIgnoreCase and so gives null.
        if (BeanAndMethodNameNamingScheme.TYPE.equalsIgnoreCase(namingSchemeType)) {
            return BEAN_AND_METHOD;
        }
        return null;
    }
}
