package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;

import java.util.List;

/**
 * Sends the top summary statistics (for example the slowest backends) of one interval.
 */
public interface ITopSummaryStatsRequest extends IAgentRequest, IAppAgentRequest {

    /**
     * This is a setter, not an add method: the items of the interval go in as one list.
     */
    void setTopSummaryStatsItems(List<TopSummaryStatsItem> items);

    List<TopSummaryStatsItem> getTopSummaryStatsItems();
}
