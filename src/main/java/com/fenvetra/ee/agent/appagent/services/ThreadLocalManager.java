package com.fenvetra.ee.agent.appagent.services;

public class ThreadLocalManager {
}
