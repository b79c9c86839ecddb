// Stand-in for com.github.druk:rxdnssd BonjourService (immutable DNS-SD service record); not served by any registry.
package com.github.druk.rxdnssd;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BonjourService {
    public static final int LOST = 1 << 8;

    private final int flags;
    private final String serviceName, regType, domain, hostname;
    private final int port;
    private final Map<String, String> txtRecords;
    private final Inet4Address inet4Address;
    private final Inet6Address inet6Address;

    private BonjourService(Builder b) {
        flags = b.flags; serviceName = b.serviceName; regType = b.regType; domain = b.domain;
        hostname = b.hostname; port = b.port; txtRecords = Collections.unmodifiableMap(new HashMap<>(b.txtRecords));
        inet4Address = b.inet4Address; inet6Address = b.inet6Address;
    }

    public int getFlags() { return flags; }
    public String getServiceName() { return serviceName; }
    public String getRegType() { return regType; }
    public String getDomain() { return domain; }
    public String getHostname() { return hostname; }
    public int getPort() { return port; }
    public Map<String, String> getTxtRecords() { return txtRecords; }
    public Inet4Address getInet4Address() { return inet4Address; }
    public Inet6Address getInet6Address() { return inet6Address; }
    public boolean isLost() { return (flags & LOST) == LOST; }

    public List<InetAddress> getInetAddresses() {
        List<InetAddress> list = new ArrayList<>(2);
        if (inet4Address != null) list.add(inet4Address);
        if (inet6Address != null) list.add(inet6Address);
        return list;
    }

    @Override
    public String toString() {
        return "BonjourService{flags=" + flags + ", name=" + serviceName + ", type=" + regType + ", domain=" + domain
                + ", host=" + hostname + ":" + port + ", addresses=" + getInetAddresses() + ", txt=" + txtRecords + "}";
    }

    public static class Builder {
        private final int flags;
        private final String serviceName, regType, domain;
        private String hostname;
        private int port;
        private Map<String, String> txtRecords = new HashMap<>();
        private Inet4Address inet4Address;
        private Inet6Address inet6Address;

        public Builder(int flags, String serviceName, String regType, String domain) {
            this.flags = flags; this.serviceName = serviceName; this.regType = regType; this.domain = domain;
        }

        public Builder(BonjourService s) {
            this(s.flags, s.serviceName, s.regType, s.domain);
            hostname = s.hostname; port = s.port; txtRecords = new HashMap<>(s.txtRecords);
            inet4Address = s.inet4Address; inet6Address = s.inet6Address;
        }

        public Builder hostname(String hostname) { this.hostname = hostname; return this; }
        public Builder port(int port) { this.port = port; return this; }
        public Builder dnsRecords(Map<String, String> txtRecords) { this.txtRecords = new HashMap<>(txtRecords); return this; }
        public Builder inet4Address(Inet4Address address) { this.inet4Address = address; return this; }
        public Builder inet6Address(Inet6Address address) { this.inet6Address = address; return this; }
        public BonjourService build() { return new BonjourService(this); }
    }
}
