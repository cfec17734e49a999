package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;

/**
 * Exposes a RuleSet from the bci engine's ruleset package.
 */
public interface IRules
{

    RuleSet getRuleSet();
}
