package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The entry point configuration of one entry point type: whether it is enabled, its discovery and its custom and exclude rules.
 */
public class TransactionMatchPointConfig implements SingularitySerializable {

    /**
     * A new instance starts enabled and with two empty lists; discoveryConfig stays null until
     * set.
     */
    private static final long serialVersionUID = 1L;

    private String entryPointTypeString;

    private boolean enabled = true;

    private MatchPointDiscoveryConfig discoveryConfig;

    /**
     * Starts empty so addCustomMatchPointDefinition works on a new instance without a setter call
     * first.
     */
    private List<CustomMatchPointDefinition> customMatchPointDefinitions = new ArrayList<CustomMatchPointDefinition>();

    private List<ExcludeRule> excludeRules = new ArrayList<ExcludeRule>();

    public TransactionMatchPointConfig() {
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MatchPointDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public void setDiscoveryConfig(MatchPointDiscoveryConfig discoveryConfig) {
        this.discoveryConfig = discoveryConfig;
    }

    /**
     * Returns the live list, so changes made through it change this config.
     */
    public List<CustomMatchPointDefinition> getCustomMatchPointDefinitions() {
        return customMatchPointDefinitions;
    }

    /**
     * Keeps the caller's list, not a copy; later adds through addCustomMatchPointDefinition go
     * into that same list.
     */
    public void setCustomMatchPointDefinitions(List<CustomMatchPointDefinition> customMatchPointDefinitions) {
        this.customMatchPointDefinitions = customMatchPointDefinitions;
    }

    public List<ExcludeRule> getExcludeRules() {
        return excludeRules;
    }

    public void setExcludeRules(List<ExcludeRule> excludeRules) {
        this.excludeRules = excludeRules;
    }

    public void addCustomMatchPointDefinition(CustomMatchPointDefinition definition) {
        customMatchPointDefinitions.add(definition);
    }

    /** The custom rules in a new list. */
    public ArrayList<CustomMatchPointDefinition> getCustomMatchPointDefinitionsAsArrayList() {
        // Changing the returned list leaves this config's list as is, though the definitions in
        // both are the same objects.
        return new ArrayList<CustomMatchPointDefinition>(customMatchPointDefinitions);
    }

    /**
     * Orders custom rules by priority, highest first.
     */
    public static class CustomMatchPointDefinitionComparator implements Comparator<CustomMatchPointDefinition>, java.io.Serializable {

        /**
         * Serializable so that a sorted collection built with it, such as a TreeSet, can itself be
         * serialized.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(CustomMatchPointDefinition a, CustomMatchPointDefinition b) {
            // A definition without a rule counts as priority 0, so it sorts after positive
            // priorities and before negative ones.
            int pa = a.getMatchPointRule() == null ? 0 : a.getMatchPointRule().getPriority();
            int pb = b.getMatchPointRule() == null ? 0 : b.getMatchPointRule().getPriority();
            // Compares instead of subtracting, so extreme priorities cannot overflow; e.g.
            // priorities 3, 9 and none sort as 9, 3, none. Equal priorities give 0 and keep their
            // order in a stable sort such as List.sort.
            return pb < pa ? -1 : (pb == pa ? 0 : 1);
        }
    }

    @Override
    public String toString() {
        return "TransactionMatchPointConfig[" + "entryPointTypeString=" + entryPointTypeString + ", " + "enabled=" + enabled + ", " + "discoveryConfig=" + discoveryConfig + ", " + "customMatchPointDefinitions=" + customMatchPointDefinitions + ", " + "excludeRules=" + excludeRules + "]";
    }
}
