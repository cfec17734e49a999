/*
 * Sorts collector and memory-pool names into young-generation and old-generation groups, detects
 * the running collector and JVM, and builds the metric reporters and event publishers that act on
 * those groups. getGCEventPublisherByMBeanName uses isMinorCollection and isMajorCollection to
 * pick one publisher for a collector name. getZingGCEventPublisher builds its one publisher from a
 * map of six reporters. getRunningGarbageCollector reads the names of the collector beans first.
 * It parses the JVM's input arguments only when those names give UNKNOWN. All members are static
 * and keep no state between calls.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GCUtility {
	/**
	 * 1024 * 1024 = 1048576 bytes per MB, so 3145728 bytes divided by MB_DIVIDER gives 3.
	 */
	public final static int KB_MULTIPLIER = 1024;
	public final static int MB_DIVIDER = 1024 * 1024;
	/**
	 * Held as a double, the same form that getJvmMajorVersion returns from parsing
	 * java.specification.version.
	 */
	public static final double ENABLE_INPROCESS_GCVISIBITY_ON_MIN_JAVA_VERSION = 1.7;
	/**
	 * Collector and event names below are compared with exact, case-sensitive equals in
	 * isMinorCollection, isMajorCollection and getRunningGarbageCollectorFromMxBeans, so each
	 * string must match the reported name character for character.
	 */
	public final static String A_YOUNG_COLLECTION = "AYoungCollection";
	public final static String PARALLEL_SCAVENGE_COLLECTION = "PS Scavenge";
	
	public final static String PARALLEL_NEW_COLLECTION = "ParNew";
   
    public final static String MARKSWEEP_COMPACT_COLLECTION = "MarkSweepCompact";
    
    public final static String G1_YOUNG_COLLECTION = "G1 Young Generation";
	public final static String A_FULL_COLLECTION = "AFullCollection";
    public final static String PARALLEL_MARKSWEEP_COLLECTION =
										"PS MarkSweep";
    public final static String CONCURRENT_MARKSWEEP_COLLECTION = "ConcurrentMarkSweep";
    public final static String COPY_COLLECTION = "Copy";
    public final static String G1_OLD_COLLECTION = "G1 Old Generation";
    
    /**
     * Each of these names makes getRunningGarbageCollectorFromMxBeans return ZGC. Whether a name
     * counts as minor or major is set name by name, not by the words in it:
     * ZGC_MAJOR_CYCLES_COLLECTION counts as minor, while ZGC_PAUSES_COLLECTION and
     * ZGC_MAJOR_PAUSES_COLLECTION count as major.
     */
    public static final String ZGC_COLLECTION = "ZGC";
    public final static String Z_YOUNG_COLLECTION = "Z Young Generation";
    public final static String Z_OLD_COLLECTION = "Z Old Generation";
    public static final String ZGC_CYCLES_COLLECTION = "ZGC Cycles";
    public static final String ZGC_PAUSES_COLLECTION = "ZGC Pauses";
    public static final String ZGC_MINOR_CYCLES_COLLECTION = "ZGC Minor Cycles";
    public static final String ZGC_MINOR_PAUSES_COLLECTION = "ZGC Minor Pauses";
    public static final String ZGC_MAJOR_CYCLES_COLLECTION = "ZGC Major Cycles";
    public static final String ZGC_MAJOR_PAUSES_COLLECTION = "ZGC Major Pauses";

    public final static String ZGC_YOUNG_COLLECTION = "ZGC Young Generation";
    public final static String ZGC_OLD_COLLECTION = "ZGC Old Generation";

    /**
     * Cycles and young-generation names count as minor collections, pauses and old-generation
     * names as major. Any of the four makes the bean scan return SHENANDOAH.
     */
    public final static String SHENANDOAH_CYCLES_COLLECTION = "Shenandoah Cycles";
    public final static String SHENANDOAH_PAUSES_COLLECTION = "Shenandoah Pauses";
    
    public final static String SHENANDOAH_YOUNG_COLLECTION = "Shenandoah Young Generation";
    public final static String SHENANDOAH_OLD_COLLECTION = "Shenandoah Old Generation";
	
	// End collection event names
	
	// JVM event sources/pools
	public final static String YOUNGGEN_POOLNAME = "Eden Space";
	/**
	 * Unlike collector names, pool names are matched as substrings by isYoungGenPool and
	 * isOldGenPool, so any pool whose name contains "Old Gen" counts as old.
	 */
	public final static String OLDGEN_POOLNAME = "Old Gen";
	public final static String TENUREDGEN_POOLNAME = "Tenured Gen";
	
	
	
	/**
	 * These two form the category path used for every reporter: JVM first, then Garbage Collection
	 * added as a link.
	 */
	public static String JVM_CATEGORY_NAME = "JVM";
	public static String GARBAGE_COLLECTION_CATEGORY_NAME = "Garbage Collection";
	
	
	/**
	 * FREED_OBJECTS_METRIC_NAME is shared by two reporters, one for the young side and one for the
	 * old side, each given to a different publisher.
	 */
	public static String PROMOTED_OBJECTS_METRIC_NAME = "Promoted-Objects (MB)"; 
	public static String LIVEDATA_METRIC_NAME = "LiveData (MB)";
	public static String ALLOCATED_OBJECTS_METRIC_NAME = "Allocated-Objects (MB)";
	public static String FREED_OBJECTS_METRIC_NAME = "Freed-Objects (MB)";
	
	/**
	 * isZingMXBeansEnabled treats this system property as set only when its value is exactly
	 * "true". "TRUE" or "yes" count as not set.
	 */
	public static final String USE_ZING_MXBEANS = "com.azul.zing.management.useZingMXBeans";
	public static final String ZING_GC_NOTIFICATION_TYPE = "com.azul.zing.management.garbage.collector.collection.notification";
	
	/**
	 * Each Zing metric name backs one reporter in getZingGCReporters, and each is built with the
	 * non-rate factory.
	 */
	public static final String ZING_NEWGC_RUNNING_PERCENT_METRIC_NAME = "GPGC-New Percentage of time collector is running";
	public static final String ZING_OLDGC_RUNNING_PERCENT_METRIC_NAME = "GPGC-Old Percentage of time collector is running";
	public static final String GPGC_NEW_PAUSE_TIME_COUNTER_NAME = "GPGC-New Pause time per minute (ms)";
	public static final String GPGC_OLD_PAUSE_TIME_COUNTER_NAME = "GPGC-Old Pause time per minute (ms)";
	public static final String ZING_NEW_LIVE_SET_METRIC_NAME = "New LiveSet (Not Known as Dead) (MB)";
	public static final String ZING_OLD_LIVE_SET_METRIC_NAME = "OLD LiveSet (Not Known as Dead) (MB)";
	public static final String ZING_NEW_GARBAGE_COLLECTED_METRIC_NAME = "New Garbage Collected (MB)";
	public static final String ZING_OLD_GARBAGE_COLLECTED_METRIC_NAME = "Old Garbage Collected (MB)";

	public static final String ZING_GPGC_NEW_MBEAN_NAME = "com.azul.zing:type=GarbageCollector,name=GPGC New";
	public static final String ZING_GPGC_OLD_MBEAN_NAME = "com.azul.zing:type=GarbageCollector,name=GPGC Old";

	/**
	 * GPGC New counts as a minor collection and GPGC Old as a major one. The bean scan in
	 * getRunningGarbageCollectorFromMxBeans does not check either name.
	 */
	public static final String GPGC_NEW_COLLECTION = "GPGC New";
	public static final String GPGC_OLD_COLLECTION = "GPGC Old";
	
	/**
	 * Checked as substrings by isYoungGenPool and isOldGenPool, next to the standard pool names.
	 */
	private final static String GPGC_OLDGEN_POOLNAME = "GenPauseless Old Gen";
	private final static String GPGC_NEWGEN_POOLNAME = "GenPauseless New Gen";

