/*
 * Pairs a CallGraph with a Long id and a Long createdAt value, either of which may be null; it has
 * no logic and, unlike the graph it carries, does not implement SingularitySerializable.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public class CallGraphData {
  private Long id;
  private CallGraph callGraph;
  private Long createdAt;

  
  public void setId(@SuppressWarnings("hiding") Long id) {
    this.id = id;
  }
  public Long getId() {
    return id;
  }
  public void setCallGraph(@SuppressWarnings("hiding") CallGraph callGraph) {
    this.callGraph = callGraph;
  }
  public CallGraph getCallGraph() {
    return callGraph;
  }
  public void setCreatedAt(@SuppressWarnings("hiding") Long createdAt) {
    this.createdAt = createdAt;
  }
  public Long getCreatedAt() {
    return createdAt;
  }
}
