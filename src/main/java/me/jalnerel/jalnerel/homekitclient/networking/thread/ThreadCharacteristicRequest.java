/*
 * Reads and writes accessory characteristics over a ThreadConnection. Queued reads and writes
 * become commands, which are packed into one payload and sent through the connection's control
 * channel in chunks of at most 1024 bytes. The public async methods run the synchronous ones on a
 * single-thread executor owned by each instance, so one instance's requests never overlap, and
 * they report back through the inherited handler. Results cross threads only as characteristic
 * UUIDs, which are looked up again in Realm as detached copies just before the callback runs. A
 * read that names one of two firmware characteristic types also triggers a blocking
 * firmware-update check, and its results are appended to the read results.
 */
package me.jalnerel.jalnerel.homekitclient.networking.thread;

import com.mbed.coap.exception.CoapException;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.CharacteristicRequest;
import me.jalnerel.jalnerel.homekitclient.networking.CharacteristicRequestCallback;
import me.jalnerel.jalnerel.homekitclient.networking.FirmwareUpdateRequest;
import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.FirmwareUpdateCalls;
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.FirmwareUpdateRequestBody;
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.FirmwareUpdateResponse;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.CharacteristicAdapter;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Command;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Format;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkCharacteristicRequest;
import me.jalnerel.jalnerel.models.Characteristic;

public class ThreadCharacteristicRequest extends LightTalkCharacteristicRequest {
    private FirmwareUpdateRequest firmwareRequest;
    private ThreadConnection threadConnection;
    /**
     * Single worker thread per instance, so the read and write jobs of one instance run one after
     * another in the order they were submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Static, so every instance shares it. It is filled on first use from whichever instance first
     * needs a firmware check, and later instances reuse it instead of their own firmwareRequest's
     * calls.
     */
    private static FirmwareUpdateCalls sFirmwareUpdateCalls;
    /**
     * Largest chunk size, in bytes, sent per control request.
     */
    private static final int KILOBYTE = 1024;

    private static final String TAG = "ThreadCharacteristicRequest";

    /**
     * This class's field, the inherited lightTalkConnection and the firmware request all point at
     * the same connection, so every path in this class talks over it.
     */
    public ThreadCharacteristicRequest(ThreadConnection threadConnection) {
        this.threadConnection = threadConnection;
        super.lightTalkConnection = threadConnection;
        firmwareRequest = new FirmwareUpdateRequest(threadConnection);
    }

    @Override
    public void readCharacteristics(final List<WriteController.QueuedRead> queuedReads, final CharacteristicRequestCallback characteristicRequestCallback) {
        // The whole read runs on the executor thread, including the blocking firmware check; only
        // the callback is posted to the handler.
        executor.execute(() -> {
            try {
                List<Characteristic> readCharacteristics = readCharacteristicsSynchronous(queuedReads);
                // Read for firmware updates if needed
                List<Characteristic> firmwareCharacteristics = readForFirmwareUpgrade(queuedReads);

                // Both lists are empty when no command could be built, when every control response
                // was empty (the connection turns its failed-encryption reply into an empty
                // array), and no firmware check ran. This case is reported as an encryption
                // failure.
                if ((readCharacteristics == null || readCharacteristics.isEmpty()) && (firmwareCharacteristics == null || firmwareCharacteristics.isEmpty())) {
                    handler.post(() -> characteristicRequestCallback.onFailure(new CharacteristicRequest.FailedEncryptionException("readCharacteristics: Error updating accessory from command due to an encryption failure")));
                } else {
                    // The read characteristics are already detached copies; a new list lets the
                    // firmware characteristics be appended to it.
                    List<Characteristic> characteristics = new ArrayList<>(readCharacteristics);
                    if (firmwareCharacteristics != null){
                        characteristics.addAll(firmwareCharacteristics);
                    }
                    // Only UUIDs are carried into the delayed callback. The Characteristic objects
                    // are fetched again from Realm on the handler's thread when the callback runs,
                    // 10 ms later.
                    List<String> characteristicsIds = getCharacteristicIdsFromCharacteristics(characteristics);
                    handler.postDelayed(() -> characteristicRequestCallback.onSuccess(getCharacteristicsFromCharacteristicIds(characteristicsIds)), 10);
                }
            } catch (Exception error) {
                // Any exception ends up as onFailure on the handler, including one thrown from the
                // firmware check's blockingGet.
                error.printStackTrace();
                handler.post(() -> characteristicRequestCallback.onFailure(error));
            }
        });
    }

    @Override
    public void registerForCharacteristicUpdates(List<Characteristic> characteristics, CharacteristicRequestCallback characteristicRequestCallback) {
    }

