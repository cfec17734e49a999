package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpMessagePayload;

/**
 * Payload of a request received by WSO2 (Synapse on Netty 4): the Netty 4 request payload, read
 * from the (context, request) pair the entry interceptor hands in.
 */
public class WSO2HttpPayload extends NettyV4HttpMessagePayload {
}
