/*
 * Reads and writes an accessory's rhythm legacy mode. It queues JSON commands through
 * WriteCommands.queueWriteThenRead and blocks the calling thread on a CountDownLatch until the
 * listener reports completion or failure, or a timeout passes. A successful read decodes the
 * Base64 JSON reply, saves the mode to the accessory's Realm record and returns it. Setting a mode
 * can first wait for a matching broadcast, then writes with retries and reads back until the
 * stored value matches. Every public method sleeps or awaits, so it must run on a thread that may
 * block for minutes.
 */
package me.jalnerel.jalnerel.homekitclient.networking.thread_border_router;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import io.realm.Realm;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands;
import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.models.Accessory;

import org.json.JSONObject;

public class RhythmModeManager {
    private static final String TAG = "RhythmModeManager";

    /**
     * Retries after the first try in the read and write loops, so each makes at most six calls;
     * the read-back loop in setRhythmLegacyModeWithRetry uses it as its total number of reads.
     */
    private static final int NUM_READ_WRITE_RHYTHM_MODE_ATTEMPTS = 5;
    /**
     * Seconds to sleep after a failed read or write attempt, multiplied by 1000 for Thread.sleep.
     */
    private static final int RETRY_DELAY = 5;
    private static final int WRITE_RHYTHM_THEN_READ_RETRY_DELAY = 10;

