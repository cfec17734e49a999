package com.appdynamics.apm.appagent.api;

public enum DataScope {
}
