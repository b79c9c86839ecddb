/*
 * Finds accessories with a Bluetooth LE scan and turns their advertisements into
 * BluetoothScanResult objects. startScanning sets isScanning, starts an RxAndroidBle scan filtered
 * on the manufacturer id CompanyId, and arms a timeout on the scanner's own handler thread that
 * calls stopScanning after ScanTimeout milliseconds. buildBluetoothScanResult parses each result
 * against the fixed byte layout in the constants region, and only results that parse reach
 * accessoryScanResultFound. stopScanning cancels the timeout, disposes the scan subscription and
 * clears isScanning, so the next startScanning opens a fresh scan.
 */
package me.jalnerel.jalnerel.homekitclient.networking.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.nio.charset.StandardCharsets;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanner;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkScanResult;

public class BluetoothScanner extends AccessoryScanner {
    //region Member variables
    private static final String TAG = "BluetoothScanner";

    private Disposable scanSubscription;
    private Runnable scanTimeoutRunnable;
    private Handler scanTimeoutHandler;

    /**
     * Shared by all scanners. InitializeRxBleClient creates it on the first call and returns the
     * same client after that, so a Context passed on later calls is not used.
     */
    private static RxBleClient RxBleClientSingleton;
    private RxBleClient rxBleClient;

    private boolean isScanning = false;

    private static final int ScanTimeout = 10000;
    //endregion

    //region Static methods
    public static RxBleClient InitializeRxBleClient(Context context) {
        if (RxBleClientSingleton == null) {
            RxBleClientSingleton = RxBleClient.create(context);
        }

        return RxBleClientSingleton;
    }
    //endregion

    //region Constructor

    public BluetoothScanner(RxBleClient rxBleClient) {
        // Each scanner starts its own handler thread, so the timeout runnable, and the
        // stopScanning call it makes, run on that thread rather than on the caller's.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        scanTimeoutHandler = new Handler(handlerThread.getLooper());

        this.rxBleClient = rxBleClient;
    }

    //endregion

    //region AccessoryScanner methods

    @Override
    public void startScanning() {
        // A second call while a scan is running is ignored, which keeps a single scan subscription
        // and a single timeout alive.
        if (isScanning) {
            return;
        }

        JalnerelLog.d(TAG, "startScanning of BluetoothScanner");
        isScanning = true;

        startBluetoothLeScanner();

        // Clearing any earlier post before posting again leaves at most one pending timeout. The
        // runnable is created only once, so removeCallbacks here and in stopScanning matches the
        // same instance.
        scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
        initializeScanTimeoutRunnable();

        scanTimeoutHandler.postDelayed(scanTimeoutRunnable, ScanTimeout);
    }

    @Override
    public void stopScanning() {
        JalnerelLog.d(TAG, "stopScanning of BluetoothScanner");

        scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);

        if (scanSubscription != null) {
            scanSubscription.dispose();
        }

