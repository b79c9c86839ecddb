// Stand-in for com.github.druk:rxdnssd RxDnssdBindable; not served by any registry. Instead of binding the
// system DNS-SD daemon it does multicast DNS in-process with JmDNS (org.jmdns:jmdns).
package com.github.druk.rxdnssd;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;

public class RxDnssdBindable implements RxDnssd {
    private static final long RESOLVE_TIMEOUT_MS = 3000;
    private static final String MULTICAST_LOCK_TAG = "com.github.druk.dnssd.DNSSD";

    private final Context context;
    private JmDNS jmdns;

    public RxDnssdBindable(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Observable<BonjourService> browse(String regType, String domain) {
        String type = fullType(regType, domain);
        return Observable.create((Emitter<BonjourService> emitter) -> {
            WifiManager.MulticastLock lock = acquireMulticastLock();
            ServiceListener listener = new ServiceListener() {
                @Override public void serviceAdded(ServiceEvent e) {
                    emitter.onNext(new BonjourService.Builder(0, e.getName(), regType, domain).build());
                }
                @Override public void serviceRemoved(ServiceEvent e) {
                    emitter.onNext(new BonjourService.Builder(BonjourService.LOST, e.getName(), regType, domain).build());
                }
                @Override public void serviceResolved(ServiceEvent e) { }
            };
            try {
                JmDNS dns = jmdns();
                dns.addServiceListener(type, listener);
                // as a phone's mDNS browse, it goes on asking while it runs (1 s, 2 s, 4 s, ... apart, on a timer thread):
                // a service whose answer or announcement was missed is found on a later answer
                Subscription asking = Observable.range(0, 12).concatMap(i -> Observable.timer(1L << i, TimeUnit.SECONDS))
                        .subscribe(tick -> ((JmDNSImpl) dns).startServiceResolver(type));
                emitter.setCancellation(() -> {
                    asking.unsubscribe();
                    dns.removeServiceListener(type, listener);
                    if (lock != null) lock.release();
                });
            } catch (IOException e) {
                if (lock != null) lock.release();
                emitter.onError(e);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    @Override
    public Observable.Transformer<BonjourService, BonjourService> resolve() {
        return services -> services.concatMap(s -> s.isLost() ? Observable.just(s) : Observable.fromCallable(() -> {
            ServiceInfo info = serviceInfo(s);
            if (info == null) return null;
            Map<String, String> txt = new HashMap<>();
            for (String key : Collections.list(info.getPropertyNames())) txt.put(key, info.getPropertyString(key));
            return new BonjourService.Builder(s).hostname(info.getServer()).port(info.getPort()).dnsRecords(txt).build();
        }).filter(resolved -> resolved != null));
    }

    @Override
    public Observable.Transformer<BonjourService, BonjourService> queryIPRecords() {
        return services -> services.concatMap(s -> s.isLost() ? Observable.just(s) : Observable.fromCallable(() -> {
            ServiceInfo info = serviceInfo(s);
            BonjourService.Builder builder = new BonjourService.Builder(s);
            if (info != null) {
                Inet4Address[] v4 = info.getInet4Addresses();
                Inet6Address[] v6 = info.getInet6Addresses();
                if (v4.length > 0) builder.inet4Address(v4[0]);
                if (v6.length > 0) builder.inet6Address(v6[0]);
            }
            return builder.build();
        }));
    }

    private ServiceInfo serviceInfo(BonjourService s) throws IOException {
        return jmdns().getServiceInfo(fullType(s.getRegType(), s.getDomain()), s.getServiceName(), RESOLVE_TIMEOUT_MS);
    }

    private static String fullType(String regType, String domain) {
        String type = regType + "." + domain;
        return type.endsWith(".") ? type : type + ".";
    }

    /**
     * One JmDNS responder per instance, bound to the address named by the system property "rxdnssd.bind" if set,
     * else to the first multicast-capable IPv4 interface (or JmDNS's default).
     */
    private synchronized JmDNS jmdns() throws IOException {
        if (jmdns == null) {
            String bind = System.getProperty("rxdnssd.bind");
            InetAddress address = bind != null ? InetAddress.getByName(bind) : null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (address != null || !ni.isUp() || ni.isLoopback() || !ni.supportsMulticast()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) { address = a; break; }
                }
            }
            jmdns = address != null ? JmDNS.create(address) : JmDNS.create();
        }
        return jmdns;
    }

    private WifiManager.MulticastLock acquireMulticastLock() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return null;
        WifiManager.MulticastLock lock = wifi.createMulticastLock(MULTICAST_LOCK_TAG);
        lock.setReferenceCounted(true);
        lock.acquire();
        return lock;
    }
}
