package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

/**
 * Data collected for a segment (HTTP request data, SQL, method data) that is written into the
 * request segment data sent with a snapshot.
 */
public interface IRequestDataGatherer
{
    /**
     * Writes the data this gatherer holds for the segment csd into rsd.
     */
    void fillRsd(CurrentSegmentData csd, RequestSegmentData rsd);
}
