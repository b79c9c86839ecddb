/*
 * Discovers Thread accessories over DNS-SD and turns each resolved service into a
 * ThreadScanResult, which it reports to the parent scanner. startScanning registers two discovery
 * listeners, one for _ltpdu._udp and one for _meshcop._udp, and stopScanning unregisters them; the
 * active flags keep a listener from being registered twice. Every found service is resolved
 * through a fresh resolve listener, which retries failed resolves with exponential backoff and
 * jitter, counted in resolveRetries. A resolved service whose TXT attributes pass the network
 * check sets a stored flag that each new scan clears. A lost _ltpdu._udp service is reported only
 * when it matches a paired accessory in the current home.
 */
package me.jalnerel.jalnerel.homekitclient.networking.thread;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.util.Optional;
import java.util.stream.Stream;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanner;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkScanResult;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder;
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers;

public class ThreadScanner extends AccessoryScanner {

    private static final String TAG = "ThreadScanner";
    private static final String DEFAULT_EERO_SERVICE_NAME = "eero-thread";
    /**
     * Guards startScanning, so repeated calls do nothing until stopScanning clears it.
     */
    private boolean isScanning = false;
    /**
     * Set right after discoverServices and again by onDiscoveryStarted, and cleared by
     * onDiscoveryStopped or stopScanning. While it is true, startScanning skips registering the
     * _ltpdu._udp listener.
     */
    private boolean isThreadDiscoveryActive = false;
    /**
     * Same role as the flag above, for the _meshcop._udp listener.
     */
    private boolean isEeroDiscoveryActive = false;
    /**
     * Failed-resolve counts keyed by service name. A successful resolve clears its name's count;
     * starting or stopping a scan does not reset them.
     */
    private final Map<String, Integer> resolveRetries = new HashMap<>();
    /**
     * Resolve failures allowed per service name before giving up. With a base of 400 ms, the retry
     * delays run 400, 800, 1600, 3200 and 6400 ms before jitter.
     */
    private final int maxResolveRetries = 5;
    private NsdManager.DiscoveryListener threadDiscoveryListener;
    private NsdManager.DiscoveryListener eeroDiscoveryListener;
    private final NsdManager nsdManager;
    private final Context applicationContext;
    private final Handler handler;

    public ThreadScanner(NsdManager nsdManager, Context context) {
        this.nsdManager = nsdManager;
        this.applicationContext = context;
        // The no-argument Handler binds to the Looper of the thread that constructs the scanner,
        // so delayed resolve retries run on that thread.
        this.handler = new Handler();
        // These listeners are replaced by fresh ones each time startScanning registers discovery.
        this.threadDiscoveryListener = threadDiscovery();
        this.eeroDiscoveryListener =  eeroDiscovery();
    }

    @Override
    public void startScanning() {
        JalnerelLog.d(TAG, "startScanning of ThreadScanner");
            if (isScanning) {
                return;
            }
            isScanning = true;
            // Clears the stored flag at the start of each scan. Only a resolved service that
            // passes the network check below sets it back to true, so the flag reflects what was
            // found since the last start.
            SharedPreferenceHelpers.INSTANCE.putHasEeroNetwork(applicationContext, false);
            if (!isThreadDiscoveryActive) {
                // Each discoverServices call gets a new listener object from threadDiscovery.
                this.threadDiscoveryListener = threadDiscovery();
                this.nsdManager.discoverServices("_ltpdu._udp", NsdManager.PROTOCOL_DNS_SD, threadDiscoveryListener);
                isThreadDiscoveryActive = true;
            }
            if (!isEeroDiscoveryActive) {
                this.eeroDiscoveryListener = eeroDiscovery();
                this.nsdManager.discoverServices("_meshcop._udp", NsdManager.PROTOCOL_DNS_SD, eeroDiscoveryListener);
                isEeroDiscoveryActive = true;
            }

    }

    @Override
    public void stopScanning() {
        JalnerelLog.d(TAG, "stopScanning of ThreadScanner");
        // stopServiceDiscovery throws for a listener that is not registered. The exception is only
        // logged, and each flag, as well as isScanning, is cleared anyway.
        if (isThreadDiscoveryActive) {
            try {
                nsdManager.stopServiceDiscovery(threadDiscoveryListener);
            } catch (Exception exception) {
                JalnerelLog.e(TAG, exception.getMessage());
            }
            isThreadDiscoveryActive = false;
        }
        if (isEeroDiscoveryActive) {
            try {
                nsdManager.stopServiceDiscovery(eeroDiscoveryListener);
            } catch (Exception exception) {
                JalnerelLog.e(TAG, exception.getMessage());
            }
            isEeroDiscoveryActive = false;
        }
        isScanning = false;
    }

