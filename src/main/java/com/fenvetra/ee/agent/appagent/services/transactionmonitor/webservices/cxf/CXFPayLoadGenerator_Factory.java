/*
 * Single enum constant that makes a new CXFPayLoadGenerator on each get(), with no dependencies to
 * supply.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import dagger.internal.Factory;

public enum CXFPayLoadGenerator_Factory implements Factory<CXFPayLoadGenerator>{ 
  INSTANCE ;

  /** {@inheritDoc} */
  @Override
  public CXFPayLoadGenerator get() {
    return new CXFPayLoadGenerator(); 	 
  }

  public static Factory<CXFPayLoadGenerator> create() {
    return INSTANCE ;
  }

}
