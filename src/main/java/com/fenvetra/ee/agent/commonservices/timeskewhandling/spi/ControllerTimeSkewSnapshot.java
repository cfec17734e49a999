package com.fenvetra.ee.agent.commonservices.timeskewhandling.spi;

public class ControllerTimeSkewSnapshot {
}
