package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

/**
 * A matcher that also names the transaction of a matching payload (for example from a URI
 * segment or parameter the rule designates).
 */
public interface IMatchPointNameResolver
{
    /**
     * The BT name for the payload under the rule, or null to use the rule's name. Sets
     * shouldDeferIdentification when the name is only known later in the request.
     */
    String getNameForMatchingPayload(IMatchPointPayload payload, IMatchPointRule rule, String ruleName,
                                     ADBoolean shouldDeferIdentification);
}
