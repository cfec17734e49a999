package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.controller.ITopSummaryStatsControllerRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends top summary statistics to "/controller/instance/id/topsummarystats".
 */
public class TopSummaryStatsBinaryRequest extends ABinaryControllerRequest implements ITopSummaryStatsControllerRequest {

    public static final String TOP_SUMMARY_STATS_SUFFIX = "topsummarystats";

    static final String ITEMS = "top-summary-stats-items";

    public TopSummaryStatsBinaryRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(controllerHost, port, machineId, logger);
        // Appends "/topsummarystats" to the URL the superclass set.
        this.url = this.url + "/" + TOP_SUMMARY_STATS_SUFFIX;
    }

    public TopSummaryStatsBinaryRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    public TopSummaryStatsBinaryRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
    }

    public TopSummaryStatsBinaryRequest(ILogger logger) {
        super(logger);
    }

    @Override
    protected String getName() {
        return "Top Summary Stats";
    }

    @Override
    public void setTopSummaryStatsItems(List<TopSummaryStatsItem> items) {
        // Stores a copy, so later changes to the caller's list do not reach the payload; null
        // stores null.
        payload.put(ITEMS, items == null ? null : new ArrayList<TopSummaryStatsItem>(items));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<TopSummaryStatsItem> getTopSummaryStatsItems() {
        // Null when no items were set; the stored copy itself is returned, so changes to it change
        // the payload.
        return (List<TopSummaryStatsItem>) payload.get(ITEMS);
    }
}
