/*
 * Exposes its factory as the single enum constant, so create() always returns that one instance,
 * while each get() builds a fresh configuration object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import dagger.internal.Factory;

public enum JaxRsAnnotationConfiguration_Factory implements Factory<JaxRsAnnotationConfiguration> {
  INSTANCE;

  @Override public JaxRsAnnotationConfiguration get() {  
    return new JaxRsAnnotationConfiguration();
  }

  public static Factory<JaxRsAnnotationConfiguration> create() {
    return INSTANCE;
  }
}
