package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

/**
 * How a request parameter, header or cookie is matched: by its presence alone or by its value.
 */
public enum ParameterMatchType {
    /**
     * Also used for JMS message properties through MessageMatchRule.
     */
    CHECK_FOR_EXISTENCE,
    COMPARE_VALUE;
}