    /**
     * Calls getRhythmLegacyMode until it succeeds, sleeping five seconds after each failure, and
     * rethrows the sixth failure. If every attempt times out, the worst case is six 6-second waits
     * plus five 5-second sleeps, about 61 seconds.
     */
    public int getRhythmLegacyModeWithRetry(Accessory accessory, WriteCommands writeCommands) throws Exception {
        JalnerelLog.d(TAG, "Attempts to read rhythm mode");

        int readAttempts = 0;
        while(true) {
            try {
                return getRhythmLegacyMode(accessory, writeCommands);
            } catch(Exception e) {
                if(readAttempts < NUM_READ_WRITE_RHYTHM_MODE_ATTEMPTS) {
                    readAttempts++;
                    JalnerelLog.e(TAG, "readRhythmMode failed on attempt " + readAttempts + " for accessory " + accessory.getAccessoryPairingId() + ". Retrying in " + RETRY_DELAY + "s");
                    Thread.sleep(RETRY_DELAY * 1000);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Sends the getRhythmLegacyMode command and waits up to six seconds for the queued read. Each
     * listener path counts the latch down once, so the await returns as soon as either fires. A
     * reply that fails to decode or lacks legacyMode counts as a failed read. The Realm record is
     * updated only on success, before the value is returned.
     */
    public int getRhythmLegacyMode(Accessory accessory, WriteCommands writeCommands) throws Exception {
        JSONObject writeRequest = new JSONObject();
        writeRequest.put("command", "getRhythmLegacyMode");
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Atomic holders let the callbacks hand results to the waiting thread; the 0 default is
        // never returned, because a missing result always throws first.
        final AtomicReference<Integer> returnValue = new AtomicReference<>(0);
        final AtomicReference<Boolean> writeFailed = new AtomicReference<>(false);
        writeCommands.queueWriteThenRead(accessory, writeRequest.toString(), new WriteController.QueuedRead.QueuedReadListener() {
            @Override
            public void readCompleted(WriteController.QueuedRead queuedRead) {
                try {
                    // The characteristic holds Base64 text that decodes to a JSON object such as
                    // {"legacyMode":2}; only legacyMode is read from it.
                    String readResultJsonString = new String(Base64.decode(queuedRead.getCharacteristic().getByteArrayValue(), Base64.DEFAULT));
                    JSONObject readResultJson = new JSONObject(readResultJsonString);
                    returnValue.set(readResultJson.getInt("legacyMode"));
                } catch(Exception e) {
                    JalnerelLog.d(TAG, "getRhythmLegacyMode read failed due to exception: " + e.getMessage());
                    writeFailed.set(true);
                }

                countDownLatch.countDown();
            }

            @Override
            public void readFailed(WriteController.QueuedRead queuedRead, Constants.FAILURE_REASON failureReason) {
                JalnerelLog.d(TAG, "getRhythmLegacyMode read failed: " + failureReason);
                writeFailed.set(true);
                countDownLatch.countDown();
            }
        });

        // Fail on timeout or when the read reported a failure
        if(!countDownLatch.await(6, TimeUnit.SECONDS) || writeFailed.get()) {
            throw new Exception("Failed to provision to thread network due to getRhythmLegacyMode read failure");
        }

        JalnerelLog.d(TAG, "Read rhythm mode: " + returnValue.get());
        updateAccessory(accessory, returnValue.get());
        return returnValue.get();
    }

    /**
     * With a context, this first blocks up to 60 seconds for this accessory's set-complete
     * broadcast. Whether the event came or the wait timed out is not checked, and the write starts
     * only afterwards. A null context skips the wait.
     */
    public void setRhythmLegacyMode(Accessory accessory, int rhythmLegacyMode, WriteCommands writeCommands, Context context) throws Exception {
        JalnerelLog.d(TAG, "Attempts to write rhythm mode with service event");

        if(context != null) {
            // Listen for event, then setRhythmLegacyModeWithRetry.
            listenForRhythmLegacyModeEvents(accessory, context);
        }

        setRhythmLegacyModeWithRetry(accessory, rhythmLegacyMode, writeCommands);
    }

    /**
     * Write the rhythm legacy mode, retrying on failure, then read it back until it matches
     * what was written, waiting between reads. Throws if it still differs after the last read.
     */
    private void setRhythmLegacyModeWithRetry(Accessory accessory, int rhythmLegacyMode, WriteCommands writeCommands) throws Exception {
        // Up to six write attempts with five-second sleeps between them; the break is reached only
        // after a write returns without throwing.
        int attempts = 0;
        while (true) {
            try {
                writeRhythmLegacyMode(accessory, rhythmLegacyMode, writeCommands);
                JalnerelLog.d(TAG, "Wrote " + rhythmLegacyMode + " as rhythm mode");
            } catch (Exception e) {
                if (attempts < NUM_READ_WRITE_RHYTHM_MODE_ATTEMPTS) {
                    attempts++;
                    JalnerelLog.e(TAG, "writeRhythmMode failed on attempt " + attempts + " for accessory " + accessory.getAccessoryPairingId() + ". Retrying in " + RETRY_DELAY + "s");
                    Thread.sleep(RETRY_DELAY * 1000);
                    continue;
                }

                throw e;
            }

            break;
        }

        // attempts is counted before each read, so at most five reads are made, and each read is
        // itself retried by getRhythmLegacyModeWithRetry. If the mode matches on the third read,
        // two 10-second sleeps have passed; no sleep follows the last read.
        attempts = 0;
        while (true) {
            attempts++;
            int rhythmMode = getRhythmLegacyModeWithRetry(accessory, writeCommands);

            // If the rhythm mode was written, break out of this method
            if (rhythmMode == rhythmLegacyMode) {
                return;
            }

            // Give up once all read attempts are used
            if (attempts >= NUM_READ_WRITE_RHYTHM_MODE_ATTEMPTS) {
                throw new Exception("Failed to set rhythm mode due to legacy mode not being updated in time");
            }

            // Wait 10 seconds and check the rhythm mode again
            Thread.sleep(WRITE_RHYTHM_THEN_READ_RETRY_DELAY * 1000);
        }
    }

    /**
     * Registers a receiver for the set-complete action and waits until a broadcast carrying this
     * accessory's UUID arrives or 60 seconds pass. Broadcasts for other accessories do not release
     * the latch. Unregistering in finally removes the receiver even if the await is interrupted.
     */
    private void listenForRhythmLegacyModeEvents(final Accessory accessory, Context context) throws Exception {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("me.jalnerel.jalnerel.ACCESSORY_RHYTHM_LEGACY_MODE_SET_COMPLETE")) {
                    String uuid = intent.getStringExtra("ACCESSORY_UUID_TAG");
                    // The accessory's UUID is the receiver here, so an intent without the extra
                    // yields null and is ignored instead of throwing.
                    if(!accessory.getUuid().equals(uuid)) {
                        return;
                    }

                    countDownLatch.countDown();
                }
            }
        };

        IntentFilter gattServiceIntentFilter = new IntentFilter();
        gattServiceIntentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_RHYTHM_LEGACY_MODE_SET_COMPLETE");
        context.registerReceiver(broadcastReceiver, gattServiceIntentFilter);

        try {
            // The boolean result is discarded, so a timeout returns normally, just like a received
            // event.
            countDownLatch.await(60, TimeUnit.SECONDS);
        } finally {
            context.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Sends {"command":"setRhythmLegacyMode","legacyMode":n} and waits up to ten seconds. Success
     * only means the queued read completed; its contents are not inspected, which is why callers
     * confirm the value by reading it back.
     */
    private void writeRhythmLegacyMode(Accessory accessory, final int rhythmLegacyMode, WriteCommands writeCommands) throws Exception {
        JSONObject writeRequest = new JSONObject();
        writeRequest.put("command", "setRhythmLegacyMode");
        writeRequest.put("legacyMode", rhythmLegacyMode);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final AtomicReference<Boolean> writeFailed = new AtomicReference<>(false);
        writeCommands.queueWriteThenRead(accessory, writeRequest.toString(), new WriteController.QueuedRead.QueuedReadListener() {
            @Override
            public void readCompleted(WriteController.QueuedRead queuedRead) {
                JalnerelLog.d(TAG, String.format("writeRhythmLegacyMode to %d successful", rhythmLegacyMode));
                countDownLatch.countDown();
            }

            @Override
            public void readFailed(WriteController.QueuedRead queuedRead, Constants.FAILURE_REASON failureReason) {
                JalnerelLog.d(TAG, String.format("writeRhythmLegacyMode to %d failed: ", rhythmLegacyMode) + failureReason);
                writeFailed.set(true);
                countDownLatch.countDown();
            }
        });

        // Fail on timeout or when the write reported a failure
        if (!countDownLatch.await(10, TimeUnit.SECONDS) || writeFailed.get()) {
            throw new Exception("Failed to write rhythm mode to " + rhythmLegacyMode);
        }
    }

    /**
     * Opens the default Realm for this one call and closes it in finally, also on the early return
     * when no accessory with this UUID is stored. In one transaction it stores the mode and, for
     * any mode other than 2, clears the thread network.
     */
    private void updateAccessory(Accessory accessory, int rhythmLegacyMode) {
        // Save the new mode to Realm, and reset the thread network if necessary.
        Realm realm = Realm.getDefaultInstance();
        try {
            Accessory realmAccessory = realm.where(Accessory.class).equalTo("uuid", accessory.getUuid()).findFirst();
            if (realmAccessory == null) {
                return;
            }

            realm.beginTransaction();
            realmAccessory.setRhythmLegacyMode(rhythmLegacyMode);
            if(rhythmLegacyMode != 2) {
                realmAccessory.setThreadNetwork(null);
            }
            realm.copyToRealmOrUpdate(realmAccessory);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }
}
