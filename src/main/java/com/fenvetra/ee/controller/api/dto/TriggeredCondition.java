package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.ConditionOperator;
import com.fenvetra.ee.controller.api.constants.ConditionOperatorHelper;
import com.fenvetra.ee.controller.api.constants.ConditionUnitType;
import com.fenvetra.ee.controller.api.constants.ConditionUnitTypeHelper;
import com.fenvetra.ee.util.math.DoubleUtils;

@UiCodeGen
@TSCodeGen(exclude=true)
public class TriggeredCondition extends APersistentObject
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared empty array; having zero elements, it cannot be changed.
	 */
	public static final TriggeredCondition[] EMPTY_TRIGGERED_CONDITION = new TriggeredCondition[0];
	
	private String conditionName;
	private long conditionId;
	private ConditionOperator operator;
	private ConditionValueFunction valueFunction;
	private double thresholdValue;
	private double observedValue;
	private double baselineValue;
	private double stddevValue;
	private String baselineDisplayName;
	private long baselineId;
	private boolean useDefaultBaseline;
	private ConditionUnitType valueUnitType;
	private IEntityDefinition aggregationScope;
	private String triggeredMetricDisplayName;
	private long triggeredMetricId;
	/**
	 * Defaults to true, so a new condition uses the metric ID unless this is set otherwise.
	 */
	private boolean useMetricId = true;
	private String metricNameIdentifier;
	private boolean triggersEnabled;
	private int triggers;
	private int minimumTriggers;
	private String conditionShortName;

	/**
	 * Get the name of the baseline
	 * @return
	 */
	public String getBaselineDisplayName() {
		return baselineDisplayName;
	}

	/**
	 * Set the baseline Name
	 * @param baselineName
	 */
	public void setBaselineDisplayName(String baselineName) {
		this.baselineDisplayName = baselineName;
	}

	/**
	 * Get the baseline id associated with the condition
	 * @return
	 */
	public long getBaselineId() {
		return baselineId;
	}

	/**
	 * Set the baseline id associated with the condition
	 * @param baselineId
	 */
	public void setBaselineId(long baselineId) {
		this.baselineId = baselineId;
	}

	/**
	 * Checks if the condition is using the default baseline.
	 * @return boolean
	 */
	public boolean isUseDefaultBaseline() {
		return useDefaultBaseline;
	}

	/**
	 * Set whether condition uses default baseline or not.
	 * @param useDefaultBaseline
	 */
	public void setUseDefaultBaseline(boolean useDefaultBaseline) {
		this.useDefaultBaseline = useDefaultBaseline;
	}

	/**
	 * Get the value unit type (absolute, or a baseline based unit type)
	 * @return
	 */
	public ConditionUnitType getValueUnitType()
	{
		return valueUnitType;

	}
	/**
	 * Set the value unit type (absolute, or a baseline based unit type)
	 * @param valueUnitType
	 */
	public void setValueUnitType(ConditionUnitType valueUnitType)
	{
		this.valueUnitType = valueUnitType;
	}

	/**
	 * Get the display name of the base line unit type
	 * @return
	 */
	public String getValueUnitTypeDisplayName()
	{
		return ConditionUnitTypeHelper.getDisplayName(valueUnitType);
	}

	/**
	 * Get the operator
	 * @return
	 */
	public ConditionOperator getOperator() {
		return operator;
	}

	/**
	 * The operator to be used for the condition, such as > or =>
	 * @param operator
	 */
	public void setOperator(ConditionOperator operator) {
		this.operator = operator;
	}

	/**
	 * Get the display name of the operator
	 * @return
	 */
	public String getOperatorDisplayName() {
		// A null or unhandled valueUnitType returns null.
		if (valueUnitType == null) {
			return null;
		}
		switch (valueUnitType) {
			case ABSOLUTE:
				return ConditionOperatorHelper.getDisplayName(operator);
			case BASELINE_STANDARD_DEVIATION:
			case BASELINE_PERCENTAGE:
			case BASELINE_PERCENTILE:
				return ConditionOperatorHelper.getDisplayNameForBaseline(operator);
			default:
				return null;
		}
	}

	/**
	 * Get the value function for the health rule condition
	 * @return
	 */
	public ConditionValueFunction getValueFunction() {
		return valueFunction;
	}

	/**
	 * Define the value function to be used for the health rule condition
	 * @param valueFunction
	 */
	public void setValueFunction(ConditionValueFunction valueFunction) {
		this.valueFunction = valueFunction;
	}

	/**
	 * Get the threshold value for the condition
	 * @return
	 */
	public double getThresholdValue() {
		return thresholdValue;
	}

	/**
	 * Set the threshold value for the condition
	 * @param thresholdValue
	 */
	public void setThresholdValue(double thresholdValue) {
		this.thresholdValue = thresholdValue;
	}

	/**
	 * Get the observed value
	 * @return
	 */
	public double getObservedValue() {
		return observedValue;
	}

	/**
	 * Set the observed value
	 * @param observedValue
	 */
	public void setObservedValue(double observedValue) {
		// Rounded to one decimal place when stored, so getObservedValue can differ from the value
		// passed in.
		this.observedValue = DoubleUtils.roundToOneDigitAfterDecimalPoint(observedValue);
	}

	/**
	 * Get the baseline value
	 * @return
	 */
	public double getBaselineValue() {
		return baselineValue;
	}

	/**
	 * Set the baseline value
	 * @param baselineValue
	 */
	public void setBaselineValue(double baselineValue) {
		this.baselineValue = baselineValue;
	}


	/**
	 * Get the standard Deviation Value
	 * @return
	 */
	public double getStddevValue() {
		return stddevValue;
	}

	/**
	 * Set the standard Deviation Value
	 * @param stddevValue
	 */
	public void setStddevValue(double stddevValue) {
		this.stddevValue = stddevValue;
	}

	/**
	 * Defines the boundary of the analysis to be conducted
	 * @param aggregationScope
	 */
	public void setAggregationScope(IEntityDefinition aggregationScope)
	{
		this.aggregationScope = aggregationScope;
	}

	/**
	 * Get the scope of the health Rule condition
	 * @return
	 */
	public IEntityDefinition getAggregationScope()
	{
		return aggregationScope;
	}

	/**
	 * Get the id of the condition
	 * @return
	 */
	public long getConditionId() {
		return conditionId;
	}

	/**
	 * Set the condition id
	 * @param conditionId
	 */
	public void setConditionId(long conditionId) {
		this.conditionId = conditionId;
	}

	/**
	 * Get the display name of the condition
	 * @return conditionName
	 */
	public String getConditionName() {
		return conditionName;
	}

	/**
	 * Set the name of the condition
	 * @param conditionName
	 */
	public void setConditionName(String conditionName) {
		this.conditionName = conditionName;
	}

	/**
	 * Get the name of the metric the condition applies to
	 * @return metricDisplayName
	 */
	public String getTriggeredMetricDisplayName() {
		return triggeredMetricDisplayName;
	}

	/**
	 * Set the name of the metric the condition applies to
	 * @param metricDisplayName
	 */
	public void setTriggeredMetricDisplayName(String metricDisplayName) {
		this.triggeredMetricDisplayName = metricDisplayName;
	}

	/**
	 * Get the id of the metric the condition applies to
	 * @return triggeredMetricId
	 */
	public long getTriggeredMetricId() {
		return triggeredMetricId;
	}

	/**
	 * Set the id of the metric the condition applies to
	 * @param triggeredMetricId
	 */
	public void setTriggeredMetricId(long triggeredMetricId) {
		this.triggeredMetricId = triggeredMetricId;
	}

	/**
	 * Checks if the triggers are enabled
	 * @return
	 */
	public boolean isTriggersEnabled() {
		return triggersEnabled;
	}

	/**
	 * Seti f the triggers are enabled
	 * @param triggersEnabled
	 */
	public void setTriggersEnabled(boolean triggersEnabled) {
		this.triggersEnabled = triggersEnabled;
	}

	/**
	 * get the triggers which have been set
	 * @return
	 */
	public int getTriggers() {
		return triggers;
	}

	/**
	 * set the triggers which have been set
	 * @param triggers
	 */
	public void setTriggers(int triggers) {
		this.triggers = triggers;
	}

	/**
	 * get the minimum trigger set
	 * @return minimumTriggers
	 */
	public int getMinimumTriggers() {
		return minimumTriggers;
	}

	/**
	 * Set the minimum trigger set
	 * @param minimumTriggers
	 */
	public void setMinimumTriggers(int minimumTriggers) {
		this.minimumTriggers = minimumTriggers;
	}

	public String getConditionShortName()
	{
		return conditionShortName;
	}

	public void setConditionShortName(String conditionShortName)
	{
		this.conditionShortName = conditionShortName;
	}

	public boolean isUseMetricId() {
		return useMetricId;
	}

	public void setUseMetricId(boolean useMetricId) {
		this.useMetricId = useMetricId;
	}

	public String getMetricNameIdentifier() {
		return metricNameIdentifier;
	}

	public void setMetricNameIdentifier(String metricNameIdentifier) {
		this.metricNameIdentifier = metricNameIdentifier;
	}