        isScanning = false;
    }

    //endregion

    //region Scan methods
    private void startBluetoothLeScanner() {
        JalnerelLog.d(TAG, "startBluetoothLeScanner");

        // With an empty data array only the manufacturer id has to match, so every device
        // advertising CompanyId passes the filter. Default scan settings are used.
        ScanFilter scanFilter = new ScanFilter.Builder().setManufacturerData(CompanyId, new byte[] {}).build();
        ScanSettings scanSettings = new ScanSettings.Builder().build();

        Observable<ScanResult> scanObservable = rxBleClient.scanBleDevices(scanSettings, scanFilter);

        // If rxBleClient is not ready yet observe for changes
        if (rxBleClient.getState() != RxBleClient.State.READY) {
            // observeStateChanges emits only changes, so it is used only when the client is not
            // READY yet. switchMap starts a scan each time READY arrives. On any other state it
            // drops the running scan by switching to an empty stream until the client is READY
            // again.
            scanObservable = rxBleClient
                    .observeStateChanges()
                    .switchMap(state -> {
                        switch (state) {
                            case READY:
                                // Scan
                                return rxBleClient.scanBleDevices(scanSettings, scanFilter);
                            default:
                                return Observable.empty();
                        }
                    });
        }

        scanSubscription = scanObservable.subscribe(scanResult -> {
            scanResultFound(scanResult);
        }, throwable -> {
            // Only the error message reaches the listener. The scan ends with the error, but
            // isScanning stays true until stopScanning runs, at the latest from the pending
            // timeout.
            accessoryScannerListener.onScanError(throwable.getMessage());
        });
    }

    private void initializeScanTimeoutRunnable() {
        if (scanTimeoutRunnable == null) {
            scanTimeoutRunnable = () -> {
                stopScanning();
            };
        }
    }

    //endregion

    //region On Scan Result found

    private void scanResultFound(final ScanResult scanResult) {
        BluetoothScanResult bluetoothScanResult = buildBluetoothScanResult(scanResult);

        if (bluetoothScanResult != null) {
            accessoryScanResultFound(bluetoothScanResult);
        }
    }

    private BluetoothScanResult buildBluetoothScanResult(ScanResult scanResult) {

        // A result without a device, a scan record or CompanyId manufacturer data returns null,
        // which scanResultFound drops.
        if (scanResult.getBleDevice() == null ||
                scanResult.getScanRecord() == null ||
                scanResult.getScanRecord().getManufacturerSpecificData(CompanyId) == null) {
            return null;
        }

        byte[] advertisementData = scanResult.getScanRecord().getManufacturerSpecificData(CompanyId);

        // The pairing id ends at byte 18, so at least 19 bytes are needed; an 18-byte payload, for
        // example, returns null. This check also covers the model name and version bytes read
        // below, which all lie in bytes 0 to 10.
        if (advertisementData == null || advertisementData.length < AddressBytesStartIndex + AddressBytesLength) {
            return null;
        }

        byte[] pairingIdBytes = new byte[AddressBytesLength];
        byte[] modelNameBytes = new byte[ModelNameBytesLength];
        byte[] partnerModelNameBytes = new byte[PartnerModelBytesLength];
        String modelName;
        boolean isSmarterPartner = false;
        String partnerModel = null;

        System.arraycopy(advertisementData, AddressBytesStartIndex, pairingIdBytes, 0, AddressBytesLength);

        System.arraycopy(advertisementData, ModelNameBytesStartIndex, modelNameBytes, 0, ModelNameBytesLength);
        modelName = new String(modelNameBytes, StandardCharsets.US_ASCII);

        // A model name containing SMARTER_PARTNER_PREFIX means bytes 19 to 26 hold a partner
        // model. This branch therefore needs 27 bytes and returns null for a shorter payload.
        if (modelName.contains(SMARTER_PARTNER_PREFIX)) {
            if (advertisementData.length < PartnerModelBytesStartIndex + PartnerModelBytesLength) {
                return null;
            }

            System.arraycopy(advertisementData, PartnerModelBytesStartIndex, partnerModelNameBytes, 0, PartnerModelBytesLength);

            partnerModel = new String(partnerModelNameBytes, StandardCharsets.US_ASCII);
            // Zero-byte padding and other \p{C} characters are stripped and then spaces are
            // trimmed, so a partner model shorter than 8 bytes comes out without filler.
            partnerModel = partnerModel.replaceAll("\\p{C}", "").trim(); // Remove all non-printable chars

            JalnerelLog.d(TAG, "Smarter partner model: " + partnerModel);
            isSmarterPartner = true;
        }

        if (advertisementData != null && advertisementData.length >= AddressBytesStartIndex + AddressBytesLength) {
            // Bit 1 of byte 10 holds the paired flag. A flags byte of 0x02 gives paired and 0x01
            // gives not paired, since the mask keeps only that bit.
            boolean isPaired = ((advertisementData[IsPairedByteIndex] >>> IsPairedBitIndex) & 1) == 1;

            LightTalkScanResult.Version hardwareVersion = new LightTalkScanResult.Version(advertisementData[HardwareVersionBytesStartIndex], advertisementData[HardwareVersionBytesStartIndex + 1], advertisementData[HardwareVersionBytesStartIndex + 2]);

            // An advertised hardware version that formats as 0.3.6 is reported as 1.0.4 instead.
            // The replacement is built by splitting the string on dots and parsing each part.
            if (hardwareVersion.getFormattedVersion().equals("0.3.6")) {
                JalnerelLog.d(TAG, String.format("Hardware version hardcoding updating from %s to %s", "0.3.6", "1.0.4"));
                String hardcodedHardwareVersionString = "1.0.4";
                String[] versionNumbers = hardcodedHardwareVersionString.split("\\.");
                hardwareVersion = new LightTalkScanResult.Version(Integer.parseInt(versionNumbers[0]), Integer.parseInt(versionNumbers[1]), Integer.parseInt(versionNumbers[2]));
            }

            BluetoothScanResult scanResultToReturn;

            // Both branches build the same result and differ only in the model name: the partner
            // model replaces the four-character name when the prefix was found.
            if (isSmarterPartner) {
                scanResultToReturn = new BluetoothScanResult(
                        pairingIdBytes,
                        isPaired,
                        partnerModel,
                        new LightTalkScanResult.Version(advertisementData[FirmwareVersionBytesStartIndex], advertisementData[FirmwareVersionBytesStartIndex + 1], advertisementData[FirmwareVersionBytesStartIndex + 2]),
                        hardwareVersion,
                        scanResult.getBleDevice());
            } else {
                scanResultToReturn = new BluetoothScanResult(
                        pairingIdBytes,
                        isPaired,
                        modelName,
                        new LightTalkScanResult.Version(advertisementData[FirmwareVersionBytesStartIndex], advertisementData[FirmwareVersionBytesStartIndex + 1], advertisementData[FirmwareVersionBytesStartIndex + 2]),
                        hardwareVersion,
                        scanResult.getBleDevice());
            }

            return scanResultToReturn;
        }

        return null;
    }

    //endregion

    //region Constants

    private static final int CompanyId = 0x080b;

    /**
     * Byte layout of the manufacturer data: bytes 0-3 are the ASCII model name, 4-6 the firmware
     * version, 7-9 the hardware version, byte 10 the flags, 11-18 the pairing id and 19-26 the
     * partner model.
     */
    private static final int ModelNameBytesStartIndex = 0;
    private static final int ModelNameBytesLength = 4;

    private static final int FirmwareVersionBytesStartIndex = 4;
    private static final int FirmwareVersionBytesLength= 3;

    private static final int HardwareVersionBytesStartIndex = 7;
    private static final int HardwareVersionBytesLength= 3;

    private static final int AddressBytesStartIndex = 11;
    private static final int AddressBytesLength = 8;

    private static final int IsPairedByteIndex = 10;
    private static final int IsPairedBitIndex = 1;

    private static final String SMARTER_PARTNER_PREFIX = "NLM";

    private static final int PartnerModelBytesStartIndex = 19;
    private static final int PartnerModelBytesLength = 8;
    //endregion
}
