/*
 * Turns queued characteristic reads and writes into CoAP packets sent over a Bluetooth connection,
 * parses each response into commands, stores the returned values through the inherited update
 * methods, and reports the affected characteristics to a callback. readCharacteristics and
 * writeCharacteristics build several RxJava Singles: Bluetooth ones, plus firmware-update ones
 * that call a network service and may upload a firmware image. They zip them into one list of
 * characteristic ids. That list is reloaded from Realm as detached copies and passed to the
 * callback on the handler's thread. The packet layout depends on the device firmware version:
 * exactly "1.0.11" gets one command per packet, and other versions batch commands under a
 * version-dependent byte budget. registerForCharacteristicUpdates sends a CoAP observe request and
 * keeps storing values pushed in notifications.
 */
package me.jalnerel.jalnerel.homekitclient.networking.bluetooth;

import android.text.TextUtils;

import com.mbed.coap.exception.CoapException;
import com.mbed.coap.packet.CoapPacket;
import com.mbed.coap.packet.MessageType;
import com.mbed.coap.packet.Method;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kotlin.jvm.functions.Function1;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.networking.CharacteristicRequestCallback;
import me.jalnerel.jalnerel.homekitclient.networking.FirmwareUpdateRequest;
import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.CharacteristicAdapter;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Command;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Format;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkCharacteristicRequest;
import me.jalnerel.jalnerel.models.Characteristic;

public class BluetoothCharacteristicRequest extends LightTalkCharacteristicRequest {

    private static final String TAG = "BluetoothCharacteristicRequest";

    /**
     * Points to the same object as lightTalkConnection; this typed reference is used for the scan
     * result, notification listening and the firmware upgrader.
     */
    private BluetoothConnection bluetoothConnection;

    /**
     * These hold the subscriptions for notifications, the most recent read batch and the most
     * recent write batch; each new call overwrites the stored reference.
     */
    private Disposable notificationDisposable;
    private Disposable readDisposable;
    private Disposable writeDisposable;


    /**
     * Per-packet byte budgets for batched writes, chosen in queuedWritesBufferWithinLimits:
     * firmware at least 1.4.38 gets 1024, at least 1.4.34 gets 96, at least 1.3.16 gets 64, and
     * anything lower or an unknown version gets 32.
     */
    private static final int BYTE_LIMIT_MIN = 32;
    private static final int BYTE_LIMIT_1_3_16 = 64;
    private static final int BYTE_LIMIT_1_4_34 = 96;
    private static final int BYTE_LIMIT_1_4_38 = 1024;

    /**
     * Static, so every instance shares one service object; it is created lazily by whichever
     * firmware read or write runs first.
     */
    private static FirmwareUpdateCalls sFirmwareUpdateCalls;
    private FirmwareUpdateRequest firmwareRequest;
    private Disposable firmwareProgressDisposable;

    /**
     * The connection is stored both here and as the superclass's lightTalkConnection, and it is
     * also handed to the firmware request helper.
     */
    public BluetoothCharacteristicRequest(BluetoothConnection bluetoothConnection) {
        this.bluetoothConnection = bluetoothConnection;
        this.lightTalkConnection = bluetoothConnection;  // Pass BT connection to LightTalkCharacteristicRequest
        this.firmwareRequest = new FirmwareUpdateRequest(bluetoothConnection);
    }

    /**
     * Either builder may return null when it has nothing to send; only non-null Singles are
     * zipped, and their id lists are concatenated in order, Bluetooth first.
     */
    @Override
    public void readCharacteristics(List<WriteController.QueuedRead> queuedReads, final CharacteristicRequestCallback characteristicRequestCallback) {
        try {
            List<Single<List<String>>> singles = new ArrayList<>();
            Single<List<String>> bluetoothSingle = this.buildBluetoothReadSingle(queuedReads);
            Single<List<String>> firmwareSingle = this.buildFirmwareUpdateReadSingle(queuedReads);
            if (bluetoothSingle != null) {
                singles.add(bluetoothSingle);
            }
            if (firmwareSingle != null) {
                singles.add(firmwareSingle);
            }
            // Single.zip needs at least one source, so an empty batch is reported as a failure
            // instead of being subscribed.
            if (singles.size() > 0) {
                // Zip fails as a whole if any source fails, so one failed read sends the whole
                // batch to onErrorConsumer; success waits 10 ms before the consumer runs.
                readDisposable = Single.zip(singles, combineCharacteristicListsFunction())
                        .delay(10, TimeUnit.MILLISECONDS)
                        .subscribe(onSuccessConsumer(characteristicRequestCallback), onErrorConsumer(characteristicRequestCallback));
            } else {
                characteristicRequestCallback.onFailure(new IOException("No read command could be built"));
            }
        } catch (IOException e) {
            JalnerelLog.d(TAG, "Read characteristics failed: " + e.getMessage());
            characteristicRequestCallback.onFailure(e);
        }
    }

