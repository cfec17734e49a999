package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A condition on one HTTP cookie.
 */
public class CookieMatchData extends HTTPParameterMatchData {

    private static final long serialVersionUID = 1L;

    public CookieMatchData() {
    }

    /**
     * Passes everything to HTTPParameterMatchData; equals is inherited, so a cookie condition
     * equals a parameter condition with the same fields.
     */
    public CookieMatchData(ParameterMatchType matchType, StringMatch name, StringMatch value) {
        super(matchType, name, value);
    }
}
