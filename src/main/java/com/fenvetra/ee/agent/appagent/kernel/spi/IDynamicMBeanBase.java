package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * An MBean that a dynamic service registers through the dynamic service manager.
 */
public interface IDynamicMBeanBase {
}
