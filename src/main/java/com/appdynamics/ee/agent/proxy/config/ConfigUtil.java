/*
 * Converts a controller StringMatch into a protobuf StringMatchCondition. The match type is mapped
 * one to one through getStringMatchType, and the inverse flag is carried over as isNot.
 */
package com.appdynamics.ee.agent.proxy.config;

import appdynamics.pb.Common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class ConfigUtil {

  public static Common.StringMatchCondition getStringMatchCondition(StringMatch stringMatch) {
    Common.StringMatchCondition.Builder stringMatchCondition;
    // NOT_EMPTY takes no pattern, so no match strings are added for it. Every other type adds the
    // extended match pattern as its single match string; for example, INLIST with a pattern
    // becomes IS_IN_LIST with one match string.
    if (getStringMatchType(stringMatch.getMatchType()) != Common.StringMatchCondition.Type.IS_NOT_EMPTY) {
      stringMatchCondition = Common.StringMatchCondition.newBuilder().setType(getStringMatchType(stringMatch.getMatchType()))
              .addMatchStrings(stringMatch.getExtendedMatchPattern())
              .setIsNot(stringMatch.isInverse());
    } else {
      stringMatchCondition = Common.StringMatchCondition.newBuilder().setType(getStringMatchType(stringMatch.getMatchType()))
              .setIsNot(stringMatch.isInverse());
    }
    return stringMatchCondition.build();
  }

  public static Common.StringMatchCondition.Type getStringMatchType(StringMatchType matchType) {
    switch (matchType) {
      case CONTAINS:
        return Common.StringMatchCondition.Type.CONTAINS;
      case ENDSWITH:
        return Common.StringMatchCondition.Type.ENDS_WITH;
      case EQUALS:
        return Common.StringMatchCondition.Type.EQUALS;
      case INLIST:
        return Common.StringMatchCondition.Type.IS_IN_LIST;
      case NOT_EMPTY:
        return Common.StringMatchCondition.Type.IS_NOT_EMPTY;
      case STARTSWITH:
        return Common.StringMatchCondition.Type.STARTS_WITH;
      case REGEX:
        return Common.StringMatchCondition.Type.MATCHES_REGEX;
      // A type with no case here throws IllegalArgumentException, and a null matchType makes the
      // enum switch throw NullPointerException.
      default:
        throw new IllegalArgumentException("Invalid matchType:" + matchType);
    }
  }
}