    /**
     * Mirrors readCharacteristics, but the Bluetooth side can yield several Singles (one per
     * packet) and the firmware side receives the callback only for its progress listeners.
     */
    @Override
    public void writeCharacteristics(List<WriteController.QueuedWrite> queuedWrites, final CharacteristicRequestCallback characteristicRequestCallback) {
        try {
            List<Single<List<String>>> singles = new ArrayList<>();
            List<Single<List<String>>> bluetoothSingle = this.buildBluetoothWriteSingle(queuedWrites);
            Single<List<String>> firmwareSingle = this.buildFirmwareUpdateWriteSingle(queuedWrites, characteristicRequestCallback);
            // Empty packets or batches produce null entries, which are dropped here before
            // zipping.
            bluetoothSingle.removeAll(Collections.singleton(null));
            if (!bluetoothSingle.isEmpty()) {
                singles.addAll(bluetoothSingle);
            }
            if (firmwareSingle != null) {
                singles.add(firmwareSingle);
            }
            if (singles.size() > 0) {
                writeDisposable = Single.zip(singles, combineCharacteristicListsFunction())
                        .delay(10, TimeUnit.MILLISECONDS)
                        .subscribe(onSuccessConsumer(characteristicRequestCallback), onErrorConsumer(characteristicRequestCallback));
            } else {
                characteristicRequestCallback.onFailure(new IOException("No write command could be built"));
            }
        } catch (IOException e) {
            JalnerelLog.d(TAG, "Write characteristics failed: " + e.getMessage());
            characteristicRequestCallback.onFailure(e);
        }
    }

    /**
     * On batching firmware, writes are split into packets under the byte budget and each packet
     * becomes one Single; on firmware 1.0.11 a single Single wraps one packet per write.
     */
    private List<Single<List<String>>> buildBluetoothWriteSingle(List<WriteController.QueuedWrite> queuedWrites) throws IOException {
        List<Single<List<String>>> singles = new ArrayList<>();

        if (this.supportsMultipleLightTalkCommandsPerPacket()) {
            List<List<WriteController.QueuedWrite>> queuedWritesBufferWithinLimits = queuedWritesBufferWithinLimits(queuedWrites);
            for (List<WriteController.QueuedWrite> qWrites : queuedWritesBufferWithinLimits) {
                singles.add(buildBluetoothSinglePacketWriteSingle(qWrites));
            }
        } else {
            singles.add(buildBluetoothMultiplePacketsWriteSingle(queuedWrites));
        }

        return singles;
    }

    @Override
    public void registerForCharacteristicUpdates(List<Characteristic> characteristics, final CharacteristicRequestCallback characteristicRequestCallback) {
        // The Observe option set to 0 makes this a CoAP observe registration on the "/nlltpdu"
        // resource.
        CoapPacket registrationPacket = new CoapPacket(Method.GET, MessageType.Confirmable, "/nlltpdu", new InetSocketAddress(0));
        registrationPacket.headers().setObserve(0);

        Random random = new Random();
        // nextInt(0xff00) yields 0 to 0xfeff, so adding 0x100 gives message ids from 0x100 to
        // 0xffff.
        registrationPacket.setMessageId(random.nextInt(0xff00) + 0x100);
        byte[] token = new byte[2];
        random.nextBytes(token);
        registrationPacket.setToken(token);

        // Notifications are only listened for after the registration write has succeeded; if the
        // write fails, the error handler below logs it and no stream is opened.
        notificationDisposable = bluetoothConnection.write(registrationPacket.toByteArray())
                .flatMapObservable((bytes) -> {
                    return bluetoothConnection.listenForNotifications();
                })
        .subscribe((bytes) -> {
            try {
                JalnerelLog.d(TAG, "registerForCharacteristicUpdates bytes received");
                // Each notification is parsed and stored; a parse failure is logged and the
                // subscription stays alive for later notifications.
                List<Command> commands = Command.ParseCommandCoapPacketBytes(bytes);
                updateReadCharacteristics(commands);
            } catch (CoapException e) {
                JalnerelLog.e(TAG, "Error parsing command bytes: " + e.getMessage());
                e.printStackTrace();
            }
        }, (throwable -> {
            JalnerelLog.d(TAG, "Error listening for notifications: " + throwable.getMessage());
        }));

    }

