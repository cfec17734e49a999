/*
 * Applies controller node-property changes to the Spring Actuator settings. The constructor
 * registers this object with the config manager, which calls the annotated methods with new values
 * for the enable flag, port and path. Changing the enable flag also starts or stops scheduled
 * collection in SpringActuatorMetricService. Port and path changes are only stored in the shared
 * SpringActuatorConfiguration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "SpringActuatorConfiguration")
public class SpringActuatorConfigurationListener {

    SpringActuatorMetricService springActuatorMetricService;
    SpringActuatorRequestTask springActuatorRequestTask;
    SpringActuatorConfiguration configuration;

    @Inject
    public SpringActuatorConfigurationListener(IConfigManager configManager, SpringActuatorMetricService springActuatorMetricService, SpringActuatorRequestTask springActuatorRequestTask, SpringActuatorConfiguration springActuatorConfiguration) {
        configManager.registerConfigPropertyChangeListener(this);
        this.springActuatorMetricService = springActuatorMetricService;
        this.springActuatorRequestTask = springActuatorRequestTask;
        this.configuration = springActuatorConfiguration;
    }

    @NodeProperty (
            key = "enable-spring-actuator-metrics",
            defaultValue = "false",
            description = "Enable  or disable Spring Actuator Metrics"
            )
    public void changeEnablement(boolean newPropertyValue) {
        // Acts only on a real change, so a repeated push of the same value neither restarts nor
        // stops the service.
        if (configuration.isEnabled() != newPropertyValue) {
            if (newPropertyValue) {
                // The flag is set before start() is called, so work that start() schedules already
                // sees collection as enabled.
                configuration.enable();
                springActuatorMetricService.start();
            }
            else {
                configuration.disable();
                springActuatorMetricService.stop();
            }
        }
    }

    @NodeProperty(
            key = "spring-actuator-port",
            defaultValue = "8080",
            description = "Sets port to query for Spring Actuator Metrics"
            )
    public void changePort(int newPropertyValue) {
        // Skipping an unchanged port avoids a redundant log line in setPort.
        if (configuration.getPort() != newPropertyValue) {
            configuration.setPort(newPropertyValue);
        }
    }

    @NodeProperty(
            key = "spring-actuator-path",
            defaultValue = "/actuator",
            description = "Sets the query path for Spring Actuator"
            )
    public void changePath(String newPropertyValue) {
        // equals is called on the new value, so a null value would throw a NullPointerException
        // here.
        if (!newPropertyValue.equals(configuration.getActuatorPath())) {
            configuration.setActuatorPath(newPropertyValue);
        }
    }
}
