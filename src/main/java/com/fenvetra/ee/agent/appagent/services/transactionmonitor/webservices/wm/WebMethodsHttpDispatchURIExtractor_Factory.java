package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import dagger.internal.Factory;

/**
 * Single-constant enum factory: get builds a new WebMethodsHttpDispatchURIExtractor on each call,
 * and create returns the one shared INSTANCE.
 */
public enum WebMethodsHttpDispatchURIExtractor_Factory implements Factory<WebMethodsHttpDispatchURIExtractor> {
  INSTANCE;

  @Override
  public WebMethodsHttpDispatchURIExtractor get() {
    return new WebMethodsHttpDispatchURIExtractor();
  }

  public static Factory<WebMethodsHttpDispatchURIExtractor> create() {
    return INSTANCE;
  }
}