/**
     * @param obj
     * @return boolean
     */
	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof TriggeredCondition))
            return false;
        TriggeredCondition that = (TriggeredCondition) obj;
        // conditionName, conditionId, operator, valueFunction, aggregationScope, triggers and
        // conditionShortName-independent fields like triggeredMetricDisplayName aside, only the
        // listed fields count; doubles are compared with ==, so NaN never equals itself.
        return (this.getConditionShortName() == null ? that.getConditionShortName() == null : this.getConditionShortName().equals(that.getConditionShortName()))
            && (this.getTriggeredMetricDisplayName() == null ? that.getTriggeredMetricDisplayName() == null : this.getTriggeredMetricDisplayName().equals(that.getTriggeredMetricDisplayName()))
            && this.getObservedValue() == that.getObservedValue()
            && this.getBaselineValue() == that.getBaselineValue()
            && this.isUseDefaultBaseline() == that.isUseDefaultBaseline()
            && this.isTriggersEnabled() == that.isTriggersEnabled()
            && this.getMinimumTriggers() == that.getMinimumTriggers()
            && this.getValueUnitType() == that.getValueUnitType()
            && (this.getBaselineDisplayName() == null ? that.getBaselineDisplayName() == null : this.getBaselineDisplayName().equals(that.getBaselineDisplayName()))
            && this.getTriggeredMetricId() == that.getTriggeredMetricId()
            && this.getBaselineId() == that.getBaselineId()
            && this.getStddevValue() == that.getStddevValue()
            && this.getThresholdValue() == that.getThresholdValue()
            && this.isUseMetricId() == that.isUseMetricId()
            && (this.getMetricNameIdentifier() == null ? that.getMetricNameIdentifier() == null : this.getMetricNameIdentifier().equals(that.getMetricNameIdentifier()))
            ;
    }

	@Override
	public int hashCode() {
		int result;
		result = (conditionShortName != null ? conditionShortName.hashCode() : 0);
		result = 31 * result + (triggeredMetricDisplayName != null ? triggeredMetricDisplayName.hashCode() : 0);
		// Each double is added to the hash and the sum truncated to int, so fractional parts below
		// one have no effect on the result.
		result = (int) (31 * result + observedValue);
        result = (int) (31 * result + baselineValue);
        result = 31 * result + (useDefaultBaseline ? 1 : 0);
        result = 31 * result + (triggersEnabled ? 1 : 0);
        result = 31 * result + minimumTriggers;
        // A null valueUnitType contributes 0, as equals accepts null there.
        result = 31 * result + (valueUnitType != null ? valueUnitType.hashCode() : 0);

        result = 31 * result + (baselineDisplayName != null ? baselineDisplayName.hashCode() : 0);

		result = (int) (31 * result + baselineId);
        result = (int) (31 * result + stddevValue);
        result = (int) (31 * result + thresholdValue);
        result = 31 * result + (useMetricId ? 1 : 0);
        result = 31 * result + (metricNameIdentifier != null ? metricNameIdentifier.hashCode() : 0);

		return result;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("TriggeredCondition{");
		sb.append("conditionName='").append(conditionName).append('\'');
		sb.append(", conditionId=").append(conditionId);
		sb.append(", operator=").append(operator);
		sb.append(", valueFunction=").append(valueFunction);
		sb.append(", thresholdValue=").append(thresholdValue);
		sb.append(", observedValue=").append(observedValue);
		sb.append(", baselineValue=").append(baselineValue);
		sb.append(", stddevValue=").append(stddevValue);
		sb.append(", baselineDisplayName='").append(baselineDisplayName).append('\'');
		sb.append(", baselineId=").append(baselineId);
		sb.append(", useDefaultBaseline=").append(useDefaultBaseline);
		sb.append(", valueUnitType=").append(valueUnitType);
		sb.append(", aggregationScope=").append(aggregationScope);
		sb.append(", useMetricId=").append(useMetricId);
		sb.append(", metricNameIdentifier='").append(metricNameIdentifier).append('\'');
		// Prints the same two fields again under the other labels.
		sb.append(", isK8sCondition=").append(useMetricId);
		sb.append(", k8sMetricName='").append(metricNameIdentifier).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
