package com.appdynamics.ee.agent.proxy;

public enum Type {
}
