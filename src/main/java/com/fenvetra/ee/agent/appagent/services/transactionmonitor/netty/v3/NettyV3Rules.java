package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of Netty 3 HTTP servers and clients: the entry where an upstream handler receives a message, the exit where a client channel writes one, and the SSL handshake that marks a channel as https.
 */
public class NettyV3Rules implements IRules {
    private static final String RULE_CONTEXT = "Netty v3 HTTP rules";
    private final RuleSet ruleSet;

    public NettyV3Rules() {
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // The entry rule matches subclasses of SimpleChannelUpstreamHandler on messageReceived
        // with those exact parameter types. The exit rule covers write(Object) only on subclasses
        // of NioClientSocketChannel. The SSL rule matches SslHandler itself, on any method named
        // exactly "handshake".
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // entry
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.jboss.netty.channel.SimpleChannelUpstreamHandler", new MethodInfo("messageReceived", new String[] {"org.jboss.netty.channel.ChannelHandlerContext", "org.jboss.netty.channel.MessageEvent"})), NettyV3EntryInterceptor.class));
        // exit
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.jboss.netty.channel.socket.nio.NioClientSocketChannel", new MethodInfo("write", new String[] {"java.lang.Object"})), NettyV3ExitInterceptor.class));
        // SSL
        rules.add(new TransformationRule(new MatchClassNameFilter("org.jboss.netty.handler.ssl.SslHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "handshake")), NettyV3SslMethodInterceptor.class));
        // The context name labels the set when the applier logs about it.
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
