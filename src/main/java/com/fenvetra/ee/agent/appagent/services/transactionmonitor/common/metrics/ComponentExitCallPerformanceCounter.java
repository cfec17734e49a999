/*
 * Counts one exit call from a reporting component to a target and builds its metric identifiers.
 * The main identifier's path starts at the parent's root, adds an "Exit Call" link named by custom
 * id, subtype or exit type, then a "To" link for the target; a second, backend-level identifier is
 * produced unless the exit component is foreign. Instances are pooled per thread: get reuses a
 * spare left by release and overwrites its fields. Equality and hashing extend the parent's with
 * exit type, custom id, target and exit component.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponentHelper;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

public class ComponentExitCallPerformanceCounter extends ComponentPerformanceCounter {
   private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ComponentExitCallPerformanceCounter");
   protected TransactionExitPointType exitType;
   protected String exitPointSubtype;
   protected String toComponent;
   protected String customExitPointId;
   protected AExitComponent exitComponent;

   public ComponentExitCallPerformanceCounter(long reportingComponentID, String asyncActivityAddId, BTPerformanceCounterType type, TransactionExitPointType exitPointType, String exitPointSubtype, String toComponent, AExitComponent exitComponent) {
      super(reportingComponentID, asyncActivityAddId, type);
      this.exitType = exitPointType;
      this.exitPointSubtype = exitPointSubtype;
      this.toComponent = toComponent;
      this.exitComponent = exitComponent;
   }

   /**
    * When customExitPointId is set it replaces the exit type and subtype in the "Exit Call" link
    * of the metric path.
    */
   public ComponentExitCallPerformanceCounter(long reportingComponentID, String asyncActivityAddId, BTPerformanceCounterType type, TransactionExitPointType exitPointType, String exitPointSubtype, String toComponent, String customExitPointId, AExitComponent exitComponent) {
      super(reportingComponentID, asyncActivityAddId, type);
      this.exitType = exitPointType;
      this.exitPointSubtype = exitPointSubtype;
      this.toComponent = toComponent;
      this.customExitPointId = customExitPointId;
      this.exitComponent = exitComponent;
   }

   public TransactionExitPointType getExitType() {
      return this.exitType;
   }

   public String getToComponent() {
      return this.toComponent;
   }

   @Override
   public AgentRawMetricIdentifier[] generateOtherMetricIdentifiers() {
      // Foreign exit components get no backend-level metric, so an empty array is returned.
      boolean isforeignComponent = ExitComponentHelper.isForeignComponent(this.exitComponent);
      if(isforeignComponent) {
         return new AgentRawMetricIdentifier[0];
      } else {
         // The backend metric path is the backends prefix plus a "Component:" link for the raw
         // target, with the counter type's id appended.
         CategoryNav metricPrefix = new CategoryNav(BusinessTransactionMetrics.BACKENDS_METRICS_PREFIX);
         metricPrefix.addMetricLink("Component:" + this.toComponent);
         return new AgentRawMetricIdentifier[]{MetricCounterUtil.generateMetricIdentifier(metricPrefix.getStringRepresentation() + BTPerformanceCounterTypeHelper.getID(this.type), this.type)};
      }
   }

   @Override
   public AgentRawMetricIdentifier generateMetricIdentifier() {
      CategoryNav metricPrefix = this.generateMetricPrefix();
      PerformanceCounter counterString = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(this.type));
      if(logger.isTraceEnabled()) {
         logger.trace("Component Exit Call Metric generated [" + counterString.getStringRepresentation() + "]");
      }

      return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), this.type);
   }

   protected CategoryNav generateMetricPrefix() {
      CategoryNav metricPrefix = this.generateMetricRoot();
      // Naming order: a custom id wins; otherwise a generic exit type is named by its subtype and
      // any other type by its enum name. For example, no custom id and a generic type with subtype
      // "S" gives the link "Exit Call" = "S".
      if(null == this.customExitPointId) {
         if(ExitTypeConfiguration.isGenericExitType(this.exitType, this.exitPointSubtype)) {
            metricPrefix.addMetricLink("Exit Call", this.exitPointSubtype);
         } else {
            metricPrefix.addMetricLink("Exit Call", EnumHelper.getName(this.exitType, this.exitType));
         }
      } else {
         metricPrefix.addMetricLink("Exit Call", String.valueOf(this.customExitPointId));
      }

      // The "To" link uses the helper's formatted identifier built from the exit component and
      // target, not toComponent as is.
      String formattedToComponent = ExitComponentHelper.constructFormattedExitComponentIdentifier(this.exitComponent, this.toComponent);
      metricPrefix.addMetricLink("To", formattedToComponent);
      return metricPrefix;
   }

   /**
    * exitPointSubtype takes part in neither hashCode nor equals, so counters that differ only in
    * subtype collide and compare equal; null target, custom id or exit component are simply
    * skipped.
    */
   @Override
   public int hashCode() {
      int superCode = super.hashCode();
      int result = 17;
      result = 37 * result + superCode;
      result = 37 * result + EnumHelper.getHashCode(this.exitType);
      if(this.toComponent != null) {
         result = 37 * result + this.toComponent.hashCode();
      }

      if(this.customExitPointId != null) {
         result = 37 * result + this.customExitPointId.hashCode();
      }

      if(this.exitComponent != null) {
         result = 37 * result + this.exitComponent.hashCode();
      }

      return result;
   }

   @Override
   public boolean equals(Object o) {
      if(!(o instanceof ComponentExitCallPerformanceCounter)) {
         return false;
      } else {
         ComponentExitCallPerformanceCounter other = (ComponentExitCallPerformanceCounter)o;
         if(super.equals(other)) {
            // Enum constants are compared by identity.
            if(this.exitType != other.getExitType()) {
               return false;
            } else if(!StringOperations.eqOrNull(this.customExitPointId, other.customExitPointId)) {
               return false;
            } else if(!StringOperations.eqOrNull(this.toComponent, other.getToComponent())) {
               return false;
            } else {
               // Exit components must be non-null and equal unless both references are the same
               // counter, so two distinct counters whose exit components are both null are
               // unequal.
               return this == other || (this.exitComponent != null && this.exitComponent.equals(other.exitComponent));
            }
         } else {
            return false;
         }
      }
   }

   @Override
   public String toString() {
      return super.toString() + "Exit Call From[" + this.reportingComponentID + "] to [" + this.getToComponent() + "]";
   }

   // Per-thread spare instance reused by get() after release()
   static final ClearableThreadLocal<ComponentExitCallPerformanceCounter> cache = new ClearableThreadLocal();

   /**
    * Clears the slot before handing the spare out so the same instance is never returned twice.
    * customExitPointId is not set here; recycle left it null, so a reused counter has no custom
    * id, like one built by the seven-argument constructor.
    */
   public static ComponentExitCallPerformanceCounter get(long reportingComponentID, String asyncActivityAddId, BTPerformanceCounterType btType, TransactionExitPointType exitPointType, String exitPointSubtype, String toComponent, AExitComponent exitComponent) {
      ComponentExitCallPerformanceCounter cachedCounter = (ComponentExitCallPerformanceCounter)cache.get();
      if(cachedCounter == null) {
         return new ComponentExitCallPerformanceCounter(reportingComponentID, asyncActivityAddId, btType, exitPointType, exitPointSubtype, toComponent, exitComponent);
      } else {
         cache.set(null);
         cachedCounter.reportingComponentID = reportingComponentID;
         cachedCounter.asyncActivityAddId = asyncActivityAddId;
         cachedCounter.type = btType;
         cachedCounter.exitType = exitPointType;
         cachedCounter.exitPointSubtype = exitPointSubtype;
         cachedCounter.toComponent = toComponent;
         cachedCounter.exitComponent = exitComponent;
         return cachedCounter;
      }
   }

   @Override
   public void release() {
      // The instance is parked only if it may be recycled and the slot is empty; otherwise it is
      // not kept for reuse.
      if(this.canRecycleField && cache.get() == null) {
         this.recycle();
         cache.set(this);
      }

   }

   @Override
   protected void recycle() {
      // exitPointSubtype and exitComponent are not cleared here, but get overwrites both before a
      // parked instance is used again.
      super.recycle();
      this.customExitPointId = null;
      this.exitType = null;
      this.toComponent = null;
   }
}
