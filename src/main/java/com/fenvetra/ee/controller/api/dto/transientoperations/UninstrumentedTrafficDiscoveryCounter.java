/*
 * Tracks a call graph together with a running load count, identifying name-value pairs, a
 * last-updated time and a registered id. Equality and hashing look only at the call graph: its
 * chain of last children from the root, compared by class and method name, or, when neither graph
 * has a root, its list of stack trace strings. Both methods dereference callGraph, so they expect
 * it to be set.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;

import java.util.ArrayList;

@UiCodeGen
@TSCodeGen(exclude = true)
public class UninstrumentedTrafficDiscoveryCounter implements SingularitySerializable {

  private static final long serialVersionUID = 1L;

  private CallGraph callGraph;

  /**
   * Starts at zero; incrementLoad adds one per call and setLoad overwrites it.
   */
  private int load = 0;

  private NameValuePair[] identifyingProperties;

  private long lastUpdated;

  /**
   * Holds -1 until setCallGraphRegisteredId is called.
   */
  private long callGraphRegisteredId = -1;

  public UninstrumentedTrafficDiscoveryCounter() {
  }

  public UninstrumentedTrafficDiscoveryCounter(CallGraph callGraph) {
    this.callGraph = callGraph;
  }

  public CallGraph getCallGraph() {
    return callGraph;
  }

  public void setCallGraph(CallGraph callGraph) {
    this.callGraph = callGraph;
  }

  public int getLoad() {
    return load;
  }

  public void setLoad(int load) {
    this.load = load;
  }

  public void incrementLoad() {
    load++;
  }

  public NameValuePair[] getIdentifyingProperties() {
    return identifyingProperties;
  }

  public void setIdentifyingProperties(NameValuePair[] identifyingProperties) {
    this.identifyingProperties = identifyingProperties;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    UninstrumentedTrafficDiscoveryCounter that = (UninstrumentedTrafficDiscoveryCounter) o;
    // Without call elements on either side, fall back to comparing the stack traces
    if ((callGraph.getRoot() == null) && (that.callGraph.getRoot() == null)) {
      return areCallStackTraceElementsEquivalent(callGraph.getStacktraceElements(), that.callGraph.getStacktraceElements());
    } else {
      // If only one side has a root, the chain walk meets a null against a live element at the
      // first step and returns false.
      return areCallElementTreesEquivalent(callGraph.getRoot(), that.callGraph.getRoot());
    }
  }

  @Override
  public int hashCode() {
    CallElement currentElement = callGraph.getRoot();
    int result = 0;
    // Follows only the last child at each level, the same chain equals walks, and stops after 100
    // elements, so deep or wide trees stay cheap to hash.
    for (int i = 0; i < 100 && currentElement != null; i++) {
      result = 31 * result + calculateElementHash(currentElement);

      currentElement = currentElement.getLastChild();
    }
    // A zero result comes from a null root (or a chain that folds to zero), so the first 100 stack
    // trace strings at most feed the same 31-multiplier fold instead.
    if (result == 0) {
      ArrayList<String> stacktraceElements = callGraph.getStacktraceElements();
      if (stacktraceElements != null) {
        int depth = Math.min(100, stacktraceElements.size());
        for (int i = 0; i < depth; i++) {
          result = 31 * result + stacktraceElements.get(i).hashCode();
        }
      }
    }
    return result;
  }
  
  /**
   * Returns the first child, or null for a null element or a leaf.
   */
  public CallElement getNextCurrentElement(CallElement currentElement) {
	if (currentElement != null){
		CallElement[] children = currentElement.getChildren();
		if ( children != null && children.length > 0){
			return children[0];
		}
	}
	return null;
  }

  private int calculateElementHash(CallElement e) {
    // Yields 31 * class hash + method hash; hashCode folds each element as 31 * running + element,
    // so a chain a then b gives 31*h(a) + h(b).
    return (e == null) ? 0 : 31 * (e.getClassName().hashCode()) + (e.getMethodName().hashCode());
  }

  private boolean areCallElementTreesEquivalent(CallElement e1, CallElement e2) {
    // Steps both last-child chains in lockstep and stops once both run out; a shorter chain meets
    // a null against a live element and fails, so equal chains need the same length and the same
    // class and method at every depth.
    for(;e1 != null || e2 != null; e1 = e1.getLastChild(), e2 = e2.getLastChild()) {
      if(e1 == null || e2 == null || !e1.getClassName().equals(e2.getClassName()) || !e1.getMethodName().equals(e2.getMethodName()))
        return false;
    }
    return true;
  }

  private boolean areCallStackTraceElementsEquivalent(ArrayList<String> e1, ArrayList<String> e2) {
    // A null list matches only another null list; otherwise order and content must match under
    // List.equals.
    return (e1 == null) ? e2 == null : e1.equals(e2);
  }

  public void setLastUpdated(long lastUpdated) {
    // Only moves forward: with 500 stored, 300 is ignored and 800 replaces it; since the field
    // starts at 0, a negative value never takes effect.
    if (lastUpdated > this.lastUpdated)
      this.lastUpdated = lastUpdated;
  }

  public long getLastUpdated() {
    return lastUpdated;
  }

  public long getCallGraphRegisteredId() {
    return callGraphRegisteredId;
  }

  public void setCallGraphRegisteredId(long callGraphRegisteredId) {
    this.callGraphRegisteredId = callGraphRegisteredId;
  }

  public UninstrumentedTrafficDiscoveryCounter deepCopyCallElement() {
    UninstrumentedTrafficDiscoveryCounter newCounter = new UninstrumentedTrafficDiscoveryCounter();
    newCounter.setCallGraphRegisteredId(callGraphRegisteredId);
    newCounter.setLoad(load);
    // The same array is handed over, so the copy and the original share it.
    newCounter.setIdentifyingProperties(identifyingProperties);
    // Goes through the forward-only setter on a fresh counter, so a negative lastUpdated is not
    // carried into the copy.
    newCounter.setLastUpdated(lastUpdated);
    if (callGraph != null) {
      newCounter.setCallGraph(callGraph.deepCopyCallElement());
    }
    return newCounter;
  }
}
