package com.fenvetra.ee.agent.appagent.services.resources.spi;

public interface IResource {
}
