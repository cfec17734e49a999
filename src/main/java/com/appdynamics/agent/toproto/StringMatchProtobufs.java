package com.appdynamics.agent.toproto;

import appdynamics.pb.Common.StringMatchCondition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

/**
 * Converts the controller's string match rules into the {@link StringMatchCondition} that
 * native agents evaluate.
 */
public class StringMatchProtobufs
{
    /**
     * Builds the condition for one rule: its match type, its pattern as the only match string
     * (a NOT_EMPTY rule has none) and its inversion. Returns null for a null rule, so callers
     * can skip a condition the rule does not have.
     */
    public static StringMatchCondition.Builder constructPStringMatchCondition(StringMatch stringMatch)
    {
        // Null means the rule has no condition of this kind, and the caller skips it.
        if (stringMatch == null)
        {
            return null;
        }

        StringMatchCondition.Builder condition = StringMatchCondition.newBuilder();
        StringMatchCondition.Type type = getPStringMatchType(stringMatch.getMatchType());
        condition.setType(type);
        // IS_NOT_EMPTY tests the value alone, so any pattern is dropped. A null pattern is also
        // skipped, because adding null to a repeated protobuf field throws.
        if (type != StringMatchCondition.Type.IS_NOT_EMPTY && stringMatch.getMatchPattern() != null)
        {
            condition.addMatchStrings(stringMatch.getMatchPattern());
        }
        // The inversion is carried separately, so an inverted EQUALS rule becomes a not-equals
        // condition.
        condition.setIsNot(stringMatch.isInverse());
        return condition;
    }

    private static StringMatchCondition.Type getPStringMatchType(StringMatchType matchType)
    {
        // A null match type throws NullPointerException here, as any switch on a null enum does.
        switch (matchType)
        {
        case EQUALS:
            return StringMatchCondition.Type.EQUALS;
        case STARTSWITH:
            return StringMatchCondition.Type.STARTS_WITH;
        case ENDSWITH:
            return StringMatchCondition.Type.ENDS_WITH;
        case CONTAINS:
            return StringMatchCondition.Type.CONTAINS;
        case REGEX:
            return StringMatchCondition.Type.MATCHES_REGEX;
        case INLIST:
            return StringMatchCondition.Type.IS_IN_LIST;
        case NOT_EMPTY:
            return StringMatchCondition.Type.IS_NOT_EMPTY;
        default:
            // A match type with no case here fails the conversion instead of becoming a wrong
            // condition.
            throw new IllegalArgumentException("Invalid matchType:" + matchType);
        }
    }
}
