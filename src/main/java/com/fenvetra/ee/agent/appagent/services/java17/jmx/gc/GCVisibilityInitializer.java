/*
 * Attaches and detaches GCEventTracker listeners on the JVM's garbage-collector beans. Standard
 * beans come from ManagementFactory and are used as NotificationEmitter, while the two Zing beans
 * are addressed by ObjectName through the platform MBean server. All trackers sit in one static
 * map keyed by bean name or canonical object name. The unregister methods use that map to find
 * each listener to remove, and getGcEventTrackers exposes it read-only. Registering standard
 * listeners first removes existing standard listeners and empties the map.
 */
package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCEventPublisher;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCUtility;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.JvmType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.system.SystemUtils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;

public class GCVisibilityInitializer
{
	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JmxGcService.GCVisibilityInitializer");

    /**
     * Keys are GarbageCollectorMXBean names for standard beans and canonical ObjectName strings
     * for Zing beans; one tracker per key.
     */
    private static  HashMap<String, GCEventTracker> gcEventTrackers = new HashMap<String, GCEventTracker>();
    public static void registerGCListenersPerMBean(IMetricHandler metricHandler,JvmType jvmType,Double jvmVersion)
    {
        // Removing first makes a repeat call replace listeners rather than add a second tracker
        // per bean; it also empties the map of any Zing entries.
        unregisterGCListenersPerMBean();
        // Only these three JVM types at version 1.7 or higher get listeners; otherwise just the
        // warning is logged, after old listeners were already removed above.
        if((jvmType==JvmType.HOTSPOT|| jvmType==JvmType.OPENJDK || jvmType == JvmType.AZUL_ZING)&&(jvmVersion>=1.7))
       {
            logger.info("Registering listeners for GC events ");
            List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean gcbean : gcbeans)
            {
                try
                {
                    String gcbeanName = gcbean.getName();
                    // A null list means no publisher matches this collector, so the bean gets no
                    // tracker and only a warning.
                    List<GCEventPublisher> publisher = GCUtility.getGCEventPublisherByMBeanName(gcbeanName,metricHandler);
                    if(publisher!=null)
                    {
                        GCEventTracker tracker = new GCEventTracker(publisher);
                        // The cast and registration sit inside the per-bean try, so a failure on
                        // one bean is logged and the loop continues with the next bean.
                        NotificationEmitter emitter = (NotificationEmitter) gcbean;
                        emitter.addNotificationListener(tracker, null, null);
                        gcEventTrackers.put(gcbeanName, tracker);
                    }
                    else
                    {
                        logger.warn("Cannot find the event publisher for the gc type = "+gcbeanName);

                    }
                } catch (Exception e)
                {
                    logger.error("Exception in registering the GC listeners ", e);
                }
            }
        }
        else
        {
            logger.warn("Encountered jvm of type = [ "+ SystemUtils.getProperty("java.vm.name")+" ] , version = "+jvmVersion+ " which does not support inprocess gc visibility");
        }
    }

    public static boolean registerZingGCListenersPerMBean(final IMetricHandler metricHandler,JvmType jvmType,Double jvmVersion)
    {
        // All four checks must hold; in particular nothing is registered while AgentProperties
        // reports being in premain, and false is returned.
        if(   jvmType == JvmType.AZUL_ZING
           && jvmVersion >= 1.7
           && GCUtility.isZingMXBeansEnabled()
           && !AgentProperties.getInstance().isInPreMain()
          )
        {
            try
            {
                List<ObjectName> gcBeans = new ArrayList<ObjectName>(Arrays.asList(
                        new ObjectName("com.azul.zing:type=GarbageCollector,name=GPGC New"),
                            new ObjectName("com.azul.zing:type=GarbageCollector,name=GPGC Old")));
                for(ObjectName on: gcBeans)
                {
                    String gcZingName = on.getCanonicalName();
                    MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                    List<GCEventPublisher> publisher = GCUtility.getZingGCEventPublisher(metricHandler);
                    // Each Zing bean gets its own tracker and publisher list, so the two hold
                    // separate recorder state.
                    GCEventTracker tracker = new GCEventTracker(publisher);
                    mBeanServer.addNotificationListener(on, tracker, null, null);
                    gcEventTrackers.put(gcZingName,tracker);
                }
                // True only when both beans registered; if the second throws, the first stays
                // attached and mapped while false is returned.
                return true;
            } catch (Throwable e)
            {
                if(logger.isDebugEnabled())
                {
                    logger.error("Exception in registering the Zing GC listeners ", e);
                }
            }
        }
        return false;
    }

    public static void unregisterZingGCListenersPerMBean()
    {
        // Gated by GCUtility.getJvmType(), not by a caller-supplied type as the register methods
        // are.
        if( JvmType.AZUL_ZING == GCUtility.getJvmType())
        {
            try
            {
                List<ObjectName> gcBeans = new ArrayList<ObjectName>(Arrays.asList(
                        new ObjectName("com.azul.zing:type=GarbageCollector,name=GPGC New"),
                        new ObjectName("com.azul.zing:type=GarbageCollector,name=GPGC Old")));
                for(ObjectName on: gcBeans)
                {
                    String gcZingName = on.getCanonicalName();
                    // Only names present in the map are removed; the entries themselves stay until
                    // unregisterGCListenersPerMBean clears the map.
                    GCEventTracker tracker = gcEventTrackers.get(gcZingName);
                    MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                    if (tracker != null) {
                        mBeanServer.removeNotificationListener(on, tracker);
                    }
                }
            } catch (Throwable e)
            {
                if (logger.isDebugEnabled()) {
                    logger.error("Exception in unregistering the Zing GC listeners ", e);
                }
            }
        }
    }

    public static void unregisterGCListenersPerMBean()
    {
        List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcbean : gcbeans)
        {
            String gcbeanName = gcbean.getName();
            GCEventTracker tracker = gcEventTrackers.get(gcbeanName);
            try
            {
                if (tracker != null) {
                    NotificationEmitter emitter = (NotificationEmitter) gcbean;
                    emitter.removeNotificationListener(tracker);
                }
            } catch (Exception e)
            {
                if(logger.isDebugEnabled())
                {
                    logger.error("Exception in unregistering the GC listeners ", e);
                }
            }
        }
        // Empties the whole map, Zing entries included, once every standard bean has been
        // processed, whether or not each removal succeeded.
        gcEventTrackers.clear();
    }

    public static Collection<GCEventTracker> getGcEventTrackers()
    {
        // A read-only view backed by the map, so later registrations and clears show through it.
        return Collections.unmodifiableCollection(gcEventTrackers.values());
    }
}
