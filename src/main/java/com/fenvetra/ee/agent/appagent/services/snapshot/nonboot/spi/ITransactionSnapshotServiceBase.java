package com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi;

import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * What instrumentation setup needs from the snapshot service: naming the classes whose call graph
 * elements stand for a kind of call (a servlet, an EJB...).
 */
public interface ITransactionSnapshotServiceBase
{
    void addClassMapping(String className, CallType callType, String displayName);

    boolean hasMappingForClassName(String className);
}
