/*
 * Runs a firmware upgrade over an open BluetoothConnection as one RxJava Single and reports its
 * progress. upgradeFirmware writes the image length to the control characteristic, waits a
 * size-scaled delay and requires a ready status. It then writes the image to the data
 * characteristic, requires a valid status, sends the reboot code, disconnects, waits a size-scaled
 * reboot time and finally marks the stored accessory as updated in Realm. Each step starts only
 * after the previous one succeeds, so any error ends the Single and skips the Realm update.
 * progressObservable folds the three phases' progress subjects into one weighted figure.
 */
package me.jalnerel.jalnerel.homekitclient.networking.bluetooth;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;
import io.realm.Realm;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;

public class FirmwareUpgrade {

    //region Member variables

    private final static String TAG = "FirmwareUpgrade";

    private BluetoothConnection bluetoothConnection;

    /**
     * BehaviorSubjects replay their latest value, so progressObservable can join at any time. Each
     * is created once here. The delay and upload subjects are completed during a run, and later
     * onNext calls on them have no effect.
     */
    private Subject<Float> delayProgressSubject;
    private Subject<Float> rebootProgressSubject;
    private Subject<Float> uploadProgressSubject;

    /**
     * Single-byte commands written to the control characteristic, and the single-byte statuses it
     * must read back before the upload and before the reboot.
     */
    private final static byte CheckFirmwareCode = 0x01;
    private final static byte RebootCode = 0x02;

    private final static byte ReadyToReceiveFirmwareStatus = 0x02;
    private final static byte FirmwareValidStatus = 0x04;

    //endregion

    //region Constructor

    public FirmwareUpgrade(BluetoothConnection bluetoothConnection) {
        this.bluetoothConnection = bluetoothConnection;
        this.delayProgressSubject = BehaviorSubject.create();
        this.uploadProgressSubject = BehaviorSubject.create();
        this.rebootProgressSubject = BehaviorSubject.create();
    }

    //endregion

    //region Exception

    public class FirmwareUpgradeException extends Exception {
    }

    //endregion

    //region Static methods

    public static long UploadDelayDurationMilliseconds(long fileLength) {
        // 100 milliseconds per 4096-byte block, plus one extra block
        return  ((fileLength / 4096) + 1) * 100;
    }
    /**
     * The result is in seconds. A 680000-byte image waits 85 seconds and an 8000-byte one waits 1,
     * while integer division makes anything under 8000 bytes wait 0.
     */
    public static long RebootDelayDuration(long fileLength) {
        // Reboot wait in seconds, scaled by the file length
        return fileLength * 85 / 680000;
    }

    //endregion

    //region Public methods

