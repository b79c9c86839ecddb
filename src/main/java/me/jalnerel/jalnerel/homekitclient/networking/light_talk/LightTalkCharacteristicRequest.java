/*
 * Base for Light Talk characteristic requests that reconciles command traffic with the Realm
 * database. Read responses are decoded into the paired accessory's characteristics inside one
 * transaction. Write responses mark which characteristics the device acknowledged, and only those
 * get the queued write values stored. Subclasses must set lightTalkConnection before these helpers
 * run, because the accessory is found by its pairing id. Results are returned as detached copies,
 * so they stay usable after each method closes its Realm instance.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

import android.os.Handler;
import android.os.Looper;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.networking.CharacteristicRequest;
import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;

public abstract class LightTalkCharacteristicRequest extends CharacteristicRequest {
    private final static String Tag = "LightTalkCharacteristicRequest";

    protected final Handler handler;
    protected LightTalkConnection lightTalkConnection;

    /**
     * Posts to the creating thread's looper when it has one and otherwise to the main looper, so
     * construction also works on threads without a looper.
     */
    public LightTalkCharacteristicRequest() {
        Looper looper;
        if ((looper = Looper.myLooper()) == null) {
            looper = Looper.getMainLooper();
        }

        handler = new Handler(looper);
    }

    /**
     * Decodes every command into the accessory inside a single transaction. A command that fails
     * with an unknown format or an error code is logged and skipped, while the rest still commit.
     * Without a matching accessory nothing is written and an empty list is returned.
     */
    protected List<Characteristic> updateReadCharacteristics(List<Command> commands) {
        Realm realm = Realm.getDefaultInstance();
        // Refreshing first lets the accessory query see the latest committed data.
        realm.refresh();

        List<Characteristic> updatedCharacteristics = new ArrayList<>();

        Accessory accessory = findAccessory(realm);
        if (accessory != null) {
            realm.beginTransaction();
            for (Command command : commands) {
                try {
                    List<Characteristic> characteristics = realm.copyToRealmOrUpdate(CharacteristicAdapter.UpdateAccessoryFromCommand(accessory, command));
                    // Managed objects are copied out here because the Realm is closed before the
                    // list is returned.
                    updatedCharacteristics.addAll(realm.copyFromRealm(characteristics));
                    JalnerelLog.d(Tag, "Updated characteristic in Realm From Command " +
                            characteristics
                                    .stream()
                                    .filter(arg -> (arg.getByteArrayValue() != null))
                                    .map(arg -> arg.getType() + ": " + Helpers.bytesToHexString(arg.getByteArrayValue()))
                                    .collect(Collectors.joining()));
                } catch (Format.UnknownFormatException | Command.CommandException e) {
                    JalnerelLog.e(Tag, "Error updating accessory from command: " + command.getEndpoint() + " " + e.getMessage());
                }
            }
            realm.commitTransaction();
        }

        realm.close();
        return updatedCharacteristics;
    }

    /**
     * Matches the connection's pairing id among accessories not flagged as deleted and returns the
     * first hit, or null.
     */
    protected Accessory findAccessory(Realm realm) {
        return realm.where(Accessory.class)
                    .equalTo("accessoryPairingId", lightTalkConnection.accessoryPairingId())
                    .equalTo("deleted", false)
                    .findFirst();
    }

    /**
     * Returns a detached copy, or null when no characteristic has that uuid; the finally block
     * closes the Realm even if the query throws.
     */
    protected Characteristic findCharacteristicFromRealm(String characteristicId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Characteristic characteristic = realm.where(Characteristic.class)
                    .equalTo("uuid", characteristicId)
                    .findFirst();

            if (characteristic != null) {
                characteristic = realm.copyFromRealm(characteristic);
            }

            return characteristic;
        } finally {
            realm.close();
        }
    }

    /**
     * First collects every accessory characteristic whose endpoint came back with error code 0. It
     * then stores queued values only for writes whose characteristic uuid is in that set, so
     * writes without an acknowledgement are left out of the result.
     */
    protected List<Characteristic> updateWrittenCharacteristics(List<WriteController.QueuedWrite> queuedWrites, List<Command> returnedCommands) {
        Realm realm = Realm.getDefaultInstance();
        realm.refresh();

        List<Characteristic> characteristicToReturn = new ArrayList<>();
        Accessory accessory = findAccessory(realm);
        List<Characteristic> updatedCharacteristics = new ArrayList<>();

        if (accessory != null) {
            for (Command command : returnedCommands) {
                updatedCharacteristics.addAll(CharacteristicAdapter.CharacteristicsUpdatedFomCommand(accessory, command));
            }

            for (WriteController.QueuedWrite write : queuedWrites) {
                Characteristic characteristic = updateWrittenCharacteristic(realm, write, updatedCharacteristics);
                if (characteristic == null) {
                    continue;
                }
                characteristicToReturn.add(realm.copyFromRealm(characteristic));
            }

        }

        realm.close();
        return characteristicToReturn;
    }

    /**
     * A one-element array holds the result because the transaction lambda can only assign through
     * an effectively final reference. Each of the five value fields is set from the write,
     * whichever type the characteristic uses. Returns null when the characteristic is missing or
     * was not acknowledged.
     */
    private Characteristic updateWrittenCharacteristic(Realm realm, WriteController.QueuedWrite write, List<Characteristic> updatedCharacteristics) {
        Characteristic characteristic = realm.where(Characteristic.class)
                .equalTo("uuid", write.getCharacteristicId())
                .findFirst();
        Characteristic[] finalCharacteristic = {null};

        if (characteristic != null) {
            boolean characteristicUpdated = updatedCharacteristics.stream()
                    .anyMatch(c -> Objects.equals(c.getUuid(), characteristic.getUuid()));

            if (characteristicUpdated) {
                realm.executeTransaction(r -> {
                    characteristic.setBooleanValue(write.getBoolValue());
                    characteristic.setByteArrayValue(write.getByteValue());
                    characteristic.setFloatValue(write.getFloatValue());
                    characteristic.setStringValue(write.getStringValue());
                    characteristic.setLongValue(write.getLongValue());
                    finalCharacteristic[0] = r.copyToRealmOrUpdate(characteristic);
                });
            }
        }

        return finalCharacteristic[0];
    }
}
