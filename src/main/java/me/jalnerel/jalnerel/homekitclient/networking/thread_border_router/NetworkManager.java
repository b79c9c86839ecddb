/*
 * Provisions accessories onto Thread networks and keeps the Realm database links between
 * accessories and Thread networks in step with what the devices report. Public entry points queue
 * work on one background executor. Each step there sends a read or write command through the
 * supplied controller, then blocks on a CountDownLatch until its success or failure callback fires
 * or a timeout passes, and records the outcome in Realm. Results reach a ProvisionCallback through
 * posts to a Handler. Two in-memory sets carry state between calls: accessories waiting for a
 * usable network, which setBorderRouterAvailableForProvisioning later provisions, and border
 * router pairing IDs whose credential write is under way.
 */
package me.jalnerel.jalnerel.homekitclient.networking.thread_border_router;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager;
import me.jalnerel.jalnerel.homekitclient.networking.ReadCommands;
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands;
import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Accessory.ThreadRole;
import me.jalnerel.jalnerel.models.ThreadNetwork;
import me.jalnerel.jalnerel.models.dao.HomeDAO;
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO;
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers;

public class NetworkManager {
    private static final String TAG = "NetworkManager";
    /**
     * Number of retries after the first failed thread role read; with the loop in
     * readThreadRoleWithRetry this allows up to six reads in total.
     */
    private static final int NUM_READ_THREAD_ROLE_ATTEMPTS = 5;
    /**
     * One worker thread runs the queued tasks in submission order, so jobs on this executor never
     * overlap. Because each step blocks on a latch, a slow device delays every later job.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Every callback delivery goes through this handler, so ProvisionCallback methods run on the
     * thread of this looper rather than on the executor thread.
     */
    private final Handler handler;
    /**
     * Reads and sets the legacy rhythm mode, which provisionBorderRouter requires to equal 2
     * before it provisions a border router.
     */
    private final RhythmModeManager rhythmModeManager = new RhythmModeManager();
    // Used in the scenario where user set up essentials with no existing threadNetwork/border router
    // After provisioning the border router, we should continue provisioning those pending essentials onto the network
    private final HashSet<Accessory> pendingProvisionedAccessories = new HashSet<>();
    /**
     * Pairing IDs of border routers whose credential write is in progress.
     * provisionBorderRouterToNetwork returns early for an ID found here. The ID is removed after
     * the write and database update finish, or in provisionBorderRouter's catch block on an
     * exception.
     */
    private final HashSet<String> pendingProvisionBrPairingIds = new HashSet<>();

    public NetworkManager() {
        // Looper.myLooper() is null on a thread that never prepared a looper, such as a plain
        // worker thread; falling back to the main looper still gives the Handler a looper to post
        // to.
        Looper looper = Looper.myLooper();
        if (looper == null)
            looper = Looper.getMainLooper();

        handler = new Handler(looper);
    }

    /**
     * Handles different provisioning scenarios:
     *
     * 1. Accessory is a thread border router and essentials exist: provision the border router
     * 2. Otherwise, if the connection should be provisioned to a thread network, provision the accessory,
     *    to the eero network if the primary thread network is an eero network
     *
     * @param accessory             The accessory to be provisioned
     * @param accessoryConnection   The accessory connection type (Thread/IP)
     * @param readWriteCommands     Used for sending read/write requests
     * @param context               Android context
     * @param provisionCallback     Provisioning callback for success & failure cases
     */
    public void provisionToNetwork(Accessory accessory, AccessoryConnection accessoryConnection,
                                   WriteController readWriteCommands, Context context,
                                   @Nullable ProvisionCallback provisionCallback) {
        // Only whether this result is empty matters: a border router takes the border router path
        // only when the current home already has essentials.
        RealmResults<Accessory> essentials = HomeDAO.essentialsForCurrentHomeRealmResult();

        JalnerelLog.d(TAG, "provisionToNetwork: " + accessory.getName() + " || " +
                accessory.getAccessoryPairingId() +
                " with connection: " + accessoryConnection.toString() +
                ", has essentials: " + (essentials.size() > 0));

        // A border router in a home with no essentials falls through to the next branch and is
        // handled like any other accessory. If neither branch matches, no work is queued and the
        // callback is never invoked.
        if (accessory.isThreadBorderRouter() && !essentials.isEmpty()) {
            asyncProvisionBorderRouterToNetwork(accessory, readWriteCommands, context, provisionCallback);
        } else if (accessoryConnection.shouldProvisionToThreadNetwork()) {
            ThreadNetwork primary = ThreadNetworkDAO.findPrimaryThreadNetwork();

            // With no primary network the flag stays false, so the accessory path uses the border
            // router's primary network and requires its channel to be set.
            boolean isEeroNetwork = false;
            if (primary != null) {
                isEeroNetwork = primary.isEeroNetwork();
            }

            asyncProvisionAccessoryToNetwork(accessory, readWriteCommands, context, isEeroNetwork, provisionCallback);
        }
    }