    @Override
    public void writeCharacteristics(final List<WriteController.QueuedWrite> queuedWrites, final CharacteristicRequestCallback characteristicRequestCallback) {
        // This runs on the calling thread before the job is queued. Managed Realm objects are tied
        // to the thread whose Realm loaded them, so the queued writes are given unmanaged copies
        // that the executor thread can read.
        copyRealmObjectsInQueuedWrites(queuedWrites);
        executor.execute(() -> {
            try {
                List<Characteristic> writtenCharacteristics = writeCharacteristicsSynchronous(queuedWrites);
                // An empty result is reported as an encryption failure rather than a success,
                // whether no command could be built or every response was empty.
                if (writtenCharacteristics == null || writtenCharacteristics.isEmpty()) {
                    handler.post(() -> characteristicRequestCallback.onFailure(new CharacteristicRequest.FailedEncryptionException("writeCharacteristics: Error updating accessory from command due to an encryption failure")));
                } else {
                    List<String> characteristicsIds = getCharacteristicIdsFromCharacteristics(writtenCharacteristics);
                    handler.postDelayed(() -> characteristicRequestCallback.onSuccess(getCharacteristicsFromCharacteristicIds(characteristicsIds)), 10);
                }
            } catch (Exception error) {
                error.printStackTrace();
                handler.post(() -> characteristicRequestCallback.onFailure(error));
            }
        });
    }