    /**
     * Builds the listener for _ltpdu._udp services. Found services are resolved, and lost ones are
     * matched against paired accessories before the loss is reported.
     */
    private NsdManager.DiscoveryListener threadDiscovery() {
        return new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                JalnerelLog.e(TAG, "onStartDiscoveryFailed: " + serviceType + " " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                JalnerelLog.e(TAG, "onStopDiscoveryFailed: " + serviceType + " " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                JalnerelLog.d(TAG, "onDiscoveryStarted: serviceType " + serviceType);
                // Keeps the flag in step with the platform's own start and stop callbacks.
                isThreadDiscoveryActive = true;
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                JalnerelLog.d(TAG, "onDiscoveryStopped: serviceType " + serviceType);
                isThreadDiscoveryActive = false;
            }

            @Override
            public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
                JalnerelLog.d(TAG, "onServiceFound: service " + nsdServiceInfo.getServiceName());
                // Each found service gets its own resolve listener, and the outcome arrives later
                // in onServiceResolved or onResolveFailed.
                nsdManager.resolveService(nsdServiceInfo, resolveListener());
            }

            @Override
            public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
                JalnerelLog.d(TAG, "onServiceLost: service " + nsdServiceInfo.getServiceName());
                // We want to only take care of the pairing ID for paired accessories
                List<Accessory> accessories = AccessoryRealmFinder.findAllCopyInCurrentHome();
                Stream<Accessory> stream = accessories.stream();
                // Picks the first accessory in the current home whose characteristic with IDs "3E"
                // and "23" holds a string equal to the lost service name. Accessories that lack
                // that characteristic or its value are skipped.
                Optional<Accessory> accessory = stream.filter(
                        acc -> {
                            Characteristic characteristic =
                                    acc.getCharacteristic("3E", "23");
                            return characteristic != null &&
                                    characteristic.getStringValue() != null &&
                                    characteristic.getStringValue().equals(nsdServiceInfo.getServiceName());
                        }
                ).findFirst();
                String accessoryPairingId = "";

                if (accessory.isPresent()) {
                    accessoryPairingId = accessory.get().getAccessoryPairingId();
                    // The service info is tried first. When it lacks the eui64 or md attributes,
                    // buildThreadScanResult returns null, and a result holding only the stored
                    // pairing ID is reported instead, with null host and name and port 0.
                    ThreadScanResult threadScanResult = buildThreadScanResult(nsdServiceInfo);
                    if (threadScanResult != null) {
                        JalnerelLog.d(TAG, "onServiceLost " + threadScanResult);
                    } else {
                        threadScanResult = new ThreadScanResult(accessoryPairingId);
                        JalnerelLog.d(TAG, "onServiceResolved: could not build thread scan result from service info "
                                + nsdServiceInfo.getServiceName() + " pairing ID: " + accessoryPairingId);
                    }
                    accessoryScanResultLost(threadScanResult);
                }  else {
                    JalnerelLog.d(TAG, "onServiceLost- device not paired");
                }
            }
        };
    }

    /**
     * Builds the listener for _meshcop._udp services. Found services go through the same resolve
     * path as accessories, but losses are only logged, so a loss never clears the stored network
     * flag.
     */
    private NsdManager.DiscoveryListener eeroDiscovery() {
        return new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                JalnerelLog.e(TAG, "onStartDiscoveryFailed: " + serviceType + " " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                JalnerelLog.e(TAG, "onStopDiscoveryFailed: " + serviceType + " " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                JalnerelLog.d(TAG, "onDiscoveryStarted: serviceType " + serviceType);
                isEeroDiscoveryActive = true;
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                JalnerelLog.d(TAG, "onDiscoveryStopped: serviceType " + serviceType);
                isEeroDiscoveryActive = false;
            }

            @Override
            public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
                JalnerelLog.d(TAG, "onServiceFound: service " + nsdServiceInfo.getServiceName());
                nsdManager.resolveService(nsdServiceInfo, resolveListener());
            }

            @Override
            public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
                JalnerelLog.d(TAG, "onServiceLost: service " + nsdServiceInfo.getServiceName());
            }
        };
    }

    /**
     * Returns true only when all three TXT checks pass. The "nn" value must equal the default
     * service name constant, ignoring case. The "vd" version must be at least 0.1.0. The "vo"
     * bytes, as hex, must equal a fixed value, ignoring case. A missing "nn" reads as empty and a
     * missing "vd" as 0.0.0, and any exception in the checks leaves the result false.
     */
    private boolean isEero(NsdServiceInfo nsdServiceInfo) {
        boolean isEeroYes = false;
        try {
            boolean isEeroName = new String((byte[]) nsdServiceInfo.getAttributes().getOrDefault("nn", "".getBytes()), StandardCharsets.UTF_8).equalsIgnoreCase(DEFAULT_EERO_SERVICE_NAME);
            boolean isSuitableEeroVersion =
                    Helpers.INSTANCE.versionGreaterThanOrEqualTo(
                            new String((byte[]) nsdServiceInfo.getAttributes().getOrDefault("vd", "0.0.0".getBytes()), StandardCharsets.UTF_8),
                            "0.1.0");
            boolean isEeroOuiPresent = me.jalnerel.jalnerel.homekitclient.crypto.Helpers.bytesToHexString(nsdServiceInfo.getAttributes().get("vo")).equalsIgnoreCase("1422db");

            isEeroYes = isSuitableEeroVersion && isEeroOuiPresent && isEeroName;
        } catch (Exception e) {
        }

        return isEeroYes;
    }

    /**
     * Turns a resolved service's TXT attributes into a ThreadScanResult, or returns null when
     * eui64 or md is absent. The pairing ID comes from the hex digits of eui64, and host, port and
     * name come from the service info.
     */
    private ThreadScanResult buildThreadScanResult(NsdServiceInfo nsdServiceInfo) {
        ThreadScanResult threadScanResult = null;
        byte[] eui64 = nsdServiceInfo.getAttributes().get("eui64");
        byte[] modelNameBase64 = nsdServiceInfo.getAttributes().get("md");

        if (eui64 != null && modelNameBase64 != null) {
            // Uppercases the text, then keeps only hex digits, so separators are dropped.
            // For example, "00:1A:2B" becomes "001A2B", which is three bytes.
            String formatted = new String(eui64).toUpperCase(Locale.ROOT).replaceAll("[^0-9A-F]", "");
            byte[] pairingId = me.jalnerel.jalnerel.homekitclient.crypto.Helpers.hexStringToByteArray(formatted);
            // The md bytes become the model name as text in the platform default charset.
            String modelName = new String(modelNameBase64);

            LightTalkScanResult.Version firmwareVersion = new LightTalkScanResult.Version(0, 0, 0);
            // srcvers must have exactly three dot-separated parts, such as "1.2.3"; otherwise the
            // firmware stays 0.0.0. A non-numeric part also leaves it at 0.0.0.
            if (nsdServiceInfo.getAttributes().get("srcvers") != null) {
                String[] split = new String(nsdServiceInfo.getAttributes().get("srcvers")).split("\\.");
                if (split.length == 3) {
                    try {
                        firmwareVersion = new LightTalkScanResult.Version(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
                    } catch (NumberFormatException exception) {
                        JalnerelLog.e(TAG, "invalid srcvers: " + exception.getMessage());
                    }
                }
            }

            threadScanResult = new ThreadScanResult(pairingId, modelName, firmwareVersion, nsdServiceInfo.getHost(), nsdServiceInfo.getPort(), nsdServiceInfo.getServiceName());
        }

        return threadScanResult;
    }

    /**
     * Each instance serves one resolve attempt. onResolveFailed schedules a retry with a fresh
     * instance, and onServiceResolved clears the name's failure count before building the result.
     */
    private NsdManager.ResolveListener resolveListener() {
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                String serviceName = nsdServiceInfo.getServiceName();
                JalnerelLog.e(TAG, "onResolveFailed with service name: " + serviceName + " and service type: " + nsdServiceInfo.getServiceType() + ". Error code is: " + errorCode);

                // The first failure for a name starts its count at 0, so that retry waits 400 ms
                // plus jitter.
                if (!resolveRetries.containsKey(serviceName)) {
                    resolveRetries.put(serviceName, 0);
                }

                int numberOfRetries = resolveRetries.get(serviceName);

                if (numberOfRetries < maxResolveRetries) {
                    int base = 400;
                    // For example, a count of 3 gives 400 << 3 = 3200 ms. The jitter below adds 0
                    // to 3199 ms, so the retry fires between 3200 and 6399 ms later.
                    int delay = base << numberOfRetries; // Doubles the delay with each retry

                    // Random jitter added on top of the backoff delay
                    Random rand = new Random();
                    int randomDelay = rand.nextInt(delay);

                    // Retry to resolve the service
                    handler.postDelayed(() -> nsdManager.resolveService(nsdServiceInfo, resolveListener()), delay + randomDelay);
                    // The count goes up when the retry is scheduled, so the sixth failure for a
                    // name finds 5, skips the retry and logs the permanent failure. The count
                    // stays at 5 until a successful resolve removes it, so later failures for that
                    // name also give up at once.
                    numberOfRetries += 1;
                    resolveRetries.put(serviceName, numberOfRetries);
                } else {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("THREAD_SCANNER", "unresolvable_mdns");
                    JalnerelLog.e(TAG, "onResolveFailed permanently for service name: " + serviceName + " and service type: " + nsdServiceInfo.getServiceType() + ". Error code is: " + errorCode);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                JalnerelLog.d(TAG, "onServiceResolved: service " + nsdServiceInfo.getServiceName() + " " +  nsdServiceInfo.getServiceType());
                // Clearing the count lets a later failure of this name start again from the 400 ms
                // delay.
                resolveRetries.remove(nsdServiceInfo.getServiceName());
                ThreadScanResult threadScanResult = buildThreadScanResult(nsdServiceInfo);

                // The network check runs even when buildThreadScanResult returned null, so a
                // _meshcop._udp service without eui64 or md can still set the flag.
                if (isEero(nsdServiceInfo)) {
                    SharedPreferenceHelpers.INSTANCE.putHasEeroNetwork(applicationContext, true);
                }

                if (threadScanResult != null) {
                    JalnerelLog.d(TAG, "onServiceResolved: accessoryScanResultFound " + threadScanResult);
                    accessoryScanResultFound(threadScanResult);
                } else {
                    JalnerelLog.e(TAG, "onServiceResolved: could not build thread scan result from service info "
                            + nsdServiceInfo.getServiceName());
                }
            }
        };
    }
}
