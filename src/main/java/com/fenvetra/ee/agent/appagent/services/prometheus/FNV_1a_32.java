/*
 * Computes a running FNV-1a style hash: hashNew gives the start value, and hashAdd and hashAddByte
 * each take the current hash and return it updated, so callers chain the calls in order.
 */
package com.fenvetra.ee.agent.appagent.services.prometheus;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FNV_1a_32 {
    private final long offset64 = 0x811c9dc5L;
    private final long prime = 0x01000193L;

    @Inject
    public FNV_1a_32() {
    }

    public long hashNew() {
        return offset64;
    }

    public long hashAdd(long h, String s) {
        for (int i = 0; i < s.length(); ++i) {
            // Each char goes in as two bytes, low then high; the (byte) cast sign-extends, so a
            // low byte of 0xE9 XORs in 0xFFFFFFFFFFFFFFE9.
            h = h ^ (long) (byte) s.charAt(i);
            h = h * prime;
            h = h ^ (long) (byte) (s.charAt(i) >> 8);
            h = h * prime;
        }
        return h;
    }

    public long hashAddByte(long h, byte b) {
        h = h ^ (long) b;
        h = h * prime;
        return h;
    }
}