    /**
     * The choice between one packet and one packet per read follows the same firmware check used
     * for writes.
     */
    private Single<List<String>> buildBluetoothReadSingle(List<WriteController.QueuedRead> queuedReads) throws IOException {
        Single<List<String>> bluetoothSingle;
        if (this.supportsMultipleLightTalkCommandsPerPacket()) {
            bluetoothSingle = buildBluetoothSinglePacketReadSingle(queuedReads);
        } else {
            bluetoothSingle = buildBluetoothMultiplePacketsReadSingle(queuedReads);
        }
        return bluetoothSingle;
    }

    /**
     * Returns null when no queued write targets the firmware-update characteristic type.
     * Otherwise, on success it emits the ids of those matching writes, not of characteristics
     * returned by the device.
     */
    private Single<List<String>> buildFirmwareUpdateWriteSingle(List<WriteController.QueuedWrite> queuedWrites, final CharacteristicRequestCallback characteristicRequestCallback) {
        List<String> firmwareUpdateCharacteristicIds = new ArrayList<>();
        List<Function1> progressListeners = new ArrayList<>();
        // Filter queuedWrites for firmware update ones
        for (WriteController.QueuedWrite queuedWrite : queuedWrites) {
            // Writes without a characteristic are skipped; only the one fixed type string selects
            // firmware-update writes, and their progress listeners are collected for the upgrade.
            if (queuedWrite.getCharacteristic() != null &&
                    "A18E1902-CFA1-4D37-A10F-0071CEEEEEBD".equals(queuedWrite.getCharacteristic().getType())) {
                firmwareUpdateCharacteristicIds.add(queuedWrite.getCharacteristicId());
                Function1 progressListener = queuedWrite.getProgressListener();
                if (progressListener != null) {
                    progressListeners.add(progressListener);
                }
            }
        }
        if (firmwareUpdateCharacteristicIds.size() > 0) {
            FirmwareUpdateRequestBody requestBody = firmwareRequest.buildFirmwareUpdateRequestBody();
            if (sFirmwareUpdateCalls == null) {
                sFirmwareUpdateCalls = firmwareRequest.getFirmwareUpdateCalls();
            }
            // This catch only sees exceptions thrown while assembling the chain; failures after
            // subscription travel down the Single to doOnError and then to the zip's error path.
            try {
                return sFirmwareUpdateCalls.fetchFirmwareUpdate(requestBody)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .flatMap(firmwareUpdateResponse -> {
                            FirmwareUpgrade firmwareUpgrade = new FirmwareUpgrade(bluetoothConnection);
                            // Progress is throttled to at most one event per second, and each
                            // update is passed to every collected listener.
                            firmwareProgressDisposable = firmwareUpgrade.progressObservable()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe((Float progress) -> {
                                        // Call listeners
                                        for (Function1 progressListener : progressListeners) {
                                            // Each listener is wrapped separately, so one listener
                                            // that throws does not stop the others or end the
                                            // progress subscription.
                                            try {
                                                progressListener.invoke(progress);
                                            } catch (Exception e) {
                                                JalnerelLog.e(TAG, "Error invoking progress listener: " + e.getMessage());
                                            }
                                        }
                                    });
                            // The firmware image is downloaded synchronously inside flatMap, which
                            // runs on the io scheduler because of observeOn, and then handed to
                            // the upgrader with the new version string.
                            return firmwareUpgrade.upgradeFirmware(
                                    readBytesFromUrl(firmwareUpdateResponse.body().getFirmwareFileUrl()),
                                    firmwareUpdateResponse.body().getNewFirmwareVersion()
                            ).doOnSuccess(bytes -> {
                                JalnerelLog.d(TAG, "Completed firmware update inner request");
                            });
                        })
                        .doAfterSuccess(bytes -> {
                            JalnerelLog.d(TAG, "Completed firmware update full request");
                        })
                        .doOnError((error) -> { JalnerelLog.d(TAG, "Firmware update request failed: " + error.getMessage()); })
                        .map(bytes -> firmwareUpdateCharacteristicIds);
            } catch (Exception e) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("FIRMWARE_UPDATE", "error checking for essential firmware update");
                JalnerelLog.wrapToBeTraceable(e).printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Triggers a firmware-update check only when a queued read targets one of the two fixed
     * firmware type strings. The ids it emits come from updateFirmwareUpdateCharacteristics, not
     * from the filtered list.
     */
    private Single<List<String>> buildFirmwareUpdateReadSingle(List<WriteController.QueuedRead> queuedReads) {
        List<String> firmwareUpdateCharacteristicIds = new ArrayList<>();
        // Filter queuedReads for firmware update ones
        for (WriteController.QueuedRead queuedRead : queuedReads) {
            // Reads carry only an id, so the characteristic is looked up in Realm to learn its
            // type; ids not found there are ignored.
            Characteristic characteristic = findCharacteristicFromRealm(queuedRead.getCharacteristicId());
            if (characteristic != null &&
                    ("A18E1904-CFA1-4D37-A10F-0071CEEEEEBD".equals(characteristic.getType()) ||
                    "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD".equals(characteristic.getType())  ) ) {
                firmwareUpdateCharacteristicIds.add(characteristic.getUuid());
            }
        }
        if (firmwareUpdateCharacteristicIds.isEmpty()) {
            return null;
        }
        FirmwareUpdateRequestBody requestBody = firmwareRequest.buildFirmwareUpdateRequestBody();
        if (sFirmwareUpdateCalls == null) {
            sFirmwareUpdateCalls = firmwareRequest.getFirmwareUpdateCalls();
        }
        try {
            return sFirmwareUpdateCalls.fetchFirmwareUpdate(requestBody)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map(firmwareUpdateResponse -> {
                        if (firmwareUpdateResponse.body() != null) {
                            JalnerelLog.d(TAG, "fetchFirmwareUpdate response: " + firmwareUpdateResponse.body());
                        }
                        // The response body is handed to the firmware request helper together with
                        // the shared service object, and the ids of the characteristics it returns
                        // become this Single's result.
                        List<Characteristic> characteristics = firmwareRequest.updateFirmwareUpdateCharacteristics(firmwareUpdateResponse.body(), sFirmwareUpdateCalls);
                        return this.getCharacteristicIds(characteristics);
                    });
        } catch (Exception e) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("FIRMWARE_UPDATE", "error checking for essential firmware update");
            JalnerelLog.wrapToBeTraceable(e).printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole resource at the URL into memory and blocks the calling thread until the
     * stream ends; the stream is closed even if a read throws.
     */
    private byte[] readBytesFromUrl(String urlString) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try (InputStream inputStream = new URL(urlString).openStream()) {
            int n;
            byte[] buf = new byte[4096];

            // The loop stops when read returns 0 or -1.
            while ((n = inputStream.read(buf)) > 0) {
                byteArrayOutputStream.write(buf, 0, n);
            }
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns null when no read could be turned into a command, which readCharacteristics treats
     * as no Bluetooth work.
     */
    private Single<List<String>> buildBluetoothSinglePacketReadSingle(List<WriteController.QueuedRead> queuedReads) throws IOException {
        Single<List<String>> bluetoothSingle = null;
        List<Command> readCommands = new ArrayList<>();

        for (WriteController.QueuedRead queuedRead : queuedReads) {
            try {
                Characteristic characteristic = findCharacteristicFromRealm(queuedRead.getCharacteristicId());
                if (characteristic != null) {
                    // Reads whose characteristic is missing or whose endpoint is unknown are left
                    // out without failing the rest of the batch.
                    Command readCommand = CharacteristicAdapter.BuildCommandFromCharacteristic(characteristic);
                    readCommands.add(readCommand);
                    JalnerelLog.d(TAG, "Reading command: " + readCommand.toString());
                }
            } catch (CharacteristicAdapter.UnknownEndpointException e) {
                JalnerelLog.e(TAG, "UnknownEndpointException for queued read: " + e.getMessage());
            }
        }
        if (readCommands.size() > 0) {
            // All read commands travel in one GET packet, so the device answers them in one
            // response, which is parsed back into commands.
            byte[] bytesToWrite = Command.BuildCommandCoapPacketBytes(Method.GET, readCommands);
            JalnerelLog.d(TAG, "SinglePacketReadSingle: readCharacteristics Writing bytes: " + Helpers.bytesToHexString(bytesToWrite));
            bluetoothSingle = bluetoothConnection.write(bytesToWrite)
                    .map((readBytes) -> {
                        List<Command> readResponseCommands = Command.ParseCommandCoapPacketBytes(readBytes);
                        // Values from the response are stored first, and then only the ids of the
                        // updated characteristics are emitted.
                        List<Characteristic> characteristics = updateReadCharacteristics(readResponseCommands);
                        return getCharacteristicIds(characteristics);
                    });
        }

        return bluetoothSingle;
    }

    /**
     * One GET packet per read, each with its own Single; the results are zipped into one id list,
     * and a failure in any packet fails the whole read.
     */
    private Single<List<String>> buildBluetoothMultiplePacketsReadSingle(List<WriteController.QueuedRead> queuedReads) throws IOException {
        List<Single<List<String>>> singles = new ArrayList<>();

        for (WriteController.QueuedRead queuedRead : queuedReads) {
            try {
                Characteristic characteristic = findCharacteristicFromRealm(queuedRead.getCharacteristicId());
                if (characteristic != null) {
                    Command readCommand = CharacteristicAdapter.BuildCommandFromCharacteristic(characteristic);
                    byte[] bytesToWrite = Command.BuildCommandCoapPacketBytes(Method.GET, Collections.singletonList(readCommand));
                    JalnerelLog.d(TAG, "Reading command: " + readCommand.toString());
                    JalnerelLog.d(TAG, "MultiplePacketsReadSingle: readCharacteristics Writing bytes: " + Helpers.bytesToHexString(bytesToWrite));
                    singles.add(bluetoothConnection.write(bytesToWrite)
                            .map((readBytes) -> {
                                List<Command> readResponseCommands = Command.ParseCommandCoapPacketBytes(readBytes);
                                List<Characteristic> characteristics = updateReadCharacteristics(readResponseCommands);
                                return getCharacteristicIds(characteristics);
                            })
                    );
                }
            } catch (CharacteristicAdapter.UnknownEndpointException e) {
                JalnerelLog.e(TAG, "UnknownEndpointException for queued read: " + e.getMessage());
            }
        }

        // Returns null instead of zipping an empty list, since zip needs at least one source.
        return singles.size() > 0 ? Single.zip(singles, combineCharacteristicListsFunction()) : null;
    }

    /**
     * Builds one POST packet from every write in this packet group and returns null if none could
     * be encoded; that null is later removed in writeCharacteristics.
     */
    private Single<List<String>> buildBluetoothSinglePacketWriteSingle(List<WriteController.QueuedWrite> queuedWrites) throws IOException {
        Single<List<String>> bluetoothSingle = null;
        List<Command> writeCommands = new ArrayList<>();

        StringBuilder characteristicTypes = new StringBuilder();
        for (WriteController.QueuedWrite queuedWrite : queuedWrites) {
            Characteristic characteristic = queuedWrite.getCharacteristic();
            if (characteristic != null) {
                characteristicTypes.append(characteristic.getType()).append(", ");
            }
        }
        JalnerelLog.d(TAG, "Writing command characteristics in one packet: " + characteristicTypes);

        // Writes with an unknown endpoint or format are logged and dropped, and the rest of the
        // packet is still sent.
        for (WriteController.QueuedWrite queuedWrite : queuedWrites) {
            try {
                Command writeCommand = CharacteristicAdapter.BuildCommandFromQueuedWrite(queuedWrite);
                writeCommands.add(writeCommand);
                JalnerelLog.d(TAG, "Writing command: " + writeCommand.toString());
            } catch (CharacteristicAdapter.UnknownEndpointException | Format.UnknownFormatException e) {
                JalnerelLog.e(TAG, "UnknownEndpointException for queued write: " + e.getMessage());
            }
        }

        if (writeCommands.size() > 0) {
            // Commands are put in Command's natural order before encoding.
            Collections.sort(writeCommands);
            byte[] bytesToWrite = Command.BuildCommandCoapPacketBytes(Method.POST, writeCommands);
            bluetoothSingle = bluetoothConnection.write(bytesToWrite)
                    .map((readBytes) -> {
                        JalnerelLog.d(TAG, "Read bytes: " + Helpers.bytesToHexString(readBytes));
                        List<Command> readCommands = Command.ParseCommandCoapPacketBytes(readBytes);
                        // Response commands whose endpoint is "ci" are split off and stored as
                        // read values; all other responses go through the write-update path.
                        List<Command> ciCommands = readCommands.stream().filter(command -> command.getEndpoint().equals("ci")).collect(Collectors.toList());
                        readCommands.removeAll(ciCommands);

                        List<String> characteristicIds = new ArrayList<>();
                        if (!ciCommands.isEmpty()) {
                            JalnerelLog.d(TAG,"Get Characteristic IDs for CI Commands");
                            List<Characteristic> characteristics = updateReadCharacteristics(ciCommands);
                            characteristicIds.addAll(getCharacteristicIds(characteristics));
                        }
                        if (!readCommands.isEmpty()) {
                            // The two-argument overload uses the remaining responses both as
                            // responses and as the full command list.
                            characteristicIds.addAll(updateWrittenCharacteristicsFromCommands(readCommands, queuedWrites));
                        }

                        return characteristicIds;
                    });
        }

        return bluetoothSingle;
    }

    /**
     * Used for firmware 1.0.11: each write becomes its own POST packet, and its response is
     * matched against exactly the command and queued write that produced it.
     */
    private Single<List<String>> buildBluetoothMultiplePacketsWriteSingle(List<WriteController.QueuedWrite> queuedWrites) throws IOException {
        List<Single<List<String>>> singles = new ArrayList<>();

        for (WriteController.QueuedWrite queuedWrite : queuedWrites) {
            try {
                Command writeCommand = CharacteristicAdapter.BuildCommandFromQueuedWrite(queuedWrite);
                JalnerelLog.d(TAG, "Writing command: " + writeCommand.toString());
                byte[] bytesToWrite = Command.BuildCommandCoapPacketBytes(Method.POST, Collections.singletonList(writeCommand));
                singles.add(bluetoothConnection.write(bytesToWrite)
                        .map((readBytes) -> {
                            JalnerelLog.d(TAG, "Response bytes: " + Helpers.bytesToHexString(readBytes));
                            List<Command> readResponseCommands = Command.ParseCommandCoapPacketBytes(readBytes);
                            // The sent command is passed as the full command list, so its own
                            // write-response flag decides whether the queued write is applied
                            // locally.
                            return updateWrittenCharacteristicsFromCommands(readResponseCommands, Collections.singletonList(writeCommand), Collections.singletonList(queuedWrite));
                        }));
            } catch (CharacteristicAdapter.UnknownEndpointException | Format.UnknownFormatException e) {
                JalnerelLog.e(TAG, "UnknownEndpointException for queued write: " + e.getMessage());
            }
        }

        return singles.size() > 0 ? Single.zip(singles, combineCharacteristicListsFunction()) : null;
    }

    /**
     * Adds one write to the current packet and returns the updated running byte count. The caller
     * has already added this write's cost to totalBytesAdded.
     */
    private long addCommandToPacket(List<List<WriteController.QueuedWrite>> writePackets, WriteController.QueuedWrite queuedWrite, long totalBytesAdded, int packetIndex, int packetLimit) {
        // Overflow is strictly greater than the limit. With limit 32 and writes costing 10 each,
        // totals go 10, 20, 30 in the first packet; the fourth brings it to 40, so a new packet
        // opens and the count restarts at 10.
        if (totalBytesAdded > packetLimit){
            writePackets.add(new ArrayList<>());
            // The count restarts at just this write's cost, since it is the first entry of the new
            // packet.
            totalBytesAdded = queuedWrite.getByteLength() +  Float.valueOf(queuedWrite.getFloatValue()).toString().length() +  Long.valueOf(queuedWrite.getLongValue()).toString().length();
            packetIndex += 1;
        }

        // A duplicate is not added anywhere, and its cost is taken back out, so the count reflects
        // only added writes.
        if (!packetContainsCommand(writePackets, queuedWrite)){
            writePackets.get(packetIndex).add(queuedWrite);
        }
        else{
            totalBytesAdded -= queuedWrite.getByteLength() +  Float.valueOf(queuedWrite.getFloatValue()).toString().length() +  Long.valueOf(queuedWrite.getLongValue()).toString().length();
        }

        return totalBytesAdded;

    }

    /**
     * Splits writes into groups that each fit the byte budget for the current firmware. If the
     * first write alone costs more than the budget, the first group stays empty, which later gives
     * a null Single that is dropped.
     */
    private List<List<WriteController.QueuedWrite>> queuedWritesBufferWithinLimits(List<WriteController.QueuedWrite> queuedWrites) {
        List<List<WriteController.QueuedWrite>> writePackets = new ArrayList<>();
        writePackets.add(new ArrayList<>());
        int packetIndex = 0;
        long totalBytes = 0;

        for (WriteController.QueuedWrite queuedWrite : queuedWrites) {
            // A write's cost is its byte length plus the lengths of its float and long values
            // written as text. For example, byte length 4, float 0.5 ("0.5") and long 100 ("100")
            // give 4 + 3 + 3 = 10.
            totalBytes += queuedWrite.getByteLength() +  Float.valueOf(queuedWrite.getFloatValue()).toString().length() +  Long.valueOf(queuedWrite.getLongValue()).toString().length();
            // The firmware version is read from the scan result on each pass; when there is no
            // scan result or no version, the smallest budget applies.
            String currentFirmwareVersion = bluetoothConnection.getBluetoothScanResult() != null ? bluetoothConnection.getBluetoothScanResult().formattedFirmwareVersionString() : null;

            if (currentFirmwareVersion != null && me.jalnerel.jalnerel.Helpers.INSTANCE.versionGreaterThanOrEqualTo(currentFirmwareVersion,"1.4.38")){
                totalBytes = addCommandToPacket(writePackets, queuedWrite, totalBytes, packetIndex, BYTE_LIMIT_1_4_38);
            }
            else if (currentFirmwareVersion != null && me.jalnerel.jalnerel.Helpers.INSTANCE.versionGreaterThanOrEqualTo(currentFirmwareVersion,"1.4.34")){
                totalBytes = addCommandToPacket(writePackets, queuedWrite, totalBytes, packetIndex, BYTE_LIMIT_1_4_34);
            }
            else if (currentFirmwareVersion != null && me.jalnerel.jalnerel.Helpers.INSTANCE.versionGreaterThanOrEqualTo(currentFirmwareVersion,"1.3.16")){
                totalBytes = addCommandToPacket(writePackets, queuedWrite, totalBytes, packetIndex, BYTE_LIMIT_1_3_16);
            }
            else{
                totalBytes = addCommandToPacket(writePackets, queuedWrite, totalBytes, packetIndex, BYTE_LIMIT_MIN);
            }
            // Keep adding to the most recently opened packet
            packetIndex = writePackets.size() - 1;
        }

        JalnerelLog.d(TAG, "Total bytes in queued write: " + String.valueOf(totalBytes));
        return writePackets;
    }

    /**
     * Searches every packet built so far, not only the current one. A write counts as already
     * present when it is for the same accessory object (compared by reference) and has an equal
     * characteristic type.
     */
    private boolean packetContainsCommand(List<List<WriteController.QueuedWrite>> writePackets, WriteController.QueuedWrite queuedWrite) {
        for (List<WriteController.QueuedWrite> packet : writePackets) {
            for (WriteController.QueuedWrite packetWrite : packet) {
                Characteristic packetCharacteristic = packetWrite.getCharacteristic();
                Characteristic queuedWriteCharacteristic = queuedWrite.getCharacteristic();
                // Writes with no characteristic on either side never match, so they are always
                // added; TextUtils.equals also treats two null types as equal.
                if (packetCharacteristic != null && queuedWriteCharacteristic != null &&
                        packetWrite.getAccessory() == queuedWrite.getAccessory() && TextUtils.equals(packetCharacteristic.getType(), queuedWriteCharacteristic.getType()))
                        return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when the scan result reports exactly "1.0.11"; a missing scan result or
     * version counts as supporting batching.
     */
    private boolean supportsMultipleLightTalkCommandsPerPacket() {
        if (bluetoothConnection.getBluetoothScanResult() == null
                || bluetoothConnection.getBluetoothScanResult().formattedFirmwareVersionString() == null
                || !bluetoothConnection.getBluetoothScanResult().formattedFirmwareVersionString().equals("1.0.11")) {
            return true;
        }
        return false;
    }

    /**
     * Keeps input order and duplicates, one uuid per characteristic.
     */
    private List<String> getCharacteristicIds(List<Characteristic> characteristics) {
        List<String> characteristicIds = new ArrayList<>();
        for (Characteristic characteristic : characteristics) {
            characteristicIds.add(characteristic.getUuid());
        }
        return characteristicIds;
    }

    /**
     * Runs on the handler's thread, opening and closing its own default Realm there. Ids with no
     * stored match are skipped, so the result can be shorter than the input.
     */
    private List<Characteristic> getCharacteristics(List<String> characteristicIds) {
        List<Characteristic> characteristics = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        for (String characteristicId : characteristicIds) {
            Characteristic characteristic = realm.where(Characteristic.class).equalTo("uuid", characteristicId).findFirst();
            if (characteristic != null) {
                if (characteristic.getByteArrayValue() != null) {
                    JalnerelLog.d(TAG, "Characteristic " + characteristicId + " byte array value: " + Helpers.bytesToHexString(characteristic.getByteArrayValue()));
                }
                characteristics.add(characteristic);
            }
        }

        // Copies are detached from Realm so they stay readable after the instance is closed on the
        // next line.
        List<Characteristic> detachedCharacteristics = realm.copyFromRealm(characteristics);
        realm.close();
        return detachedCharacteristics;
    }

    /**
     * Zip hands results over as an Object array; every list is concatenated in source order and
     * anything else is ignored. Nested zips (per-packet results inside the batch zip) therefore
     * flatten into one id list.
     */
    private Function<Object[], List<String>> combineCharacteristicListsFunction() {
        return objects -> {
            List<String> allCharacteristicIds = new ArrayList<>();
            for (Object object: objects) {
                if (object instanceof List) {
                    //noinspection unchecked
                    allCharacteristicIds.addAll((List<String>)object);
                }
            }
            return allCharacteristicIds;
        };
    }

    /**
     * The log line runs when the consumer is built, not when a result arrives.
     */
    private Consumer<List<String>> onSuccessConsumer(final CharacteristicRequestCallback characteristicRequestCallback) {
        JalnerelLog.d(TAG, "onSuccessConsumer triggered");
        // Posting to handler moves the Realm reload and the callback off the Rx thread. An
        // exception from the lookup or the callback is logged and not passed to onFailure.
        return characteristicIds -> handler.post(() -> {
            try {
                List<Characteristic> characteristics = getCharacteristics(characteristicIds);
                characteristics.stream().forEach( c -> JalnerelLog.d(TAG,"Calling characteristicRequestCallback.onSuccess: " + c.getType()));
                characteristicRequestCallback.onSuccess(characteristics);
            }
            catch(Exception e) {
                JalnerelLog.e(TAG, "Error calling characteristicRequestCallback.onSuccess: " + e);
            }
        });
    }

    /**
     * Like onSuccessConsumer, this logs when it is built and delivers on the handler's thread; the
     * error reaches the callback wrapped in a new Exception.
     */
    private Consumer<Throwable> onErrorConsumer(final CharacteristicRequestCallback characteristicRequestCallback) {
        JalnerelLog.d(TAG, "onErrorConsumer triggered");
        return throwable -> handler.post(() -> {
                    try {
                        JalnerelLog.d(TAG, "Calling characteristicRequestCallback.onFailure: " + throwable.getMessage());
                        characteristicRequestCallback.onFailure(new Exception(throwable));
                    } catch (Exception e) {
                        JalnerelLog.e(TAG, "Error calling characteristicRequestCallback.onFailure: " + e);
                        e.printStackTrace();
                    }
                }
        );
    }

    /**
     * For a packet's response alone: the response list serves as both the responses and the full
     * command list.
     */
    private List<String> updateWrittenCharacteristicsFromCommands(List<Command> readResponseCommands, List<WriteController.QueuedWrite> queuedWrites)  throws Exception {
        return updateWrittenCharacteristicsFromCommands(readResponseCommands, readResponseCommands, queuedWrites);
    }

    /**
     * Responses that carry a write response are stored through updateReadCharacteristics. Commands
     * in allCommands without one are passed with the queued writes to
     * updateWrittenCharacteristics. Both result lists are merged into one id list.
     */
    private List<String> updateWrittenCharacteristicsFromCommands(List<Command> responseCommands, List<Command> allCommands, List<WriteController.QueuedWrite> queuedWrites) {
        List<Command> writeCommands = new ArrayList<>();
        List<Command> readCommands = new ArrayList<>();

        for (Command response : responseCommands) {
            if (response.hasWriteResponse()) {
                writeCommands.add(response);
            }
        }

        for (Command command : allCommands) {
            if (!command.hasWriteResponse()) {
               readCommands.add(command);
            }
        }

        // The write-side list comes first and the stored response values are appended to it, so
        // ids from updateWrittenCharacteristics lead the result.
        List<Characteristic> characteristics = updateWrittenCharacteristics(queuedWrites, readCommands);
        characteristics.addAll(updateReadCharacteristics(writeCommands));
        return getCharacteristicIds(characteristics);
    }
}
