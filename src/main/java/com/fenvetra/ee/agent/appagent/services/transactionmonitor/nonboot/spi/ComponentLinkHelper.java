package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.List;

public abstract class ComponentLinkHelper {

	/**
	 * Builds the caller chain metric string from the component links: each link adds its
	 * component, optional thread, optional exit call and optional "To" component.
	 *
	 * @param componentLinks the caller chain links
	 * @return the metric string
	 */
	public static String convertToString(List<ComponentLink> componentLinks) {
		// An empty list yields the representation of an empty CategoryNav.
		CategoryNav callerChain = new CategoryNav(null);
		if (componentLinks.isEmpty() == false) {
			for (ComponentLink componentLink : componentLinks) {
				// Each link adds, in order: its source component, its thread if any, its exit call
				// if any, and then its target component.
				callerChain.addMetricLink("Component", componentLink.getFromComponentID());
				String latestThreadAddId = componentLink.getLatestThreadAddId();
				if (latestThreadAddId != null){
					callerChain.addMetricLink("Th", latestThreadAddId);
				}
				TransactionExitPointType exitType = componentLink.getExitPointType();
				String exitSubtype = componentLink.getExitPointSubType();
				if (exitType != null) {
					String instance; // generic exit types are named by their subtype
					// Generic exit types are named by their subtype; every other type uses its
					// enum name.
					if (ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype) )
						instance = componentLink.getExitPointSubType();
					 else
						instance = EnumHelper.getName(exitType, exitType);
					callerChain.addMetricLink("Exit Call", instance);
				}
				addToComponentIdToCallerChain(callerChain, componentLink);
			}
		}
		return callerChain.getStringRepresentation();
	}
	/**
	 * Appends the component links to the given caller chain, stopping after the first
	 * link that points to a component in another application.
	 *   
	 * @param callerChain the chain to append to
	 * @param componentLinks the caller chain links
	 */
	public static void addToMetricString(CategoryNav callerChain, List<ComponentLink> componentLinks) {
		if (componentLinks.isEmpty() == false) {
			for (ComponentLink componentLink : componentLinks) {
				callerChain.addMetricLink("Component", componentLink.getFromComponentID());
				String latestThreadAddId = componentLink.getLatestThreadAddId();
				if (latestThreadAddId != null){
					callerChain.addMetricLink("Th", latestThreadAddId);
				}
				TransactionExitPointType exitType = componentLink.getExitPointType();
				String exitSubtype = componentLink.getExitPointSubType();
				if (exitType != null){
					String instance; // generic exit types are named by their subtype
						if (ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype))
							instance = componentLink.getExitPointSubType();
						 else
							instance = EnumHelper.getName(exitType, exitType);
					callerChain.addMetricLink("Exit Call", instance);
				}
				// Once a link leaves the application, the links after it are not appended.
				if (addToComponentIdToCallerChain(callerChain, componentLink)) break; // stop after the first cross-application link
			}
		}
	}
	
	
	/**
	 * Appends the "To" component of the link. IDs prefixed with "A" refer to a component in
	 * another application and are written as "App:&lt;id&gt;".
	 *
	 * @param callerChain the chain to append to
	 * @param componentLink the link whose target is appended
	 * @return true if the target is in another application
	 */
	public static boolean addToComponentIdToCallerChain(CategoryNav callerChain, ComponentLink componentLink) {
		boolean replaced = false;
		// A null chain, a null link or a null target appends nothing and returns false.
		if ((callerChain != null) && (componentLink != null) && (componentLink.getToComponentID() != null)) {
			String toComponentID = componentLink.getToComponentID();
			// Example: "A17" is written as "App:17", while "17" is written as-is.
			if (toComponentID.startsWith("A")  ){
				toComponentID = toComponentID.substring("A".length());
				callerChain.addMetricLink("To", String.format("%s:%s","App",toComponentID));
				replaced = true;
			} else
				callerChain.addMetricLink("To", toComponentID);
		}
		return replaced;
	}
}
