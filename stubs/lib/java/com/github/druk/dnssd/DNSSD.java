// Stand-in for com.github.druk:dnssd (DNSSD flag constants); not served by any registry.
package com.github.druk.dnssd;

public abstract class DNSSD {
    /** Set on a result when the daemon already holds further results for the same operation. */
    public static final int MORE_COMING = 1;
}