/**
 * This is the one rate reporter here that passes true as the fourth argument to
 * createJVMGCVisibilityRateMetricReporter. The promotion and both freed-memory reporters pass
 * false.
 */
private static IMetricReporter getAllocationRateReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportAllocationRate) {
    	
    	return GCMetricReporter.createJVMGCVisibilityRateMetricReporter(gcCategory,
    			ALLOCATED_OBJECTS_METRIC_NAME,
    			metricHandler,
    			true,
    			reportAllocationRate);
    }
    
    private static IMetricReporter getPromotionRateReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportPromotionRate) {
    	
    	return GCMetricReporter.createJVMGCVisibilityRateMetricReporter(gcCategory,
    			PROMOTED_OBJECTS_METRIC_NAME,
    			metricHandler,
    			false,
    			reportPromotionRate);
    }
    
    private static IMetricReporter getFreedMemoryRateReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportFreedMemoryRate) {
    	return GCMetricReporter.createJVMGCVisibilityRateMetricReporter(gcCategory,
    			FREED_OBJECTS_METRIC_NAME,
    			metricHandler,
    			false,
    			reportFreedMemoryRate);
    }
    
    /**
     * Live data uses the non-rate factory, which takes no fourth boolean, unlike the allocation,
     * promotion and freed reporters.
     */
    private static IMetricReporter getTenuredGenLiveDataRateReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportLiveDataSize) {
    	return GCMetricReporter.createJVMGCVisibilityMetricReporter(gcCategory,
    			LIVEDATA_METRIC_NAME,
    			metricHandler,
    			reportLiveDataSize);
    }
    /**
     * Makes the same call as getFreedMemoryRateReporter. The two results go to different
     * publishers: that one to the minor publisher, this one to the major publisher.
     */
    private static IMetricReporter getOldGenFreedMemoryrateReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportFreedMemoryRate) {
    	return GCMetricReporter.createJVMGCVisibilityRateMetricReporter(gcCategory,
    			FREED_OBJECTS_METRIC_NAME,
    			metricHandler,
    			false, 
    			reportFreedMemoryRate); 
    }
    
    private static IMetricReporter getZingOldGCRunningPercentageReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportPercentage) {
    	return GCMetricReporter.createJVMGCVisibilityMetricReporter(gcCategory,
    			ZING_OLDGC_RUNNING_PERCENT_METRIC_NAME,
    			metricHandler,
    			reportPercentage);
    }
    private static IMetricReporter getZingNewGCRunningPercentageReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportPercentage) {
    	return GCMetricReporter.createJVMGCVisibilityMetricReporter(gcCategory,
    			ZING_NEWGC_RUNNING_PERCENT_METRIC_NAME,
    			metricHandler,
    			reportPercentage);
    }
    
    private static IMetricReporter getZingNewLiveSetReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportActualValue) {
    	return GCMetricReporter.createJVMGCVisibilityMetricReporter(gcCategory,
    			ZING_NEW_LIVE_SET_METRIC_NAME,
    			metricHandler,
    			reportActualValue);
    }
    
    private static IMetricReporter getZingOldLiveSetReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportActualValue) {
    	return GCMetricReporter.createJVMGCVisibilityMetricReporter(gcCategory,
    			ZING_OLD_LIVE_SET_METRIC_NAME,
    			metricHandler,
    			reportActualValue);
    }
    
    private static IMetricReporter getZingNewGarbageCollectedReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportActualValue) {
    	return GCMetricReporter.createJVMGCVisibilityMetricReporter(gcCategory,
    			ZING_NEW_GARBAGE_COLLECTED_METRIC_NAME,
    			metricHandler,
    			reportActualValue);
    }
    
    private static IMetricReporter getZingOldGarbageCollectedReporter(IMetricHandler metricHandler, CategoryNav gcCategory, boolean reportActualValue) {
    	return GCMetricReporter.createJVMGCVisibilityMetricReporter(gcCategory,
    			ZING_OLD_GARBAGE_COLLECTED_METRIC_NAME,
    			metricHandler,
    			reportActualValue);
    }

    /**
     * All five reporters are built on every call, though each publisher uses only two or three of
     * them. Returns a one-element list for a known minor or major name, else null, so callers must
     * check for null. The minor test runs first and decides any name found in both lists. A null
     * gcname throws NullPointerException inside isMinorCollection.
     */
    public static List<GCEventPublisher> getGCEventPublisherByMBeanName(String gcname, IMetricHandler metricHandler){

    	CategoryNav jmxMetricSuffix = new CategoryNav(JVM_CATEGORY_NAME);
		
		// Create the JVM category nav used for publishing gc visibility metric data.
		CategoryNav gcCategory = jmxMetricSuffix.cloneNav();
		// gcCategory now stands for JVM followed by Garbage Collection. Every reporter below is
		// created under it.
		gcCategory.addMetricLink(GARBAGE_COLLECTION_CATEGORY_NAME);

		// used for gc visibility metric
		boolean reportAllocationRate = true;
		boolean reportPromotionRate = true;
		boolean reportFreedMemoryRate = true;
		boolean reportLiveDataSize = true;

		IMetricReporter ygAllocationrateReporter = getAllocationRateReporter(metricHandler, gcCategory, reportAllocationRate);
		IMetricReporter tgPromotionrateReporter = getPromotionRateReporter(metricHandler, gcCategory, reportPromotionRate);
		IMetricReporter ygFreedMemoryRateReporter = getFreedMemoryRateReporter(metricHandler, gcCategory, reportFreedMemoryRate);
		IMetricReporter tenuredGenLiveDataRateReporter = getTenuredGenLiveDataRateReporter(metricHandler, gcCategory, reportLiveDataSize);
		IMetricReporter oldGenFreedMemoryrateReporter = getOldGenFreedMemoryrateReporter(metricHandler, gcCategory, reportFreedMemoryRate);

		List<GCEventPublisher> publisherList = new ArrayList<GCEventPublisher>();
		// Young-side events get allocation, promotion and young freed-memory reporters.
		if(isMinorCollection(gcname)) {
			publisherList.add(new MinorCollectionEventPublisher(ygAllocationrateReporter,
					tgPromotionrateReporter,
					ygFreedMemoryRateReporter));
			return publisherList;
		}

		// Old-side events get the live-data and old freed-memory reporters.
		if(isMajorCollection(gcname)) {
			publisherList.add(new MajorCollectionEventPublisher(tenuredGenLiveDataRateReporter, oldGenFreedMemoryrateReporter));
			return publisherList;
		}
		// Reached for any name in neither list, for example "Foo" or a differently cased "ps
		// scavenge".
		return null;
    }
    
    /**
     * Checks no collector name. It always returns a list holding one ZingGCEventPublisher.
     */
    public static List<GCEventPublisher> getZingGCEventPublisher(IMetricHandler metricHandler){

    	CategoryNav jmxMetricSuffix = new CategoryNav(JVM_CATEGORY_NAME);
		
		// Create the JVM category nav used for publishing gc visibility metric data.
		CategoryNav gcCategory = jmxMetricSuffix.cloneNav();
		gcCategory.addMetricLink(GARBAGE_COLLECTION_CATEGORY_NAME);
		
		List<GCEventPublisher> publisherList = new ArrayList<GCEventPublisher>();
		Map<String, IMetricReporter> zingGCReporters = getZingGCReporters(metricHandler, gcCategory);

		publisherList.add(new ZingGCEventPublisher(zingGCReporters));
		return publisherList;
    }

	/**
	 * The six reporters reach ZingGCEventPublisher keyed by these literal strings, not by
	 * constants, so changing a key here must be matched by whatever reads the map.
	 */
	private static Map<String, IMetricReporter> getZingGCReporters(IMetricHandler metricHandler, CategoryNav gcCategory) {
		boolean reportActualValue = true;		
		IMetricReporter zingNewGCRunningPercentageReporter = getZingNewGCRunningPercentageReporter(metricHandler, gcCategory, reportActualValue);
		IMetricReporter zingOldGCRunningPercentageReporter = getZingOldGCRunningPercentageReporter(metricHandler, gcCategory, reportActualValue);
		IMetricReporter zingNewLiveSetReporter = getZingNewLiveSetReporter(metricHandler, gcCategory, reportActualValue);
		IMetricReporter zingOldLiveSetReporter = getZingOldLiveSetReporter(metricHandler, gcCategory, reportActualValue);
		IMetricReporter zingNewGarbageCollectedReporter = getZingNewGarbageCollectedReporter(metricHandler, gcCategory, reportActualValue);
		IMetricReporter zingOldGarbageCollectedReporter = getZingOldGarbageCollectedReporter(metricHandler, gcCategory, reportActualValue);

		Map<String, IMetricReporter> zingGCReporters = new HashMap<String, IMetricReporter>();
		zingGCReporters.put("zingNewGCPercentageRunningReporter", zingNewGCRunningPercentageReporter);
		zingGCReporters.put("zingOldGCPercentageRunningReporter", zingOldGCRunningPercentageReporter);
		zingGCReporters.put("zingNewLiveSetReporter", zingNewLiveSetReporter);
		zingGCReporters.put("zingOldLiveSetReporter", zingOldLiveSetReporter);
		zingGCReporters.put("zingNewGarbageCollectedReporter", zingNewGarbageCollectedReporter);
		zingGCReporters.put("zingOldGarbageCollectedReporter", zingOldGarbageCollectedReporter);

		return zingGCReporters;
	}

    /**
     * Bean names win over command-line flags. For arguments, the scan stops at the first argument
     * that contains "Use" plus a known flag. With ["-Xmx2g", "-XX:+UseG1GC"], the first is skipped
     * for lacking "Use" and the second returns G1. If two collector flags appear, the earlier
     * argument decides.
     */
    public static GarbageCollectorType getRunningGarbageCollector() {
        GarbageCollectorType gcType = getRunningGarbageCollectorFromMxBeans();
        if(gcType != GarbageCollectorType.UNKNOWN) {
            return gcType;
        }
        
    	RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    	List<String> arguments = runtimeMxBean.getInputArguments();
    	for(String argument : arguments) {
    		if(argument.contains("Use")) {
    			if(argument.contains("UseSerialGC")) {
    				return GarbageCollectorType.SERIAL;
    			}else if(argument.contains("UseParallelOldGC")) {
    				return GarbageCollectorType.PARALLEL_OLD;
    			}else if(argument.contains("UseParallelGC")) {
    				return GarbageCollectorType.PARALLEL;
    			}else if(argument.contains("UseConcMarkSweepGC")) {
    				return GarbageCollectorType.CMS;
    			}else if(argument.contains("UseG1GC")) {
    				return GarbageCollectorType.G1;
    			}else if(argument.contains("UseZGC")) {
    				return GarbageCollectorType.ZGC;
    			}else if(argument.contains("UseShenandoahGC")) {
    				return GarbageCollectorType.SHENANDOAH;
    			}
    		}
    	}
    	
    	return GarbageCollectorType.UNKNOWN;
    }

    /**
     * ZGC and Shenandoah names return at once on the first matching bean. Every other known name
     * only sets a flag, and the flags are resolved after the loop.
     */
    static GarbageCollectorType getRunningGarbageCollectorFromMxBeans() {
        List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
        if(gcMxBeans != null && !gcMxBeans.isEmpty()) {
            boolean sawParallelYoung = false;
            boolean sawParallelOld = false;
            boolean sawCmsYoung = false;
            boolean sawCmsOld = false;
            boolean sawSerialYoung = false;
            boolean sawSerialOld = false;
            boolean sawG1Young = false;
            boolean sawG1Old = false;

            for(GarbageCollectorMXBean gcMxBean : gcMxBeans) {
                String gcName = gcMxBean.getName();
                if(ZGC_COLLECTION.equals(gcName) || Z_YOUNG_COLLECTION.equals(gcName) || Z_OLD_COLLECTION.equals(gcName)
                     || ZGC_CYCLES_COLLECTION.equals(gcName) || ZGC_PAUSES_COLLECTION.equals(gcName) || ZGC_MINOR_CYCLES_COLLECTION.equals(gcName)
                     || ZGC_MINOR_PAUSES_COLLECTION.equals(gcName) || ZGC_MAJOR_CYCLES_COLLECTION.equals(gcName) || ZGC_MAJOR_PAUSES_COLLECTION.equals(gcName)
                     || ZGC_YOUNG_COLLECTION.equals(gcName) || ZGC_OLD_COLLECTION.equals(gcName)) {
                    return GarbageCollectorType.ZGC;
                } else if(SHENANDOAH_CYCLES_COLLECTION.equals(gcName) || SHENANDOAH_PAUSES_COLLECTION.equals(gcName)
                          || SHENANDOAH_YOUNG_COLLECTION.equals(gcName) || SHENANDOAH_OLD_COLLECTION.equals(gcName)) {
                    return GarbageCollectorType.SHENANDOAH;
                } else if(G1_YOUNG_COLLECTION.equals(gcName)) {
                    sawG1Young = true;
                } else if(G1_OLD_COLLECTION.equals(gcName)) {
                    sawG1Old = true;
                } else if(PARALLEL_NEW_COLLECTION.equals(gcName)) {
                    sawCmsYoung = true;
                } else if(CONCURRENT_MARKSWEEP_COLLECTION.equals(gcName)) {
                    sawCmsOld = true;
                } else if(PARALLEL_SCAVENGE_COLLECTION.equals(gcName)) {
                    sawParallelYoung = true;
                } else if(PARALLEL_MARKSWEEP_COLLECTION.equals(gcName)) {
                    sawParallelOld = true;
                } else if(COPY_COLLECTION.equals(gcName)) {
                    sawSerialYoung = true;
                } else if(MARKSWEEP_COMPACT_COLLECTION.equals(gcName)) {
                    sawSerialOld = true;
                }
            }

            // Precedence is G1, then CMS, then Parallel, then Serial. Beans "ParNew" and
            // "MarkSweepCompact" give CMS, because CMS is tested before Serial. "PS Scavenge" with
            // "PS MarkSweep" gives PARALLEL_OLD, "PS Scavenge" alone gives PARALLEL, and "PS
            // MarkSweep" alone falls through to the Serial test.
            if(sawG1Young || sawG1Old) {
                return GarbageCollectorType.G1;
            } else if(sawCmsYoung || sawCmsOld) {
                return GarbageCollectorType.CMS;
            } else if(sawParallelYoung && sawParallelOld) {
                return GarbageCollectorType.PARALLEL_OLD;
            } else if(sawParallelYoung) {
                return GarbageCollectorType.PARALLEL;
            } else if(sawSerialYoung || sawSerialOld) {
                return GarbageCollectorType.SERIAL;
            }
            // Beans whose names are all unlisted, such as the GPGC collectors, leave every flag
            // false and end here. The caller then parses the input arguments.
            return GarbageCollectorType.UNKNOWN;
        }

        return GarbageCollectorType.UNKNOWN;
    }
    

    /**
     * Matching is by substring in this order, so a name containing both "HotSpot" and "OpenJDK"
     * yields HOTSPOT. An empty name yields UNKNOWN.
     */
    public static JvmType getJvmType() {
    	String jvm_name = SystemUtils.getProperty("java.vm.name");
    	if(StringOperations.isNotEmpty(jvm_name)) {
    		if(jvm_name.contains("HotSpot")) {
    			return JvmType.HOTSPOT;
    		}else if(jvm_name.contains("OpenJDK")) {
				return JvmType.OPENJDK;
			} else if (jvm_name.contains("Zing")) {
				return JvmType.AZUL_ZING;
			}
    	}
		return JvmType.UNKNOWN;	
    }
    
    /**
     * Parses java.specification.version as a double: "1.8" gives 1.8 and "17" gives 17.0. Text
     * that is not a number makes Double.parseDouble throw NumberFormatException.
     */
    public static Double getJvmMajorVersion() {
    	String jvm_spec_vendor = SystemUtils.getProperty( "java.specification.version");
    	return Double.parseDouble(jvm_spec_vendor);	
    }
    
    /**
     * Returns true only for an exact, case-sensitive match with one of the listed names. "PS
     * Scavenge" is true and "ps scavenge" is false. Calling equals on eventname means a null name
     * throws NullPointerException.
     */
    public static boolean isMinorCollection(String eventname) {
		if(!eventname.equals(A_YOUNG_COLLECTION) && !eventname.equals(PARALLEL_SCAVENGE_COLLECTION) && !eventname.equals(PARALLEL_NEW_COLLECTION)
				&& !eventname.equals(COPY_COLLECTION) && !eventname.equals(G1_YOUNG_COLLECTION) && !eventname.equals(ZGC_COLLECTION)
				&& !eventname.equals(Z_YOUNG_COLLECTION)
				&& !eventname.equals(ZGC_CYCLES_COLLECTION) && !eventname.equals(ZGC_MINOR_CYCLES_COLLECTION)
				&& !eventname.equals(ZGC_MINOR_PAUSES_COLLECTION) && !eventname.equals(ZGC_MAJOR_CYCLES_COLLECTION)
				&& !eventname.equals(ZGC_YOUNG_COLLECTION)&& !eventname.equals(ZGC_OLD_COLLECTION)
				&& !eventname.equals(SHENANDOAH_CYCLES_COLLECTION)
				&& !eventname.equals(SHENANDOAH_YOUNG_COLLECTION)
				&& !eventname.equals(GPGC_NEW_COLLECTION)
				)
		{
			return false;
		}
		return true;
		
	}
	
	/**
	 * Same exact-match rule as isMinorCollection, over the old-generation list. No name appears in
	 * both lists, so at most one of the two tests is true for a name.
	 */
	public static boolean isMajorCollection(String eventname) {
		
		if(!eventname.equals(A_FULL_COLLECTION) && !eventname.equals(PARALLEL_MARKSWEEP_COLLECTION) && !eventname.equals(CONCURRENT_MARKSWEEP_COLLECTION) 
		        && !eventname.equals(MARKSWEEP_COMPACT_COLLECTION) && !eventname.equals(G1_OLD_COLLECTION) 
		        && !eventname.equals(Z_OLD_COLLECTION)
		        && !eventname.equals(ZGC_PAUSES_COLLECTION) && !eventname.equals(ZGC_MAJOR_PAUSES_COLLECTION) && !eventname.equals(SHENANDOAH_PAUSES_COLLECTION)
		        && !eventname.equals(SHENANDOAH_OLD_COLLECTION)
		        && !eventname.equals(GPGC_OLD_COLLECTION)
		        ) {
			return false;			
		}
		
		return true;
	}
	
	/**
	 * Substring match, so any pool whose name contains "Eden Space" or "GenPauseless New Gen"
	 * counts as young. A null name throws NullPointerException.
	 */
	public static boolean isYoungGenPool(String name) {
		if(name.contains(YOUNGGEN_POOLNAME) || name.contains(GPGC_NEWGEN_POOLNAME))
			return true;
		
		return false;
	}
	
	/**
	 * True if the name contains any of "Old Gen", "GenPauseless Old Gen" or "Tenured Gen". A null
	 * name throws NullPointerException.
	 */
	public static boolean isOldGenPool(String name) {
		if(name.contains(OLDGEN_POOLNAME) || name.contains(GPGC_OLDGEN_POOLNAME)) 
			return true;
		else if(name.contains(TENUREDGEN_POOLNAME))
			return true;
		
		return false;
		
	}

	public static boolean isZingMXBeansEnabled() {
		return "true".equals(System.getProperty(USE_ZING_MXBEANS));
	}

	/**
	 * The constant sits on the left of equals, so a null gcName returns false instead of throwing.
	 */
	public static boolean isGPGCNewCollector(String gcName) {
		return GPGC_NEW_COLLECTION.equals(gcName);
	}

	public static boolean isGPGCOldCollector(String gcName) {
		return GPGC_OLD_COLLECTION.equals(gcName);
	}

}
