/*
 * Keeps a TCP connection open to one accessory and turns the event messages it pushes into stored
 * and broadcast characteristic updates. The constructor starts a background thread at once, and
 * that thread reads HTTP-style messages one at a time. For each EVENT message it parses the JSON
 * body, updates the matching Realm characteristics in a transaction, then broadcasts one Intent
 * per matched characteristic. Listening ends when the shared volatile flag is cleared or a message
 * is not a readable event, and the socket is then closed.
 */
package me.jalnerel.jalnerel.homekitclient.networking.notifications;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection;
import me.jalnerel.jalnerel.homekitclient.networking.response_models.CharacteristicsPutResponse;
import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.helpers.CharacteristicHelper;

public class AccessoryEventServer {
    /**
     * Extra keys on the broadcast Intent: accessory and characteristic UUIDs, characteristic type,
     * and the new value from the event.
     */
    public static final String ACCESSORY_UUID_KEY = "ACCESSORY_UUID_KEY";
    public static final String CHARACTERISTIC_UUID_KEY = "CHARACTERISTIC_UUID_KEY";
    public static final String CHARACTERISTIC_TYPE_KEY = "CHARACTERISTIC_TYPE_KEY";
    public static final String MESSAGE_DATA_KEY = "MESSAGE_DATA_KEY";
    public static String ACCESSORY_UPDATE = "ACCESSORY_REACHABILITY_CHANGED";

    /**
     * One builder reused for every reply; it is cleared at the start of each one and used only on
     * the event thread.
     */
    StringBuilder jsonBodyBuilder = new StringBuilder();
    public static String TAG = "AccessoryEventServer";
    private static String EVENT_PROTOCOL = "EVENT";
    private String accessoryPairingId;
    private Context context;

    /**
     * Volatile because the caller clears it from another thread while the event thread reads it
     * between replies.
     */
    private volatile boolean listeningForEvents;
    private Thread eventThread;

    /**
     * Connection failures are only logged on the event thread and never reach the caller.
     */
    public AccessoryEventServer(Context context, String accessoryPairingId, String host, int port) {
        this.accessoryPairingId = accessoryPairingId;
        listeningForEvents = true;
        this.context = context;

        connectToEventSocket(host, port);
    }

    public void stopListeningForEvents() {
        // Takes effect only after the current reply is finished, because the flag is checked
        // between replies and the thread may be blocked reading.
        listeningForEvents = false;
    }

