package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;

/**
 * Turns the naming scheme type of a discovery configuration into the scheme that names discovered
 * transactions of an entry point type.
 */
public interface INamingSchemeParser
{
    /** The scheme for the type, or null when the type is unknown. */
    INamingScheme parseNamingScheme(String namingSchemeType);
}
