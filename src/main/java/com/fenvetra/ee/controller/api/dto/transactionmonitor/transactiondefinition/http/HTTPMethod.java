package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http;

/**
 * HTTP request methods a servlet match rule can require.
 */
public enum HTTPMethod {
    /**
     * Only these four methods can be required; HEAD or PATCH have no constant.
     */
    GET,
    POST,
    PUT,
    DELETE;
}