    private void connectToEventSocket(final String host, final int port) {
        // The socket work runs on its own thread so the constructor returns at once; an
        // IOException is logged and ends the thread.
        eventThread = new Thread(() -> {
            try {
                JalnerelLog.d(TAG, "connecting to event server");
                scanForEvents(host, port);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            JalnerelLog.d(TAG, "event Server stopped");
        });
        eventThread.start();
    }

    private void scanForEvents(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        try {
        socket.setKeepAlive(true);
        BufferedReader inputStream =
                new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

        JalnerelLog.d(TAG, "Started listening for events");
        // One processReply call per message; a closed stream, a bad header or a non-event reply
        // returns false and ends the loop.
        while(listeningForEvents) {
            if (!processReply(inputStream)) {
                listeningForEvents = false;
            }
        }

        inputStream.close();
        } finally {
            socket.close();
        }
    }

    /**
     * Counts the UTF-8 bytes that the first count chars take, so progress can be compared with
     * Content-Length. For example, 'a' counts 1, 'é' counts 2, chars from U+0800 count 3, and a
     * surrogate pair counts 2 + 2 = 4.
     */
    private static int utf8Length(char[] chars, int count) {
        int length = 0;
        for (int i = 0; i < count; i++) {
            char c = chars[i];
            if (c < 0x80) {
                length += 1;
            } else if (c < 0x800 || Character.isSurrogate(c)) {
                length += 2;
            } else {
                length += 3;
            }
        }
        return length;
    }

    /**
     * Reads header lines up to a blank line, then the body, and returns true only when the first
     * line starts with EVENT, after that body has been handled.
     */
    private boolean processReply(BufferedReader inputStream) {
        if (inputStream == null) {
            listeningForEvents = false;
            return false;
        }

        jsonBodyBuilder.delete(0, jsonBodyBuilder.length());

        String inputLine;
        JalnerelLog.d(TAG, "Processing reply!");

        boolean firstLine = true;
        boolean isEvent = false;
        int contentLength = 0;
        try {
            while ((inputLine = inputStream.readLine()) != null)   {
                // Only the first line decides whether the message is an event.
                if (firstLine && inputLine.startsWith(EVENT_PROTOCOL)) {
                    isEvent = true;
                }
                firstLine = false;
                // The header must match this exact spelling and spacing. For example,
                // 'Content-Length: 42' sets 42, while a value that is not a number or is negative
                // stops listening.
                if (inputLine.startsWith("Content-Length: ")) {
                    String[] parts = inputLine.split(" ");
                    if (parts.length > 1) {
                        try {
                            contentLength = Integer.valueOf(parts[1]);
                        } catch (NumberFormatException e) {
                            listeningForEvents = false;
                            return false;
                        }
                        if (contentLength < 0) {
                            listeningForEvents = false;
                            return false;
                        }
                    }
                }
                // A blank line ends the headers. Exactly contentLength UTF-8 bytes of body are
                // then read, even if contentLength is 0.
                if(inputLine.equals(""))
                {
                    char[] buffer = new char[1024];
                    int charsRead = 0;
                    while (charsRead < contentLength)
                    {
                        // Reads at most 1024 chars per call, few enough not to pass the remaining
                        // bytes, and read may return fewer, so the loop runs until the total is reached.
                        int readSize = Math.min(Math.max(1, (contentLength - charsRead) / 3), 1024);
                        // A return of -1 means the stream ended mid-body.
                        int bytesRead = inputStream.read(buffer, 0, readSize);
                        if (bytesRead == -1)
                        {
                            listeningForEvents = false;
                            return false;
                        }
                        jsonBodyBuilder.append(buffer, 0, bytesRead);
                        // Progress is counted in bytes because Content-Length is in bytes, so
                        // three two-byte chars advance charsRead by 6.
                        charsRead += utf8Length(buffer, bytesRead);
                    }
                    // Stopping here leaves the stream at the next message's first line.
                    break;
                }
            }

            // If the stream ends before any blank line, an event is still handled with whatever
            // body was read.
            if (isEvent) {
                handleEventJsonString(jsonBodyBuilder.toString());
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        // Non-event messages and read errors both return false, which ends the listening loop.
        return false;
    }

    /**
     * Malformed JSON is logged and dropped, but the message still counts as handled, so listening
     * continues.
     */
    private void handleEventJsonString(String jsonResponse) {
        try {
            JalnerelLog.d(TAG, "got some json" + jsonResponse);
            JalnerelLog.d("Accessory.class", "got some event Json String");
            CharacteristicsPutResponse response = IPConnection.getGson().fromJson(jsonResponse, CharacteristicsPutResponse.class);
            findAndUpdateCharacteristics(response);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JSON exception: " + e.getMessage());
        }
    }

    /**
     * Makes two passes over the responses: the first writes values inside one transaction, and the
     * second runs after the commit, looking each characteristic up again to broadcast it.
     */
    private void findAndUpdateCharacteristics(CharacteristicsPutResponse characteristicsPutResponse) {
        JalnerelLog.d(TAG, "Update characteristics: " + accessoryPairingId);

        // Update the stored characteristics, logging errors per characteristic so one bad entry does not stop the rest
        try (Realm realm = Realm.getDefaultInstance()) {
            // The per-entry catch keeps one failing entry from throwing out of the lambda and
            // cancelling the whole transaction.
            realm.executeTransaction(transactionRealm -> {
                for (CharacteristicsPutResponse.CharacteristicResponse response : characteristicsPutResponse.getCharacteristicResponses()) {
                    if (response == null)
                        continue;

                    try {
                        // Matches by accessory and characteristic instance IDs within this
                        // pairing; entries with no stored match are skipped.
                        Characteristic existingCharacteristic = CharacteristicHelper.findCharacteristicByInstanceIds(response.getAccessoryInstanceId(), response.getCharacteristicInstanceId(), this.accessoryPairingId, transactionRealm);

                        JalnerelLog.d(TAG, "Value: " + response.getValue());

                        if (existingCharacteristic != null) {
                            JalnerelLog.d(TAG, "not null: " + existingCharacteristic.getUuid());

                            CharacteristicHelper.copyToExistingCharacteristic(response, existingCharacteristic);

                            transactionRealm.copyToRealmOrUpdate(existingCharacteristic);
                        } else {
                            JalnerelLog.d(TAG, "null existing characteristic");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing characteristic: ", e);
                    }
                }
            });

            // Broadcast the updated values
            for (CharacteristicsPutResponse.CharacteristicResponse response : characteristicsPutResponse.getCharacteristicResponses()) {
                if (response == null)
                    continue;

                try {
                    // This lookup runs on the outer realm after the commit, so it reads the
                    // committed values.
                    Characteristic existingCharacteristic = CharacteristicHelper.findCharacteristicByInstanceIds(response.getAccessoryInstanceId(), response.getCharacteristicInstanceId(), this.accessoryPairingId, realm);

                    JalnerelLog.d(TAG, "Value: " + response.getValue());

                    if (existingCharacteristic != null) {
                        String accessoryUuid = existingCharacteristic.getAccessoryUuid();
                        String characteristicUuid = existingCharacteristic.getUuid();

                        Intent intent = new Intent();
                        intent.putExtra(ACCESSORY_UUID_KEY, accessoryUuid);
                        intent.putExtra(CHARACTERISTIC_UUID_KEY, characteristicUuid);
                        intent.putExtra(CHARACTERISTIC_TYPE_KEY, existingCharacteristic.getType());
                        // The broadcast value comes from the event response itself, not from the
                        // stored characteristic.
                        intent.putExtra(MESSAGE_DATA_KEY, response.getValue());
                        intent.setAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED");
                        context.sendBroadcast(intent);
                    } else {
                        JalnerelLog.d(TAG, "null existing characteristic");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error processing characteristic: ", e);
                }
            }
        }
    }
}
