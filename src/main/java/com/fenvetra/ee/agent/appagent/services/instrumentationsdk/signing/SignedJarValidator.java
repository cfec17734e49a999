package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

public class SignedJarValidator {
}
