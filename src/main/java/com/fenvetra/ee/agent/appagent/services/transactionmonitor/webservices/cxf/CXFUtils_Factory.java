/*
 * Single enum constant that makes a new CXFUtils on each get(), since CXFUtils has no
 * dependencies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import dagger.internal.Factory;

public enum CXFUtils_Factory implements Factory<CXFUtils>{ 
  INSTANCE ;

  /** {@inheritDoc} */
  @Override
  public CXFUtils get() {
    return new CXFUtils(); 	 
  }

  public static Factory<CXFUtils> create() {
    return INSTANCE ;
  }

}
