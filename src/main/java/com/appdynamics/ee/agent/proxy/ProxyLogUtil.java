/*
 * Builds one-line, human-readable descriptions of the proxy's protobuf transaction messages for
 * logging. Every method appends to the builder passed in, or to a new one when given null, and
 * returns it, so nested calls write into one shared builder. getBTDetails therefore yields, in
 * order, the request with its identifier, the metrics and an optional snapshot. getBTDetailSummary
 * also assigns a numeric code that marks a mismatch between a response and the details that
 * followed it.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

/**
 * Utility to help print different objects
 */
public class ProxyLogUtil {

    public static StringBuilder getBTIdentifier(PHPAgentProtobufs.BTIdentifier btIdentifier, StringBuilder logBuilder) {
        logBuilder = getStringBuilder(logBuilder);
        logBuilder.append("BTIdentifier: " + "Type:" + btIdentifier.getType());
        // An unregistered identifier carries no id yet, so its entry point type and its internal
        // name, decoded from UTF-8 bytes, are logged; any other type logs the numeric id.
        if (btIdentifier.getType().equals(PHPAgentProtobufs.BTIdentifier.Type.UNREGISTERED)) {
            logBuilder.append("BT Info:");
            logBuilder.append(" EntryPointType:" + btIdentifier.getUnregisteredBT().getBtInfo().getEntryPointType());
            logBuilder.append(" Name:" + btIdentifier.getUnregisteredBT().getBtInfo().getInternalName().toStringUtf8());
        } else {
            logBuilder.append("BT Id:" + btIdentifier.getBtID());
        }
        return logBuilder;
    }

    /**
     * This null-to-new-builder step is what lets every public method be called with null as its
     * starting point.
     */
    private static StringBuilder getStringBuilder(StringBuilder logBuilder) {
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }
        return logBuilder;
    }

    public static StringBuilder getBTDetails(PHPAgentProtobufs.BTDetails btDetails, StringBuilder logBuider) {
        logBuider = getStringBuilder(logBuider);
        logBuider.append("BTDetails: ");
        getBTInfoRequest(btDetails.getBtInfoRequest(), logBuider);
        getBTMetrics(btDetails.getBtMetrics(), logBuider);
        // The snapshot section is appended only when the field is set, so its absence simply
        // leaves it out.
        if (btDetails.hasSnapshotInfo()) {
            getSnapshotInfo(btDetails.getSnapshotInfo(), logBuider);
        }

        return logBuider;
    }

    private static StringBuilder getSnapshotInfo(PHPAgentProtobufs.SnapshotInfo snapshotInfo, StringBuilder logBuider) {
        logBuider = getStringBuilder(logBuider);
        logBuider.append("SnapshotInfo: ");
        logBuider.append(" trigger:" + snapshotInfo.getTrigger());
        logBuider.append(" snapshotGUID:" + snapshotInfo.getSnapshot().getSnapshotGUID());
        return logBuider;
    }

    public static StringBuilder getBTInfoRequest(PHPAgentProtobufs.BTInfoRequest btInfoRequest, StringBuilder logBuider) {
        logBuider = getStringBuilder(logBuider);
        logBuider.append("BTInfoRequest: ");
        logBuider.append(" requestID:" + btInfoRequest.getRequestID());
        logBuider.append(" messageID:" + btInfoRequest.getMessageID());
        getBTIdentifier(btInfoRequest.getBtIdentifier(), logBuider);
        return logBuider;
    }

    private static StringBuilder getBTMetrics(PHPAgentProtobufs.BTMetrics btMetrics, StringBuilder logBuilder) {
        logBuilder = getStringBuilder(logBuilder);
        logBuilder.append("BTMetrics: ");
        logBuilder.append(" timestamp:" + btMetrics.getTimestamp());
        logBuilder.append(" isError:" + btMetrics.getIsError());
        logBuilder.append(" backendMetricCount:" + btMetrics.getBackendMetricsCount());
        logBuilder.append(" maxRequestMemorySize:" + btMetrics.getMaxRequestMemorySize());
        logBuilder.append(" timeTaken:" + btMetrics.getTimeTaken());
        return logBuilder;
    }

    public static StringBuilder getBTDetailSummary(PHPAgentProtobufs.BTDetails btDetails, StringBuilder logBuilder, PHPAgentProtobufs.BTInfoResponse btInfoResponse, boolean thresholdDifferent,
            String experience) {
        // -1 means nothing unusual. Code 1 is set when the response asked for no threshold, no
        // snapshot and no error snapshot, yet the details carry a snapshot. Code 2 is set when
        // there is no snapshot but the time exceeded the slow threshold.
        int errorCode = -1;
        if (!btInfoResponse.hasCurrentSlowThreshold() && !btInfoResponse.getIsSnapshotRequired() && !btInfoResponse.getSendSnapshotIfError()
                && btDetails.hasSnapshotInfo()) {
            errorCode = 1;
        }

        // The two codes cannot both apply, since code 1 needs a snapshot and code 2 needs none.
        // For example, a threshold of 100 and a time of 150 with no snapshot give code 2 and
        // Weird:true.
        if (!btDetails.hasSnapshotInfo()) {
            if (btInfoResponse.hasCurrentSlowThreshold()) {
                if (btDetails.getBtMetrics().getTimeTaken() > btInfoResponse.getCurrentSlowThreshold()) {
                    errorCode = 2;
                }
            }

        }

        logBuilder = getStringBuilder(logBuilder);

        logBuilder.append("BTSummary:");
        logBuilder.append(" btId:" + btDetails.getBtInfoRequest().getBtIdentifier().getBtID());
        logBuilder.append(" Weird:" + (errorCode > 0));
        logBuilder.append(" ErrCode:" + errorCode);
        logBuilder.append(" SnapPresent:" + btDetails.hasSnapshotInfo());
        logBuilder.append(" time:" + btDetails.getBtMetrics().getTimeTaken());
        // When no threshold is set, "NA" is printed in place of a number.
        logBuilder.append(" slowT:" + (btInfoResponse.hasCurrentSlowThreshold() ? btInfoResponse.getCurrentSlowThreshold() : "NA"));
        logBuilder.append(" SnapR:" + btInfoResponse.getIsSnapshotRequired());

        logBuilder.append(" isError:" + btDetails.getBtMetrics().getIsError());
        logBuilder.append(" SnapE:" + btInfoResponse.getSendSnapshotIfError());

        logBuilder.append("Exp:" + experience);
        logBuilder.append(" isTDiff:" + thresholdDifferent);

        return logBuilder;
    }

    public static String getNodeRequestString(String prefix, String appName, String tierName, String nodeName) {
        // A null prefix makes the StringBuilder constructor throw a NullPointerException, while
        // null names are appended as the text "null".
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(" appName:").append(appName).append(" tierName:").append(tierName).append(" nodeName:").append(nodeName);

        return sb.toString();
    }


}