    /**
     * Blocks the calling thread on network I/O. Reads whose characteristic is missing from Realm
     * are skipped, and unknown endpoints are logged and skipped, so the list may be shorter than
     * the queue or empty. When there are no commands at all, nothing is sent.
     */
    public List<Characteristic> readCharacteristicsSynchronous(final List<WriteController.QueuedRead> queuedReads) throws IOException, ThreadConnectionExceptions.ThreadConnectionException, CoapException {
        List<Characteristic> readCharacteristic = new ArrayList<>();
        List<Command> commands = new ArrayList<>();

        for (WriteController.QueuedRead queuedRead : queuedReads) {
            try {
                Characteristic characteristic = findCharacteristicFromRealm(queuedRead.getCharacteristicId());
                if (characteristic != null){
                    Command command = CharacteristicAdapter.BuildCommandFromCharacteristic(characteristic);
                    JalnerelLog.d(TAG, "Reading command: " + command.toString());
                    commands.add(command);
                }
            } catch (CharacteristicAdapter.UnknownEndpointException e) {
                JalnerelLog.e(TAG,"UnknownEndpointException for queued read: " + e.getMessage());
            }
        }
        if (commands.size() > 0) {
            // Each chunk is a separate request, and its response is parsed on its own. For a
            // 2500-byte payload the offsets are 0, 1024 and 2048, giving chunks of 1024, 1024 and
            // 452 bytes in three round trips.
            byte[] payload = Command.buildCommandPayloadBytes(commands);
            // Send the payload in chunks of at most one kilobyte
            for (int offset = 0; offset < payload.length; offset += KILOBYTE) {
                byte[] chunk = Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + KILOBYTE));
                byte[] response = threadConnection.readFromControl(chunk);
                // An empty response adds nothing; the connection also returns an empty response
                // for a failed-encryption reply.
                if (response.length != 0) {
                    readCharacteristic.addAll(updateReadCharacteristics(Command.ParseCommandPayloadBytes(response)));
                }
            }
        }

        return readCharacteristic;
    }

    /**
     * Splits writes into two batches sent one after the other: first the commands for every
     * endpoint except "ci", then the "ci" commands. Writes with an unknown endpoint or format are
     * logged and left out, so they never appear in the result.
     */
    public List<Characteristic> writeCharacteristicsSynchronous(final List<WriteController.QueuedWrite> queuedWrites) throws IOException, ThreadConnectionExceptions.ThreadConnectionException, CoapException {
        List<Characteristic> writtenCharacteristic = new ArrayList<>();
        List<Command> commands = new ArrayList<>();
        List<Command> ciCommands = new ArrayList<>();

        for (WriteController.QueuedWrite queuedWrite : queuedWrites) {
            try {
                Command command = CharacteristicAdapter.BuildCommandFromQueuedWrite(queuedWrite);

                // "ci" commands are sent separately from the others
                if (command.getEndpoint().equals("ci")) {
                    ciCommands.add(command);
                } else {
                    commands.add(command);
                }

                JalnerelLog.d(TAG,"Writing command: " + command.toString());
            } catch (CharacteristicAdapter.UnknownEndpointException | Format.UnknownFormatException e) {
                // This basically just means some of these characteristics can not be sent over ThreadConnection
                JalnerelLog.e(TAG,"UnknownEndpointException for queued write: " + e.getMessage());
            }
        }

        if (!commands.isEmpty()){
            byte[] payload = Command.buildCommandPayloadBytes(commands);
            // Send the payload in chunks of at most one kilobyte
            for (int offset = 0; offset < payload.length; offset += KILOBYTE) {
                byte[] chunk = Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + KILOBYTE));
                byte[] response = threadConnection.writeToControl(chunk);
                if (response.length != 0) {
                    // Responses to ordinary writes go to updateWrittenCharacteristics together
                    // with the full list of queued writes.
                    writtenCharacteristic.addAll(updateWrittenCharacteristics(queuedWrites, Command.ParseCommandPayloadBytes(response)));
                }
            }
        }

        if (!ciCommands.isEmpty()){
            byte[] payload = Command.buildCommandPayloadBytes(ciCommands);
            // Same 1024-byte chunking as the first batch.
            for (int offset = 0; offset < payload.length; offset += KILOBYTE) {
                byte[] chunk = Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + KILOBYTE));
                byte[] response = threadConnection.writeToControl(chunk);
                if (response.length != 0) {
                    // Responses to the "ci" batch go through updateReadCharacteristics, as read
                    // responses do, without the queued writes.
                    writtenCharacteristic.addAll(updateReadCharacteristics(Command.ParseCommandPayloadBytes(response)));
                }
            }
        }

        return writtenCharacteristic;
    }

    /**
     * Opens its own default Realm instance and closes it after copying. Only characteristics and
     * accessories that are still managed are replaced; null ones are left as they are.
     */
    private void copyRealmObjectsInQueuedWrites(List<WriteController.QueuedWrite> queuedWrites) {
        Realm realm = Realm.getDefaultInstance();

        for (WriteController.QueuedWrite queuedWrite : queuedWrites){
            if (queuedWrite.getCharacteristic() != null) {
                if (queuedWrite.getCharacteristic().isManaged()) {
                    queuedWrite.setCharacteristic(realm.copyFromRealm(queuedWrite.getCharacteristic()));
                }
            }
            if (queuedWrite.getAccessory() != null) {
                if (queuedWrite.getAccessory().isManaged()) {
                    queuedWrite.setAccessory(realm.copyFromRealm(queuedWrite.getAccessory()));
                }
            }
        }
        realm.close();
    }

    /**
     * Keeps the input order and any duplicates.
     */
    private List<String> getCharacteristicIdsFromCharacteristics(List<Characteristic> characteristics){
        List<String> characteristicIds = new ArrayList<>();
        for (Characteristic characteristic : characteristics){
            characteristicIds.add(characteristic.getUuid());
        }
        return characteristicIds;
    }

    /**
     * Runs inside the delayed callback, so it opens and closes a Realm on the handler's thread and
     * returns detached copies that stay readable after the close. The result follows the query
     * rather than the id order, and a UUID listed twice yields one object. With no ids it returns
     * an immutable empty list without opening Realm.
     */
    private List<Characteristic> getCharacteristicsFromCharacteristicIds(List<String> characteristicIds){
        List<Characteristic> characteristics = Collections.emptyList();
        if (characteristicIds.size() > 0) {
            String[] idArray = characteristicIds.toArray(new String[0]);
            Realm realm = Realm.getDefaultInstance();
            characteristics = realm.copyFromRealm(realm.where(Characteristic.class).in("uuid",idArray).findAll());
            realm.close();
        }
        return characteristics;
    }

    /**
     * Returns null when no queued read refers to one of the two firmware types, or when building
     * the request throws. Otherwise it blocks the executor thread in blockingGet until the updated
     * characteristics arrive, and an error from the request is thrown from there.
     */
    private List<Characteristic> readForFirmwareUpgrade(List<WriteController.QueuedRead> queuedReads) {
        List<String> isForFirmwareUpdate = new ArrayList<>();
        Single<List<Characteristic>> updateObservable = null;
        for (WriteController.QueuedRead queuedRead : queuedReads){
            Characteristic characteristic = findCharacteristicFromRealm(queuedRead.getCharacteristicId());
            // Matching is by characteristic type against two fixed type strings; reads whose
            // characteristic is not in Realm are skipped.
            if (characteristic != null && ("A18E1904-CFA1-4D37-A10F-0071CEEEEEBD".equals(characteristic.getType()) || "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD".equals(characteristic.getType()))) {
                isForFirmwareUpdate.add(characteristic.getUuid());
            }
        }
        if (isForFirmwareUpdate.size() > 0) {
            FirmwareUpdateRequestBody firmwareUpdateRequestBody = firmwareRequest.buildFirmwareUpdateRequestBody();
            // Set up once for the whole class; every later check reuses this object.
            if (sFirmwareUpdateCalls == null) {
                sFirmwareUpdateCalls = firmwareRequest.getFirmwareUpdateCalls();
            }
            try {
                // The request and the map step run on io threads, while the blockingGet at the end
                // keeps the caller waiting for them.
                updateObservable = sFirmwareUpdateCalls.fetchFirmwareUpdate(firmwareUpdateRequestBody)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .map(updateResponse -> {
                            FirmwareUpdateResponse body = updateResponse.body();
                            if (updateResponse.body() != null)
                            {
                                JalnerelLog.d(TAG, "fetchFirmwareUpdate response: " + body);
                            }
                            // The list returned here is the value blockingGet hands back. It is
                            // called even when the body is null.
                            return firmwareRequest.updateFirmwareUpdateCharacteristics(body, sFirmwareUpdateCalls);
                        });
            } catch (Exception e) {
                // Only exceptions thrown while building the chain land here. The check is then
                // reported as an event, and the method returns null.
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("FIRMWARE_UPDATE", "error checking for essential firmware update");
                JalnerelLog.wrapToBeTraceable(e).printStackTrace();
            }
        }
        return updateObservable != null ? updateObservable.blockingGet() : null;
    }
}
