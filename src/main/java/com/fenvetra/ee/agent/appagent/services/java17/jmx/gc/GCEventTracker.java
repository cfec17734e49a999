/*
 * Receives JMX garbage-collection notifications and forwards GC metrics to a list of publishers.
 * Standard notifications are decoded into GarbageCollectionNotificationInfo and folded into this
 * tracker's own recorder. The recorder object itself is then published, but only when recording
 * reports an update. Zing-typed notifications skip the recorder and hand their raw CompositeData
 * to the publishers, and notifications of any other type are ignored.
 */
package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

import com.fenvetra.ee.agent.appagent.services.gcvisibility.AbstractGCStateRecorder;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCEventPublisher;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.sun.management.GarbageCollectionNotificationInfo;

import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

@SuppressWarnings("restriction")
public class GCEventTracker implements NotificationListener
{
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JmxGcService.GCEventTracker");

    /**
     * One recorder per tracker, so pool figures build up across notifications from the same bean,
     * and every publisher receives this same recorder object.
     */
    private final AbstractGCStateRecorder gcstateRecorder = new GCStateRecorder();

    /**
     * The list handed to the constructor, kept as the same reference and walked on every accepted
     * notification.
     */
    private final List<GCEventPublisher> _publisher;

    public GCEventTracker(List<GCEventPublisher> publisher)
    {
        _publisher = publisher;
    }

    public void handleNotification(Notification notification, Object handback)
    {
        String type = notification.getType();
        long notificationId= notification.getSequenceNumber();
        long ts=notification.getTimeStamp();
        if (type.equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION))
        {
            try
            {
                CompositeData cd = (CompositeData) notification.getUserData();
                GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from(cd);
                // Publishers are skipped when record returns false, for example when the sequencer
                // returned nothing or no before-GC pool had an after-GC counterpart.
                if(gcstateRecorder.record(notificationId, ts, info))
                {
                    for(GCEventPublisher publisher: _publisher)
                    {
                        publisher.publishGCMetrics(gcstateRecorder);
                    }
                }
            }
            catch(Throwable t)
            {
                // Failures from the cast, decoding, recording or any publisher end up here, which
                // also stops the loop for the remaining publishers; they are logged at error level
                // only when debug is enabled.
                if(logger.isDebugEnabled())
                {
                    logger.error("Error encountered while handling the GC event notification ", t);
                }
            }
        }
        else if(type.equals("com.azul.zing.management.garbage.collector.collection.notification"))
        {
            try
            {
                CompositeData gcNotificationInfo = (CompositeData) notification.getUserData();

                for(GCEventPublisher publisher: _publisher)
                {
                    publisher.publishGCMetrics(gcNotificationInfo);
                }
            }
            catch(Throwable t)
            {
                if(logger.isDebugEnabled())
                {
                    logger.error("Error encountered while handling the ZingGC event type notification ", t);
                }
            }
        }
    }
}
