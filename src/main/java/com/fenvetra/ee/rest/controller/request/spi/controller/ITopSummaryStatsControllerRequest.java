package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.rest.controller.request.spi.ITopSummaryStatsRequest;

/**
 * The top summary statistics request as both sides handle it.
 */
public interface ITopSummaryStatsControllerRequest extends ITopSummaryStatsRequest, IAgentControllerRequest {
}
