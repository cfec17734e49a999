package com.fenvetra.ee.agent.util.serialize;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.serialize.LookAheadObjectInputStream;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.LinkedHashSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Lets a node property add classes that the agent's deserialization accepts besides its defaults
 * (see {@link LookAheadObjectInputStream}): a comma separated list of fully qualified class names.
 */
@Singleton
@NodePropertyListener(id = "DeserializationWhitelistListener")
public class DeserializationWhitelistListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.DeserializationWhitelistListener");

    @Inject
    public DeserializationWhitelistListener() {
    }

    @NodeProperty(key = "deserialization-whitelist", defaultValue = "",
            description = "Comma separated class names accepted when the agent reads serialized data")
    public void setDeserializationWhitelist(String classNames) {
        // The set keeps the first occurrence of each name in the order given and drops repeats, so
        // "a,b,a" yields [a, b].
        LinkedHashSet<String> names = new LinkedHashSet<String>(StringOperations.parseCommaSeparatedString(classNames));
        // Called with the full property value on every change, so the set passed holds every name
        // in the current value.
        LookAheadObjectInputStream.setAdditionalAllowedClasses(names);
        logger.info("Additional classes accepted for deserialization: " + names);
    }
}
