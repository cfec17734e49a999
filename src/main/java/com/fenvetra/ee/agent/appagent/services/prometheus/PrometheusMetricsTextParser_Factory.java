/*
 * Dagger factory that builds a PrometheusMetricsTextParser. It gives each new parser the FNV_1a_32
 * value that its single provider returns at the moment get() is called.
 */
package com.fenvetra.ee.agent.appagent.services.prometheus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrometheusMetricsTextParser_Factory
    implements Factory<PrometheusMetricsTextParser> {
  private final Provider<FNV_1a_32> fnv1a32Provider;

  public PrometheusMetricsTextParser_Factory(Provider<FNV_1a_32> fnv1a32Provider) {
    // This assert is active only with assertions enabled. Otherwise a null provider is stored and
    // fails on the first get().
    assert fnv1a32Provider != null;
    this.fnv1a32Provider = fnv1a32Provider;
  }

  @Override
  public PrometheusMetricsTextParser get() {
    return new PrometheusMetricsTextParser(fnv1a32Provider.get());
  }

  public static Factory<PrometheusMetricsTextParser> create(
      Provider<FNV_1a_32> fnv1a32Provider) {
    return new PrometheusMetricsTextParser_Factory(fnv1a32Provider);
  }
}
