package com.appdynamics.agent.api;

public interface ExitCall
{
}
