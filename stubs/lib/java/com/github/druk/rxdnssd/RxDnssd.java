// Stand-in for com.github.druk:rxdnssd (RxJava 1 wrapper of DNS-SD); not served by any registry.
package com.github.druk.rxdnssd;

import rx.Observable;

public interface RxDnssd {
    /** Emits a service for each instance found under regType in domain, and again with LOST set when it goes. */
    Observable<BonjourService> browse(String regType, String domain);

    /** Adds host name, port and TXT records to each found service. */
    Observable.Transformer<BonjourService, BonjourService> resolve();

    /** Adds the IPv4/IPv6 addresses of each resolved service. */
    Observable.Transformer<BonjourService, BonjourService> queryIPRecords();
}
