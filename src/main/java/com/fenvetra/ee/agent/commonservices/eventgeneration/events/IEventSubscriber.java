package com.fenvetra.ee.agent.commonservices.eventgeneration.events;

/**
 * Receives the event service's timeslices, usually by sending them to the controller.
 */
public interface IEventSubscriber {

    /**
     * @return true when the timeslice was delivered and may be dropped
     */
    boolean publish(EventsForTimeslice events);

    /**
     * @return true when the subscriber can deliver at all (a failure then is worth a warning)
     */
    boolean isReady();
}