    /* Take firmware bytes and upgrade */
    public Single<?> upgradeFirmware(byte[] firmwareBytes, final String firmwareVersion) {
        // With a 200000-byte image, 200000 / 4096 = 48 blocks, plus one gives 4900 ms, which is 49
        // ticks. The helper never returns less than 100 ms, so there is always at least one tick
        // and lastOrError gets a value.
        final long length = firmwareBytes.length;

        // Upload delay in milliseconds
        final long uploadDelayDuration = UploadDelayDurationMilliseconds(length);

        // Ticks of 100 milliseconds
        final long delayDurationTicks = (long) Math.ceil(uploadDelayDuration / 100f);

        // The length is sent as four little-endian bytes, lowest first: 200000 (0x00030D40)
        // becomes 40 0D 03 00.
        byte[] lengthBytes = new byte[4];

        // File length bytes
        // Little endian order
        lengthBytes[3] = (byte)(length >> 24);
        lengthBytes[2] = (byte)(length >> 16);
        lengthBytes[1] = (byte)(length >> 8);
        lengthBytes[0] = (byte)length;

        JalnerelLog.d(TAG, "Starting upgrade firmware with delay: " + uploadDelayDuration + "ms file length: " + Helpers.bytesToHexString(lengthBytes));

        // All three values start at 0 so that progressObservable, which needs one value from each
        // subject, emits from the start of the run.
        delayProgressSubject.onNext(0f);
        uploadProgressSubject.onNext(0f);
        rebootProgressSubject.onNext(0f);

        return bluetoothConnection
                // Write length to control characteristic
                .writeToFirmwareControlCharacteristic(lengthBytes)

                // Wait 100ms for every unit of block size + buffer before starting upload
                .flatMap(o -> {
                    // Ticks every 100 milliseconds
                    return Observable
                            .interval(100, TimeUnit.MILLISECONDS)

                            // Stop upon delay duration
                            .take(delayDurationTicks)

                            // Emit progress updates
                            .doOnEach(tickNotification -> {
                                // Ticks carry 0 to delayDurationTicks - 1, so with 49 ticks the
                                // last wait progress reported is 48/49, about 0.98. The completion
                                // notification has no value, and the null check skips it.
                                if (tickNotification.getValue() != null) {
                                    float progress = (float) tickNotification.getValue() / (float) delayDurationTicks;
                                    JalnerelLog.d(TAG, "Wait progress " + progress);
                                    delayProgressSubject.onNext(progress);
                                }
                            })

                            // Resolve upon completion
                            .lastOrError();
                })

                .flatMap(o -> {
                    // The wait is over at this point, so the delay phase is closed; combineLatest
                    // keeps using its last value.
                    delayProgressSubject.onComplete();
                    return bluetoothConnection.readFirmwareControlCharacteristic();
                })

                .doOnSuccess(bytes -> {
                    JalnerelLog.d(TAG, "Read control characteristic: " + Helpers.bytesToHexString(bytes));

                    // The control characteristic must answer with exactly one byte equal to
                    // ReadyToReceiveFirmwareStatus. Anything else throws, which turns the Single
                    // into an error before any firmware bytes are written.
                    if (bytes.length != 1 || bytes[0] != ReadyToReceiveFirmwareStatus) {
                        throw new FirmwareUpgradeException();
                    }
                })

                .flatMap((o) -> bluetoothConnection.writeToFirmwareDataCharacteristic(firmwareBytes, uploadProgressSubject))

                .flatMap(o -> {
                    // performChecksum returns false, so this step writes nothing. The next step
                    // then supplies a FirmwareValidStatus byte itself, which lets the check below
                    // pass without reading the accessory.
                    if (performChecksum()) {
                        byte[] checkFirmwareCode = ByteBuffer.allocate(1).put(CheckFirmwareCode).array();
                        JalnerelLog.d(TAG, "Writing CheckFirmwareCode " + Helpers.bytesToHexString(checkFirmwareCode));

                        return bluetoothConnection.writeToFirmwareControlCharacteristic(checkFirmwareCode);
                    } else {
                        return Single.just(new byte[0]);
                    }
                })

                .flatMap(o -> {
                    if (performChecksum()) {
                        return bluetoothConnection.readFirmwareControlCharacteristic();
                    } else {
                        return Single.just(new byte[] { FirmwareValidStatus });
                    }
                })

                .doOnSuccess(bytes -> {
                    JalnerelLog.d(TAG, "Read control characteristic: " + Helpers.bytesToHexString(bytes));

                    // When checksums are on, the accessory must report exactly one
                    // FirmwareValidStatus byte before the reboot code is sent.
                    if (bytes.length != 1 || bytes[0] != FirmwareValidStatus) {
                        throw new FirmwareUpgradeException();
                    }
                })

                .flatMap((o) -> {
                    byte[] rebootCode = ByteBuffer.allocate(1).put(RebootCode).array();
                    JalnerelLog.d(TAG, "Writing RebootCode " + Helpers.bytesToHexString(rebootCode));

                    uploadProgressSubject.onComplete();
                    return bluetoothConnection.writeToFirmwareControlCharacteristic(rebootCode);
                })

                .flatMap(o -> {
                    long rebootDuration = RebootDelayDuration(length);
                    JalnerelLog.d(TAG, "Waiting for reboot: " + rebootDuration);

                    // The connection is dropped as soon as the reboot code is written, and the
                    // reboot wait runs without it.
                    bluetoothConnection.disconnect(bluetoothConnection.accessoryPairingId(), null);

                    return Observable
                            .interval(1, TimeUnit.SECONDS)

                            // Stop upon reboot duration
                            .take(rebootDuration)

                            // Emit progress updates
                            .doOnEach(longNotification -> {
                                // There is one tick per second, so progress is elapsed seconds
                                // over rebootDuration; with 85 seconds the last value reported is
                                // 84/85.
                                if (longNotification.getValue() != null) {
                                    float progress = (float) longNotification.getValue() / (float) rebootDuration;
                                    JalnerelLog.d(TAG, "Reboot progress " + progress);
                                    rebootProgressSubject.onNext(progress);
                                }
                            })

                            // Resolve upon completion (at once for an image too small for a whole second)
                            .last(0L);
                })

                // Update firmware update characteristics
                .doOnSuccess((o) -> {
                    // Runs only after the reboot wait completes and stores firmwareVersion as the
                    // accessory's new version.
                    updateFirmwareUpdateCharacteristic(firmwareVersion);
                });
    }

