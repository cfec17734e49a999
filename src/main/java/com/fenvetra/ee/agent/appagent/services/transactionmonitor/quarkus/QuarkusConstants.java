/*
 * Names shared by the Quarkus instrumentation: the display name of the match point, the fully
 * qualified class scope annotations, and the two Scheduled annotations that mark entry points.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus;

public final class QuarkusConstants {

  public static final String QUARKUS_BEAN_POJO_NAME = "Quarkus Bean";

  public static final String APPLICATION_SCOPED_ANNOTATION =
      "jakarta.enterprise.context.ApplicationScoped";

  public static final String SINGLETON_SCOPED_ANNOTATION = "jakarta.inject.Singleton";

  public static final String QUARKUS_SCHEDULED_ANNOTATION =
      "io.quarkus.scheduler.Scheduled";

  public static final String QUARKUS_SPRING_EXT_SCHEDULED_ANNOTATION =
      "org.springframework.scheduling.annotation.Scheduled";

  private QuarkusConstants() {}
}