    /**
     * Only handles provisioning essential to eero network.
     *
     * @param accessory             The accessory to be provisioned to eero network
     * @param readWriteCommands     Used for sending read/write requests
     * @param provisionCallback     Provisioning callback for success & failure cases
     */
    public void provisionToEeroNetwork(Accessory accessory, WriteController readWriteCommands,
                                       @Nullable ProvisionCallback provisionCallback) {
        JalnerelLog.d(TAG, "provisionToEeroNetwork");
        // A null context means that, when no network is found, the accessory is only queued as
        // pending and no border router search is started.
        asyncProvisionAccessoryToNetwork(accessory, readWriteCommands, null, true, provisionCallback);
    }

    /**
     * Uses background single thread Executor by default
     */
    public void asyncProvisionBorderRouterToNetwork(Accessory accessory, WriteController readWriteCommands,
                                                    Context context,
                                                    @Nullable ProvisionCallback provisionCallback) {
        JalnerelLog.d(TAG, "asyncProvisionBorderRouterToNetwork");
        // Returns at once; the callback is posted from the executor thread after the rhythm mode
        // check and any credential write finish.
        executor.execute(() -> provisionBorderRouter(accessory, readWriteCommands, context, provisionCallback));
    }

    private void provisionBorderRouter(Accessory accessory, WriteController readWriteCommands,
                                              Context context,
                                              @Nullable ProvisionCallback provisionCallback) {
        JalnerelLog.d(TAG, "provisionBorderRouter");
        try {
            // Example: a read of 1 on a router without remote pairings sets the mode to 2 and then
            // provisions. With remote pairings it only records the prompt and writes no
            // credentials.
            int rhythmLegacyMode = rhythmModeManager.getRhythmLegacyModeWithRetry(accessory, readWriteCommands);
            JalnerelLog.d(TAG, String.format(Locale.getDefault(), "Current rhythm legacy mode for accessory %s, with pairingId: %s is %d",
                    accessory.getName(), accessory.getAccessoryPairingId(), rhythmLegacyMode));
            boolean shouldProvision = false;
            if (rhythmLegacyMode != 2) {
                if (accessory.hasRemotePairings()) {
                    showLegacyRhythmModePrompt(context, accessory);
                } else {
                    rhythmModeManager.setRhythmLegacyMode(accessory,
                            2,
                            readWriteCommands,
                            context);
                    shouldProvision = true;
                }
            } else {
                shouldProvision = true;
            }

            if (shouldProvision) {
                // A null primary network is allowed here, because provisionBorderRouterToNetwork
                // then finds or creates one.
                provisionBorderRouterToNetwork(accessory, readWriteCommands, ThreadNetworkDAO.findPrimaryThreadNetwork());
            }
            // onSuccess is posted even when provisioning was skipped because of remote pairings,
            // so success here means no exception was thrown, not that credentials were written.
            handler.post(() -> {
                if (provisionCallback != null) {
                    provisionCallback.onSuccess();
                }
            });
        } catch (Exception e) {
            // When a failure occurs, allow the border router to be provisioned again
            pendingProvisionBrPairingIds.remove(accessory.getAccessoryPairingId());
            e.printStackTrace();
            JalnerelLog.e(TAG, "asyncProvisionBorderRouterToNetwork failed: " + e.getMessage());
            handler.post(() -> {
                if (provisionCallback != null) {
                    provisionCallback.onFailure(accessory, e);
                }
            });
        }
    }

