package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Which message listener classes get their own name in the logical destination name (and so in
 * the business transaction name): the node property lists class name prefixes, comma separated;
 * "*" stands for every listener. Empty by default, so destinations are named alone.
 */
@Singleton
@NodePropertyListener(id = "JMSMessageConfiguration")
public class JMSMessageConfiguration {

    public static final String LISTENER_NAMING_PROPERTY = "jms-listener-bt-naming-classes";

    /**
     * Static and volatile: the static check reads it, and the set is replaced whole on each
     * change, so readers see it without locking.
     */
    private static volatile Set<String> listenerPrefixes = Collections.emptySet();

    @Inject
    public JMSMessageConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = LISTENER_NAMING_PROPERTY, defaultValue = "",
            description = "Message listener class prefixes whose name is added to the JMS destination name")
    public void setListenerNamingClasses(String value) {
        setListenerPrefixes(value);
    }

    static void setListenerPrefixes(String value) {
        Set<String> prefixes = new LinkedHashSet<String>();
        if (value != null) {
            // Entries are trimmed, blanks are dropped and duplicates are kept once. A null or
            // empty value leaves no listener named.
            for (String prefix : StringOperations.parseCommaSeparatedString(value)) {
                if (prefix != null && !prefix.trim().isEmpty()) {
                    prefixes.add(prefix.trim());
                }
            }
        }
        listenerPrefixes = Collections.unmodifiableSet(prefixes);
    }

    public static boolean canAddJMSListenerForBTnaming(String listenerClassName) {
        if (listenerClassName == null) {
            // A null class name is never named.
            return false;
        }
        for (String prefix : listenerPrefixes) {
            // "*" anywhere in the list matches every class. Matching is a plain startsWith, so the
            // prefix "com.a" also matches "com.ab.Listener".
            if ("*".equals(prefix) || listenerClassName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
