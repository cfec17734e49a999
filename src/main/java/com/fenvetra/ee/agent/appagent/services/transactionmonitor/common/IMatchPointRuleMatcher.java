package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Matches the payload of a request against one match rule of an entry point type.
 */
public interface IMatchPointRuleMatcher
{
    /**
     * Whether the payload matches the rule. isExcludeRule tells that the rule is an exclude rule
     * (some matchers treat a missing value differently then).
     */
    TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String ruleName, boolean isExcludeRule);
}
