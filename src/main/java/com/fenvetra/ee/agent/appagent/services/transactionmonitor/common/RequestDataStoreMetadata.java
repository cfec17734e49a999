package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * An object a request data store keeps under a RequestDataStoreMetadataType key for the rest of
 * the request (for example an exit call begun in one interceptor and ended in another).
 */
public interface RequestDataStoreMetadata
{
}
