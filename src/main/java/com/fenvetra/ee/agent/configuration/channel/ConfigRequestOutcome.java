/*
 * Possible results of one configuration poll made by PollingForUpdate.
 */
package com.fenvetra.ee.agent.configuration.channel;

public enum ConfigRequestOutcome {
  SUCCEEDED,
  FAILED,
  FAILED_AND_WAITING,
  MACHINE_NOT_FOUND;

}