    /**
     * Use when we want to clear thread network from a border router
     */
    public void asyncClearNetworkCredentials(Accessory accessory, WriteCommands writeCommands,
                                             @Nullable ProvisionCallback provisionCallback) {
        JalnerelLog.d(TAG, "asyncClearNetworkCredentials");
        // Queued behind any jobs already on the executor, so a clear cannot interleave with a
        // provisioning job running there.
        executor.execute(() -> {
            try {
                clearNetworkCredentials(accessory, writeCommands);
                handler.post(() -> {
                    if (provisionCallback != null) {
                        provisionCallback.onSuccess();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                JalnerelLog.e(TAG, "asyncProvisionBorderRouterToNetwork failed: " + e.getMessage());
                handler.post(() -> {
                    if (provisionCallback != null) {
                        provisionCallback.onFailure(accessory, e);
                    }
                });
            }
        });
    }

    /**
     * Adds accessory to list of pending accessories if provision condition is not met,
     * which will then be provisioned when the thread network is provisionable
     */
    private void asyncProvisionAccessoryToNetwork(Accessory accessory, WriteController readWriteCommands,
                                                  Context context, boolean isEero,
                                                  @Nullable ProvisionCallback provisionCallback) {
        JalnerelLog.d(TAG, "asyncProvisionAccessoryToNetwork");
        executor.execute(() -> {
            try {
                boolean canProvision = true;
                String reason = null;
                // By default the target is the border router's primary network. When isEero is
                // set, the primary network is used instead.
                ThreadNetwork closestBorderRouter = ThreadNetworkDAO.getBorderRouterPrimaryThreadNetwork();
                if (isEero) {
                    closestBorderRouter = ThreadNetworkDAO.findPrimaryThreadNetwork();
                }

                // With no network, the accessory is parked in the pending set. When a context was
                // given, the first border router of the home is also provisioned synchronously on
                // this executor thread before the callback is posted. The reason text completes
                // the message "postponed until ...".
                if (closestBorderRouter == null) {
                    canProvision = false;
                    reason = "border router is provisioned";
                    if (context != null) {
                        findBorderRouterAccessoryAndProvision(context, readWriteCommands, provisionCallback);
                    }
                } else if (closestBorderRouter.getChannel() == -1 && !isEero) {
                    canProvision = false;
                    reason = "thread network channel is set";
                } else {
                    provisionAccessoryToNetwork(accessory, closestBorderRouter, readWriteCommands);
                }
                // Parked accessories stay in the set until setBorderRouterAvailableForProvisioning
                // tries them and then empties the set.
                if (!canProvision) {
                    pendingProvisionedAccessories.add(accessory);
                }
                // Lambdas can only capture effectively final locals, so the mutable flag and
                // reason are copied before the post.
                String finalReason = reason;
                boolean finalCanProvision = canProvision;
                handler.post(() -> {
                    if (provisionCallback == null) return;
                    if (finalCanProvision) {
                        provisionCallback.onSuccess();
                    } else {
                        provisionCallback.onFailure(accessory, new RuntimeException(
                                "asyncProvisionAccessoryToNetwork postponed until "
                                        + finalReason
                        ));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                JalnerelLog.e(TAG, "asyncProvisionAccessoryToNetwork failed: " + e.getMessage());
                handler.post(() -> {
                    if (provisionCallback != null) {
                        provisionCallback.onFailure(accessory, e);
                    }
                });
            }
        });
    }

    /**
     * Provisions the first border router accessory of the current home
     *
     * @param context Android context
     */
    private void findBorderRouterAccessoryAndProvision(Context context, WriteController readWriteCommands,
                                                       ProvisionCallback provisionCallback) {
        JalnerelLog.d(TAG, "findBorderRouterAccessoryAndProvision");
        List<Accessory> accessories;
        Accessory accessory;
        // copyFromRealm detaches the results, so they stay readable after the try block closes
        // this Realm instance.
        try (Realm realm = Realm.getDefaultInstance()) {
            accessories = realm.copyFromRealm(HomeDAO.borderRouterAccessoriesForCurrentHome());
        }

        // An empty list means the home has no border router, and nothing further happens here.
        if (!accessories.isEmpty()) {
            accessory = accessories.get(0);
            if (accessory != null) {
                // Called directly instead of through the executor: this code already runs on the
                // single executor thread, so a queued job would only start after the current one
                // ends.
                provisionBorderRouter(accessory, readWriteCommands, context, provisionCallback);
            }
        }
    }

    /**
     * For any borderRouter accessory, we read and save the current networkCredentials if none are stored.
     * If the border router already has a thread network, we keep it.
     * Otherwise we write the provided threadNetwork, or the primary ThreadNetwork (created if missing)
     */
    public void provisionBorderRouterToNetwork(Accessory accessory, WriteController readWriteCommands, @Nullable ThreadNetwork providedNetwork) throws Exception {
        JalnerelLog.d(TAG, "provisionBorderRouterToNetwork");
        String pairingId = accessory.getAccessoryPairingId();
        // Keeps a second credential write away from a router whose write is still running. The
        // early return throws nothing, so callers treat it as success.
        if (pendingProvisionBrPairingIds.contains(pairingId)) {
            JalnerelLog.d(TAG, "Border router accessory " + pairingId + " is already being provisioned");
            return;
        }
        JalnerelLog.d(TAG, String.format("Initializing network credentials for accessory with name: %s, and pairingId: %s", accessory.getName(), pairingId));

        boolean shouldRead = false;
        ThreadNetwork readNetwork = ThreadNetworkDAO.getAccessoryThreadNetworkByUuid(accessory.getUuid());
        // A stored network with channel -1 counts as unusable, so the device is asked for its
        // actual credentials. Example: a stored channel of 15 skips the read, while a stored
        // channel of -1 or no record forces readNetworkCredentials.
        if (readNetwork == null || readNetwork.getChannel() == -1)
            shouldRead = true;

        if (shouldRead){
            readNetwork = readNetworkCredentials(accessory, readWriteCommands);
        }

        // Border router has no usable thread network, write the provided or primary thread network
        if (readNetwork == null || readNetwork.getChannel() == -1) {
            ThreadNetwork writeNetwork = providedNetwork;
            // The ID is added only on this write path, just before the write, so the guard above
            // covers the time spent waiting on the device.
            pendingProvisionBrPairingIds.add(pairingId);
            if (writeNetwork == null) {
                writeNetwork = ThreadNetworkDAO.findOrCreatePrimaryThreadNetwork();
            }
            JalnerelLog.d(TAG, "Initializing writing credentials for accessory: " + pairingId + " threadNetwork: " + writeNetwork);
            writeNetworkCredentials(accessory, readWriteCommands, writeNetwork);
            try (Realm realm = Realm.getDefaultInstance()) {
                // true makes updateAccessoryThreadNetwork open and commit its own transaction,
                // since none is open on this fresh instance.
                updateAccessoryThreadNetwork(accessory.getUuid(), writeNetwork, realm, true);
            }
            pendingProvisionBrPairingIds.remove(pairingId);
        } else {
            JalnerelLog.d(TAG, "Border router accessory " + pairingId + " already provisioned to " + readNetwork);
            // Only a network obtained from the device is written back here; a stored network is
            // already in the database.
            if(shouldRead) {
                try (Realm realm = Realm.getDefaultInstance()) {
                    updateAccessoryThreadNetwork(accessory.getUuid(), readNetwork, realm, true);
                }
            }
        }
    }

    private void provisionAccessoryToNetwork(Accessory accessory, ThreadNetwork closestThreadNetwork, WriteController readWriteCommands) throws Exception {
        JalnerelLog.d(TAG, "provisionAccessoryToNetwork");
        String pairingId = accessory.getAccessoryPairingId();
        JalnerelLog.d(TAG, "Provisioning accessory to network: " + pairingId);

        // A stored network link makes the device query unnecessary, so the thread role is read
        // only when no link is stored.
        ThreadNetwork readNetwork = ThreadNetworkDAO.getAccessoryThreadNetworkByPairingId(pairingId);
        ThreadRole readThreadRole = ThreadRole.Unknown;

        if (readNetwork == null) {
            readThreadRole = readThreadRoleWithRetry(accessory, readWriteCommands);
        }

        //Consider the case where essential is connected by Thread and not considered part of network
        boolean isAccessoryProvisionedToNetwork = readNetwork != null ||
                (readThreadRole != ThreadRole.Unknown && readThreadRole != ThreadRole.Disabled) ||
                AccessoryConnectionManager.getConnection(pairingId) instanceof ThreadConnection;

        // Any one of three signs counts as already provisioned: a stored network, a role other
        // than Unknown or Disabled, or a live ThreadConnection. Example: no stored network, role
        // Disabled and a non-Thread connection lead to the provisioning command.
        if (isAccessoryProvisionedToNetwork) {
            JalnerelLog.d(TAG
                    , "Accessory "
                            + pairingId
                            + " already provisioned"
                            + (readNetwork == null ? "" : "to " + readNetwork)
            );
        } else {
            CountDownLatch latch = new CountDownLatch(1);
            // The failure callback may run on another thread. The countDown and await pair orders
            // this flag's write before the read below.
            AtomicReference<Boolean> failed = new AtomicReference<>(false);

            readWriteCommands.provisionToThreadNetwork(accessory, closestThreadNetwork, () -> {
                latch.countDown();
                return null;
            }, failReason -> {
                failed.set(true);
                latch.countDown();
                return null;
            });

            // Blocks the executor thread for up to 10 seconds; false means neither callback fired
            // in time.
            boolean success = latch.await(10, TimeUnit.SECONDS);
            if (!success || failed.get())
            {
                // failed is checked first so that a reported failure gets the failure message and
                // only a silent timeout gets the timeout message.
                if (failed.get()) {
                    throw new Exception(
                            "Failed to provision "
                                    + accessory.getName()
                                    + ", pairing id: "
                                    + pairingId
                                    + " to thread network"
                    );
                }

                throw new Exception(
                        "Timed out provisioning "
                                + accessory.getName()
                                + ", pairing id: "
                                + pairingId
                                + " to thread network"
                );
            }
            // The database link is written only after the device confirms success, so a failed or
            // timed-out attempt leaves the accessory without a network and eligible for a later
            // attempt.
            try (Realm realm = Realm.getDefaultInstance()) {
                updateAccessoryThreadNetwork(accessory.getUuid(), closestThreadNetwork, realm, true);
            }
            JalnerelLog.d(TAG, "Provisioned accessory to network: " + pairingId + " " + closestThreadNetwork);
        }
    }

    /**
     * If no thread network is found on the border router, we return null
     * Else reuse the stored ThreadNetwork with the same extended PAN id (updating its channel),
     * or save the read network, marked primary if no primary thread network exists, and return it
     */
    private ThreadNetwork readNetworkCredentials(Accessory accessory, ReadCommands readWriteCommands) throws Exception {
        JalnerelLog.d(TAG, "readNetworkCredentials");
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<ThreadNetwork> result = new AtomicReference<>(null);
        AtomicReference<Boolean> failed = new AtomicReference<>(false);

        readWriteCommands.readThreadNetworkCredentials(accessory, (threadNetwork) -> {
            JalnerelLog.d(TAG, "Read thread network credentials");
            result.set(threadNetwork);
            latch.countDown();
            return null;
        }, (e) -> {
            failed.set(true);
            JalnerelLog.e(TAG, "Failed to read thread network credentials");
            latch.countDown();
            return null;
        });

        // Eight seconds here, against the 10-second waits used for role reads and credential
        // writes.
        boolean success = latch.await(8, TimeUnit.SECONDS);
        if (!success || failed.get()) {
            throw new Exception("readNetworkCredentials: Failed to read network credentials");
        }

        // A null result from the device skips the database entirely and returns null, which
        // provisionBorderRouterToNetwork treats as no network.
        ThreadNetwork resultNetwork = null;
        Realm defaultInstance = Realm.getDefaultInstance();
        try {
            if (result.get() != null) {
                JalnerelLog.d(TAG, "Read thread network: " + result.get());
                // Matching is by extended PAN id, so a network already stored under that id keeps
                // its record and primary flag and only takes the newly read channel.
                ThreadNetwork existedNetwork = ThreadNetworkDAO.findThreadNetworkWithExtPanId(result.get().getExtPanId(), defaultInstance);
                // The lookup runs before the transaction, but setChannel on the managed record
                // must follow beginTransaction, because Realm rejects changes to managed objects
                // outside a write transaction.
                defaultInstance.beginTransaction();
                if (existedNetwork != null) {
                    existedNetwork.setChannel(result.get().getChannel());
                    resultNetwork = defaultInstance.copyToRealmOrUpdate(existedNetwork);
                } else {
                    // A newly seen network is marked primary only when no primary network exists
                    // yet.
                    result.get().setPrimary(ThreadNetworkDAO.findPrimaryThreadNetwork() == null);
                    resultNetwork = defaultInstance.copyToRealmOrUpdate(result.get());
                }
                // false because this method's transaction is already open on the same instance.
                updateAccessoryThreadNetwork(accessory.getUuid(), resultNetwork, defaultInstance, false);
                defaultInstance.commitTransaction();
                // Returns a detached copy so the caller can use it after the instance is closed
                // below.
                resultNetwork = defaultInstance.copyFromRealm(resultNetwork);
            }
        } finally {
            // If anything threw between begin and commit, the open transaction is rolled back
            // before close, so no partial change is kept.
            if (defaultInstance.isInTransaction()) {
                defaultInstance.cancelTransaction();
            }
            defaultInstance.close();
        }

        return resultNetwork;
    }

    /**
     * Retries reading the thread role up to NUM_READ_THREAD_ROLE_ATTEMPTS times, if all attempts fail, we throw the exception
     */
    private ThreadRole readThreadRoleWithRetry(Accessory accessory, ReadCommands readWriteCommands) throws Exception {
        JalnerelLog.d(TAG, "Attempts to read thread role");
        // i counts failures so far. Example: reads fail at i = 0 through 4, and each is followed
        // by a 5-second sleep. The failure at i = 5 is rethrown. A device that never answers
        // therefore gets six reads, five sleeps totaling 25 seconds, and up to 10 seconds of
        // waiting per read.
        int i = 0;
        while (true) {
            try {
                return readThreadRole(accessory, readWriteCommands);
            } catch (Exception e) {
                if (i >= NUM_READ_THREAD_ROLE_ATTEMPTS) {
                    throw e;
                }
            }
            i++;
            JalnerelLog.e(TAG, "readThreadRole failed on attempt " + i + " for accessory " + accessory.getAccessoryPairingId() + ". Retrying in 5s");
            // Thread.sleep blocks the executor, so queued jobs wait through all retries.
            Thread.sleep(5000);
        }
    }

    private ThreadRole readThreadRole(Accessory accessory, ReadCommands readWriteCommands) throws Exception {
        JalnerelLog.d(TAG, "readThreadRole");
        AtomicReference<ThreadRole> result = new AtomicReference<>(null);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicReference<Boolean> failed = new AtomicReference<>(false);

        String accessoryPairingId = accessory.getAccessoryPairingId();
        // The success callback carries no value; the role is taken from accessory.getThreadRole()
        // when that callback fires.
        readWriteCommands.readThreadRole(accessory,
                () -> {
                    JalnerelLog.d(TAG, "Read thread role: " + accessory.getThreadRole().name());
                    result.set(accessory.getThreadRole());
                    countDownLatch.countDown();
                    return Unit.INSTANCE;
                }, (e) -> {
                    JalnerelLog.e(TAG, String.format("Read accessory thread role failed: id: %s and reason: %s", accessoryPairingId, e.toString()));
                    failed.set(true);
                    countDownLatch.countDown();
                    return Unit.INSTANCE;
                }
        );

        boolean success = countDownLatch.await(10, TimeUnit.SECONDS);
        if (!success || failed.get()) {
            throw new Exception("Failed to read thread role");
        }
        if (result.get() != null) {
            JalnerelLog.d(TAG, "Read thread role succeeded: " + accessoryPairingId + " " + result.get().name());
        }
        return result.get();
    }

    private void writeNetworkCredentials(Accessory accessory, WriteCommands readWriteCommands, ThreadNetwork threadNetwork) throws Exception {
        JalnerelLog.d(TAG, "writeNetworkCredentials");
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Boolean> failed = new AtomicReference<>(false);

        readWriteCommands.writeThreadNetworkCredentials(accessory, threadNetwork,
                () -> {
                    latch.countDown();
                    return null;
                },
                (error) -> {
                    failed.set(true);
                    latch.countDown();
                    return null;
                }
        );
        // Fails both when the device reports an error and when no callback arrives within 10
        // seconds; the thrown exception keeps callers from updating the database.
        boolean success = latch.await(10, TimeUnit.SECONDS);
        if (!success || failed.get()){
            throw new Exception("Failed to write thread network");
        }
    }

    /**
     * Sets accessory.threadNetwork to the managed network
     *
     * This is a blocking operation, we perform beginTransaction and commitTransaction only if required
     */
    private void updateAccessoryThreadNetwork(String accessoryUuid, @Nullable ThreadNetwork threadNetwork,
                                                  Realm realm, boolean setThreadTransaction) {
        // The accessory is looked up inside the given Realm, so the link is written on the managed
        // record rather than on a detached object.
        Accessory accessory = realm.where(Accessory.class)
                .equalTo("uuid", accessoryUuid)
                .findFirst();

        // An unknown uuid leaves the database unchanged and begins no transaction, so the
        // conditional commit below never runs without its begin.
        if (accessory != null)
        {
            // When setThreadTransaction is false, the caller must already hold an open transaction
            // on this realm.
            if(setThreadTransaction)
                realm.beginTransaction();
            // A detached network is copied in first because a managed accessory can only link to
            // managed objects. A null network clears the link.
            if (threadNetwork != null && !threadNetwork.isManaged())
            {
                threadNetwork = realm.copyToRealmOrUpdate(threadNetwork);
            }
            accessory.setThreadNetwork(threadNetwork);
            realm.copyToRealmOrUpdate(accessory);
            if(setThreadTransaction)
                realm.commitTransaction();
        }
    }

    private void clearNetworkCredentials(Accessory accessory, WriteCommands readWriteCommands) throws Exception {
        JalnerelLog.d(TAG, "clearNetworkCredentials");
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Boolean> failed = new AtomicReference<>(false);
        readWriteCommands.clearThreadNetworkCredentials(accessory, () -> {
            latch.countDown();
            return null;
        }, (e) -> {
            failed.set(true);
            latch.countDown();
            return null;
        });
        boolean success = latch.await(8, TimeUnit.SECONDS);
        if (!success || failed.get()) {
            throw new Exception("Failed to clear thread network");
        }

        //Removes thread network from accessory
        try (Realm realm = Realm.getDefaultInstance()) {
            // null clears the accessory's network link; this is reached only after the device
            // confirmed the clear.
            updateAccessoryThreadNetwork(accessory.getUuid(), null, realm, true);
        }
    }

    /**
     * Adds the Accessory to the list of devices that require the legacy rhythm mode prompt,
     * if the prompt has not been shown yet
     */
    private void showLegacyRhythmModePrompt(Context context, Accessory accessory) {
        //If hasNotShown is true, then we should update the list, else ignore
        if (SharedPreferenceHelpers.getHasNotShownLegacyRhythmModePrompt(context)
                && accessory.getUuid() != null) {
            // The uuid is recorded only while the preference reports the prompt as not yet shown,
            // and a null uuid is never stored.
            SharedPreferenceHelpers.putShouldShowLegacyRhythmModePrompt(context, accessory.getUuid());
        }
    }

    /**
     * Saves the threadNetwork (reusing the stored one with the same extended PAN id),
     * associates it with the accessory and updates the accessories on that network
     */
    public void updateThreadNetworkForAccessory(Accessory accessory, ThreadNetwork threadNetwork) {
        String uuid = accessory.getUuid();
        String pairingId = accessory.getAccessoryPairingId();
        // Only these two strings are taken from accessory; the queued job does not touch the
        // accessory object itself.
        executor.execute(() -> {
            Realm realm = Realm.getDefaultInstance();

            ThreadNetwork dbNetwork = ThreadNetworkDAO.findThreadNetworkWithExtPanId(threadNetwork.getExtPanId(), realm);
            realm.beginTransaction();
            // Same merge rule as readNetworkCredentials: an unknown extended PAN id is saved and
            // marked primary only if no primary exists, while a known one keeps its record and
            // takes the new channel.
            if (dbNetwork == null) {
                threadNetwork.setPrimary(ThreadNetworkDAO.findPrimaryThreadNetwork() == null);
                dbNetwork = realm.copyToRealmOrUpdate(threadNetwork);
            } else {
                //If threadNetwork and dbNetwork has different channel, we should update the new threadNetwork
                dbNetwork.setChannel(threadNetwork.getChannel());
                dbNetwork = realm.copyToRealmOrUpdate(dbNetwork);
            }
            realm.commitTransaction();
            JalnerelLog.d(TAG, String.format("Update thread network credentials: %s for border router accessory: %s", dbNetwork.toString(), pairingId));
            // The first transaction is committed before this call, because true makes it open a
            // transaction of its own.
            updateAccessoryThreadNetwork(uuid, dbNetwork, realm, true);
            ThreadNetworkDAO.updateAccessoriesThreadNetwork(dbNetwork);
            realm.close();
        });
    }

    /**
     * Tries to provision accessories in pendingProvisionedAccessories to existing network
     */
    public void setBorderRouterAvailableForProvisioning(WriteController readWriteCommands, ProvisionCallback provisionCallback) {
        JalnerelLog.d(TAG, "setBorderRouterAvailableForProvisioning");
        executor.execute(() -> {
            // With no primary network there is nowhere to provision, so the pending set is left as
            // it is for a later call.
            ThreadNetwork threadNetwork = ThreadNetworkDAO.findPrimaryThreadNetwork();
            if (threadNetwork == null) {
                JalnerelLog.d(TAG, "Cannot find primary thread network");
                return;
            }
            // Refilling from the database first brings in essentials that have no network link
            // yet, including any the in-memory set does not hold.
            addPreviouslyPairedEssentialsToPendingAccessories();
            provisionPendingEssentialsToExistingNetwork(threadNetwork, readWriteCommands, provisionCallback);
        });
    }

    /**
     * Adds all essentials of the current home that have no thread network to pendingProvisionedAccessories.
     */
    private synchronized void addPreviouslyPairedEssentialsToPendingAccessories() {
        JalnerelLog.d(TAG, "addPreviouslyPairedEssentialsToPendingAccessories");
        try (Realm realm = Realm.getDefaultInstance()) {
            //Loop through all the accessories in db, that are not provisioned yet
            RealmResults<Accessory> essentialsFromDb = HomeDAO.essentialsForCurrentHomeRealmResult();
            // Only essentials with no network link are added, each detached with copyFromRealm so
            // it stays usable after the realm closes.
            essentialsFromDb.stream()
                    .filter(essential -> (essential.getThreadNetwork() == null))
                    .forEach(essentialNotOnThread -> {
                        pendingProvisionedAccessories.add(realm.copyFromRealm(essentialNotOnThread));
                    });
        }
    }

    /**
     * Attempts to pair all pendingProvisionedAccessories to existing threadNetwork
     *
     * @param provisionCallback Provisioning callback for success & failure cases
     */
    private synchronized void provisionPendingEssentialsToExistingNetwork(ThreadNetwork threadNetwork, WriteController readWriteCommands, ProvisionCallback provisionCallback) {
        if (pendingProvisionedAccessories.isEmpty())
            return;
        JalnerelLog.d(TAG, "provisionPendingEssentialsToExistingNetwork: " + pendingProvisionedAccessories.size());
        // Each accessory is tried on its own: a failure posts onFailure and the loop moves on to
        // the next one.
        for (Accessory accessory : pendingProvisionedAccessories) {
            try {
                // A network with channel -1 cannot be joined, so each accessory gets onFailure
                // with a null exception instead of a provisioning attempt.
                if (threadNetwork.getChannel() != -1) {
                    provisionAccessoryToNetwork(accessory, threadNetwork, readWriteCommands);
                } else {
                    handler.post(() -> {
                        if (provisionCallback != null) {
                            provisionCallback.onFailure(accessory, null);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                JalnerelLog.e(TAG, String.format("Failed to provision pending essential: %s uuid: %s to thread network with error msg: %s", accessory.getName(), accessory.getUuid(), e.getMessage()));
                handler.post(() -> {
                    if (provisionCallback != null) {
                        provisionCallback.onFailure(accessory, e);
                    }
                });
            }
        }
        // The set is emptied whatever each attempt's outcome; essentials still lacking a network
        // are added back from the database on the next call.
        pendingProvisionedAccessories.clear();
    }

    /**
     * Both methods run on the handler's looper thread. onFailure can receive a null exception when
     * the target network has no channel.
     */
    public interface ProvisionCallback {
        void onSuccess();
        void onFailure(Accessory accessory, Exception exception);
    }
}
