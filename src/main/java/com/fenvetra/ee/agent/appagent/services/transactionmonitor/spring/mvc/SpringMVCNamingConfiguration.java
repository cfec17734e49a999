package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * How Spring MVC controller (Spring bean) business transactions are named, from the
 * spring-mvc-naming-scheme node property: empty (the default) leaves naming to the discovery
 * configuration; "bean-and-method" names them "Bean.method".
 */
@Singleton
@NodePropertyListener(id = "SpringMVCNamingConfiguration")
public class SpringMVCNamingConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.spring.mvc.SpringMVCNamingConfiguration");

    static final String SPRING_MVC_NAMING_SCHEME = "spring-mvc-naming-scheme";

    /**
     * volatile, so a value stored by setNamingScheme is seen by every reader without locking.
     */
    private volatile String namingScheme = null;

    @Inject
    public SpringMVCNamingConfiguration(IConfigManager configManager) {
        // Registers this instance for node property changes, spring-mvc-naming-scheme among them.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = SPRING_MVC_NAMING_SCHEME, defaultValue = "", description = "Sets the naming scheme of Spring MVC business transactions")
    public void setNamingScheme(String namingScheme) {
        logger.info(SPRING_MVC_NAMING_SCHEME + " = " + namingScheme);
        // Blank or whitespace-only values become null, so readers test only for null. Other values
        // are trimmed, so " bean-and-method " counts as "bean-and-method".
        this.namingScheme = namingScheme == null || namingScheme.trim().isEmpty() ? null : namingScheme.trim();
    }

    /**
     * The configured scheme type, or null when none is set.
     */
    public String getNamingScheme() {
        return namingScheme;
    }
}