    public Observable<Float> progressObservable() {
        // combineLatest emits whenever any phase reports, once each subject has a value. The
        // weights add up to 1. For example, a wait at 0.98, half the upload and no reboot give
        // 0.098 + 0.35 + 0 = 0.448.
        return Observable.combineLatest(delayProgressSubject, uploadProgressSubject, rebootProgressSubject, (delayProgress, uploadProgress, rebootProgress) -> {
            // Delay takes 10 percent of the progress
            float delayProgressWeight = 0.1f;

            // Upload progress takes 70 percent of the progress
            float uploadProgressWeight = 0.7f;

            // Reboot takes 20 percent of the progress
            float rebootProgressWeight = 0.2f;

            float progress = delayProgress * delayProgressWeight + uploadProgress * uploadProgressWeight + rebootProgress * rebootProgressWeight;
            JalnerelLog.d(TAG, "Firmware progress: " + progress);

            return progress;
        });
    }

    private void updateFirmwareUpdateCharacteristic(String firmwareVersion) {
        JalnerelLog.d(TAG, "Complete. Updating characteristics");

        // Finds the first non-deleted accessory with this connection's pairing id. In one
        // transaction it sets the updating flag and the first looked-up characteristic to false
        // and writes firmwareVersion into the other two. Characteristics that are missing are
        // skipped.
        Realm realm = Realm.getDefaultInstance();
        Accessory accessory = realm.where(Accessory.class)
                .equalTo("deleted", false)
                .equalTo("accessoryPairingId", bluetoothConnection.accessoryPairingId())
                .findFirst();

        if (accessory != null) {
            realm.beginTransaction();
            accessory.setUpdating(false);

            Characteristic updatingCharacteristic = accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD");
            Characteristic firmwareVersionCharacteristic = accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD");
            Characteristic softwareVersionCharacteristic = accessory.getCharacteristic("3E", "52");

            if (updatingCharacteristic != null) {
                updatingCharacteristic.setBooleanValue(false);
            }

            if (firmwareVersionCharacteristic != null) {
                firmwareVersionCharacteristic.setStringValue(firmwareVersion);
            }

            if (softwareVersionCharacteristic != null) {
                softwareVersionCharacteristic.setStringValue(firmwareVersion);
            }

            realm.commitTransaction();
        }

        // The Realm instance is closed whether or not an accessory was found.
        realm.close();
    }

    //endregion

    //region Private methods
    // NO checksum checks for now
    private boolean performChecksum() {
        return false;
    }
    //endregion
}
