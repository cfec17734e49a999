package com.appdynamics.agent.api.impl;

public class NoOpExitCall
{
}
