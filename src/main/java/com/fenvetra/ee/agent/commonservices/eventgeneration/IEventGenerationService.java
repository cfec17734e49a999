/*
 * Declares the contract for buffering agent, BT and machine events, with capped and uncapped add
 * variants, limit queries and settable limits, hot disable and enable, subscriber registration,
 * and access to the InternalEventGenerator. It extends IShutdownHook, so implementations also take
 * part in shutdown.
 */
package com.fenvetra.ee.agent.commonservices.eventgeneration;

import com.fenvetra.ee.agent.commonservices.IShutdownHook;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.IEventSubscriber;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.InternalEventGenerator;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.BTEventData;
import com.fenvetra.ee.events.MachineEventData;

public interface IEventGenerationService extends IShutdownHook {
    void setEventSubscriber(IEventSubscriber eventSubscriber);
    void hotDisable();
    void hotEnable();
    boolean isEventQueueLimitReached();
    boolean isBTEventQueueLimitReached(long btID);
    int getMaxEventSize();
    void setMaxEventSize(int maxEventSize);
    int getMaxBTEventSize();
    void setMaxBTEventSize(int maxBTEventSize);
    InternalEventGenerator getInternalEventGenerator();
    /**
     * In the shown implementation the IgnoreLimits variants skip the size caps but are still
     * blocked after hotDisable.
     */
    void addApplicationEventIgnoreLimits(AgentEventData agentEventData);
    void addApplicationEvent(AgentEventData agentEventData);
    void addBTEventIgnoreLimits(long btID, BTEventData btEvent);
    void addBTEvent(long btID, BTEventData btEvent);
    void addMachineEvent(MachineEventData machineEventData);
    void throwEventCapReachedEvent();
}
