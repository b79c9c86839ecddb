/*
 * Manages one Bluetooth LE link to an accessory. connect builds a single shared pipeline that
 * opens the GATT connection with retries, requests priority and MTU, swaps public keys over the
 * setup characteristic to set up an EncryptedSession, and then authenticates with either a pairing
 * code or a stored token. ReplayingShare shares that pipeline, so later calls such as write,
 * deletePairing and the firmware methods take the already handshaken connection through
 * firstOrError instead of reconnecting. Each of those calls checks for the Connected state when it
 * is built, and inTurn runs them one after another because they share the session's encryption
 * state. disconnect ends the pipeline through a trigger subject, and results and failures are
 * reported through setConnectionState.
 */
package me.jalnerel.jalnerel.homekitclient.networking.bluetooth;

import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleGattException;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionState;
import me.jalnerel.jalnerel.homekitclient.networking.EncryptedSession;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkConnection;
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv;
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType;

public class BluetoothConnection extends LightTalkConnection {
    private final static String TAG = "BluetoothConnection";

    /**
     * UUIDs of the GATT characteristics in use. The encrypted one carries requests, replies and
     * notifications. The setup one carries the key exchange, authentication and the delete-pairing
     * command. The two firmware ones carry update control and data.
     */
    private final static UUID EncryptedCharacteristicUuid = UUID.fromString("6D2ADDA0-9AEA-11EA-BB37-0242AC130002");
    private final static UUID EncryptionSetupCharacteristicUuid = UUID.fromString("6D2ADFDA-9AEA-11EA-BB37-0242AC130002");
    private final static UUID FirmwareDataCharacteristicUuid = UUID.fromString("0919921c-c4e7-8c94-504b-d04a146b8157");
    private final static UUID FirmwareControlCharacteristicUuid = UUID.fromString("135634e6-3cc1-05b8-0d49-4842ad5f93c9");
    /**
     * GATT status codes compared with BleGattException.getStatus in getExceptionForThrowable to
     * pick which exception to report.
     */
    public static final int InvalidPasswordErrorCode = 129;
    public static final int CouldNotDecryptErrorCode = 131;
    public static final int InvalidAuthenticationErrorCode = 130;
    public static final int NoMorePairingsAllowedErrorCode = 134;

    /**
     * MTU asked for during the handshake; the value the link actually settles on is read back from
     * the connection and stored in mtu.
     */
    private static final int DefaultMtuSize = 247;
    /**
     * With the retryWhen logic in connect, a limit of 3 gives three connection attempts in all,
     * spaced ConnectRetryDelay milliseconds apart.
     */
    private static final int ConnectRetryLimit = 3;
    private static final int ConnectRetryDelay = 1000;

    private final RxBleDevice bluetoothDevice;
    private final BluetoothScanResult bluetoothScanResult;
    /**
     * Built by connect and replayed to every later subscriber; it is null until connect is first
     * called.
     */
    private Observable<RxBleConnection> connectionObservable;
    private final EncryptedSession encryptedSession;
    /**
     * Zero until a handshake completes; after that it holds the connection's MTU.
     */
    private int mtu = 0;
    /**
     * Wall clock milliseconds, set when a connection completes and on each write call that passes
     * the Connected check; other operations leave it unchanged.
     */
    private long lastWriteAt;
    /**
     * Emitting on this ends the connection pipeline through takeUntil, which closes the link for
     * every subscriber to the shared observable.
     */
    private final PublishSubject<Boolean> disconnectTriggerSubject = PublishSubject.create();
    /**
     * The subscription connect holds on the pipeline; the link stays open while it exists, and
     * disconnect or the error path disposes it and sets it back to null.
     */
    private Disposable connectionDisposable;
    /**
     * Completes once the last request subscribed to has ended. See inTurn.
     */
    private Completable lastRequestEnded = Completable.complete();

    public BluetoothScanResult getBluetoothScanResult() {
        return bluetoothScanResult;
    }

    public int getMtu() {
        return mtu;
    }

    public long getLastWriteAt() {
        return lastWriteAt;
    }

    /**
     * Each instance has its own EncryptedSession, and the handshake resets it on every connect, so
     * keys never carry over between connections.
     */
    public BluetoothConnection(BluetoothScanResult bluetoothScanResult) {
        super(bluetoothScanResult);
        this.connectionState = AccessoryConnectionState.Disconnected;
        this.bluetoothDevice = bluetoothScanResult.getBluetoothDevice();
        this.bluetoothScanResult = bluetoothScanResult;
        this.encryptedSession = new EncryptedSession();
        JalnerelLog.d(TAG, "Creating BluetoothConnection");
    }

    public synchronized void connect() {
        JalnerelLog.d(TAG, "Establishing Bluetooth connection for " + this.bluetoothDevice.getName() + " connectionState: " + this.connectionState + " connectionDisposable: " + this.connectionDisposable + " connectionObservable: " + this.connectionObservable);
        // Only a Disconnected connection may start a new attempt, so repeated calls while
        // Connecting or Connected do nothing.
        if (this.connectionState != AccessoryConnectionState.Disconnected) {
            return;
        }

        // Clears any leftover subscription from an earlier attempt before the state moves to
        // Connecting; the Disconnected state this sets is replaced at once.
        disconnect(accessoryPairingId(), null);

        setConnectionState(AccessoryConnectionState.Connecting, null);

        // The handshake steps run in this order because each needs the one before: the ciphers
        // exist only after both public keys are swapped, and the authentication TLV is encrypted
        // with them. ReplayingShare keeps one upstream connection and hands its latest
        // RxBleConnection to late subscribers.
        connectionObservable = bluetoothDevice.establishConnection(false)
            .retryWhen(throwableObservable -> throwableObservable.zipWith(Observable.range(1, ConnectRetryLimit), (throwable, retryIndex) -> {
                JalnerelLog.e(TAG, "apply: Error connecting: " + throwable.getMessage());
                return retryIndex;
            }).flatMap(retryIndex -> {
                if (retryIndex >= ConnectRetryLimit) {
                    return Observable.error(new BluetoothConnectionExceptions.BluetoothConnectionException("Failed to connect after " + ConnectRetryLimit + " attempts"));
                } else {
                    JalnerelLog.e(TAG, "Retrying connection attempt: " + retryIndex);
                    return Observable.timer(ConnectRetryDelay, TimeUnit.MILLISECONDS);
                }
            }))
                .flatMapSingle(requestConnectionPriorityFunction())
                .flatMapSingle(requestMtuFunction())
                .flatMapSingle(sendPublicKeyFunction())
                .flatMapSingle(readDevicePublicKeyFunction())
                .flatMapSingle(sendAuthenticationTlvFunction())
                .flatMapSingle(readAuthenticationTokenFunction())
                .takeUntil(disconnectTriggerSubject)
                .compose(ReplayingShare.instance());

        // This subscription keeps the shared pipeline alive. Success and failure go out through
        // setConnectionState, not through a return value of connect.
        connectionDisposable = this.connectionObservable
                .subscribe(connection -> {
                        // Stored only after the full handshake, including authentication, so
                        // Connected means the session can already encrypt requests.
                        mtu = connection.getMtu();
                        lastWriteAt = System.currentTimeMillis();
                        attemptedConnection = true;

                        setConnectionState(AccessoryConnectionState.Connected, null);
                        }, throwable -> {
                        // Every connection failure ends here: retry exhaustion, a handshake step
                        // or authentication. The subscription is dropped so a later connect starts
                        // fresh, and the throwable is mapped to one of the
                        // BluetoothConnectionExceptions types.
                        JalnerelLog.e(TAG, "accept: Error connecting: " + throwable.getMessage());
                        throwable.printStackTrace();
                        if (connectionDisposable != null) {
                            connectionDisposable.dispose();
                            connectionDisposable = null;
                        }

                        attemptedConnection = true;

                        setConnectionState(AccessoryConnectionState.Disconnected, getExceptionForThrowable(throwable));
                        });
    }

    public synchronized void disconnect(String accessoryPairingId, String message) {
        if (connectionState != AccessoryConnectionState.Disconnected) {
            JalnerelLog.d(TAG, "Disconnecting Bluetooth connection connectionState: " + this.connectionState + " connectionDisposable: " + this.connectionDisposable);
        }

        // The trigger fires before disposing, so the shared pipeline completes for its other
        // subscribers, such as notification listeners; then the subscription is released.
        if (connectionDisposable != null) {
            disconnectTriggerSubject.onNext(true);
            connectionDisposable.dispose();
            connectionDisposable = null;
        }
        // Set whether or not anything was open, so the state always ends as Disconnected.
        setConnectionState(AccessoryConnectionState.Disconnected, null);
    }

    public boolean isConnected() {
        return this.connectionState == AccessoryConnectionState.Connected;
    }

    public boolean isConnecting() {
        return this.connectionState == AccessoryConnectionState.Connecting;
    }

    public boolean isDisconnected() {
        return this.connectionState == AccessoryConnectionState.Disconnected;
    }

    public String accessoryPairingId() {
        return this.bluetoothScanResult.accessoryPairingId();
    }

    public AccessoryConnection.ConnectionType getConnectionType() {
        return AccessoryConnection.ConnectionType.BluetoothConnection;
    }

    public Single<byte[]> write(byte[] data) {
        JalnerelLog.d(TAG, "write");

        // The error Single is built up front and replaced only when the state check passes. That
        // check runs when write is called, not when the result is subscribed.
        Single<byte[]> writeResult = Single.error(new BluetoothConnectionExceptions.DisconnectedWriteException());

        boolean isConnected = isConnected();

        JalnerelLog.d(TAG, "write: is accessory BLE connected? " + isConnected);

        if (isConnected) {
            lastWriteAt = System.currentTimeMillis();

            // Encrypts and writes the request, then reads the reply from the same characteristic
            // and decrypts it. Both halves share one inTurn slot, so no other request can touch
            // the key stream between them.
            writeResult = inTurn(connectionObservable.firstOrError()
                    .flatMap(writeBytesToEncryptedCharacteristicFunction(data, EncryptedCharacteristicUuid))
                    .flatMap(readBytesFromEncryptedCharacteristicFunction(EncryptedCharacteristicUuid)));
        }

        return writeResult;
    }

    /**
     * Runs the request once the one subscribed to before it has ended, its reply decrypted: all of
     * them run on the session's one key stream, so one is encrypted only after the last one is
     * decrypted, as ThreadConnection's lock keeps them.
     */
    private <T> Single<T> inTurn(Single<T> request) {
        // defer moves the queueing to subscription time: a Single that is built but never
        // subscribed takes no slot, and one subscribed twice takes two.
        return Single.defer(() -> {
            CompletableSubject ended = CompletableSubject.create();
            Completable previous;
            // The swap is locked so that two subscribers arriving at once each get their own
            // predecessor. For example, if A subscribes and then B, B's previous is A's ended, so
            // B starts only after A finishes.
            synchronized (this) {
                previous = lastRequestEnded;
                lastRequestEnded = ended;
            }
            // doFinally completes the slot on success, error or dispose, so a failed or cancelled
            // request still lets the next one run. previous can only complete, never error, so
            // andThen always goes on to the request.
            return previous.andThen(request).doFinally(ended::onComplete);
        });
    }

    public Single<?> deletePairing() {
        JalnerelLog.d(TAG, "deletePairing");

        // Only a write, with no read after it. The command is encrypted like any other request,
        // which is why it also takes an inTurn slot.
        byte[] data = { 4, 0 }; //delete pairing command

        Single<?> writeResult = Single.error(new BluetoothConnectionExceptions.DisconnectedWriteException());
        if (isConnected()) {
            writeResult = inTurn(connectionObservable.firstOrError()
                .flatMap(writeBytesToEncryptedCharacteristicFunction(data, EncryptionSetupCharacteristicUuid)));
        }

        return writeResult;
    }

    public Single<?> writeToFirmwareControlCharacteristic(byte[] data) {
        JalnerelLog.d(TAG, "writeToFirmwareControlCharacteristic");

        Single<?> writeResult = Single.error(new BluetoothConnectionExceptions.DisconnectedWriteException());

        if (isConnected()) {
            // As with deletePairing, this is only a write, and the returned Single emits the
            // RxBleConnection rather than any reply bytes.
            writeResult = inTurn(connectionObservable.firstOrError()
                    .flatMap(writeBytesToEncryptedCharacteristicFunction(data, FirmwareControlCharacteristicUuid)));
        }

        return writeResult;
    }

    public Single<byte[]> readFirmwareControlCharacteristic() {
        JalnerelLog.d(TAG, "readFirmwareControlCharacteristic");

        Single<byte[]> readResult = Single.error(new BluetoothConnectionExceptions.DisconnectedWriteException());

        if (isConnected()) {
            // Reads and decrypts the control characteristic without writing to it first.
            readResult = inTurn(connectionObservable.firstOrError()
                    .flatMap(readBytesFromEncryptedCharacteristicFunction(FirmwareControlCharacteristicUuid)));
        }

        return readResult;
    }

    public Single<byte[]> writeToFirmwareDataCharacteristic(byte[] firmwareData, Subject<Float> progressEmitter) {
        JalnerelLog.d(TAG, "writeToFirmwareDataCharacteristic");

        Single<byte[]> writeResult = Single.error(new BluetoothConnectionExceptions.DisconnectedWriteException());
        if (isConnected()) {
            // The long write is an Observable, so the connection is turned back into one, and
            // lastOrError gives its final emission as the Single result. Progress goes to
            // progressEmitter as batches are acknowledged.
            writeResult = inTurn(connectionObservable.firstOrError().toObservable()
                    .flatMap(writeBytesToFirmwareDataCharacteristicFunctionLongWrite(firmwareData, progressEmitter)).lastOrError());
        }

        return writeResult;
    }

    public Observable<byte[]> listenForNotifications() {
        JalnerelLog.d(TAG, "listenForNotifications");

        // Nothing is written here; the error only signals that the state was not Connected.
        Observable<byte[]> readResult = Observable.error(new BluetoothConnectionExceptions.DisconnectedWriteException());
        if (isConnected()) {
            // Unlike the other operations, this is not queued through inTurn and subscribes to the
            // shared pipeline itself, so it ends when disconnect fires the trigger. Payloads are
            // passed on as received, without decryption.
            readResult = connectionObservable.flatMap(listenForEncryptedCharacteristicNotificationsFunction());
        }

        return readResult;
    }

    public boolean shouldProvisionToThreadNetwork() {
        JalnerelLog.d(TAG, "shouldProvisionToThreadNetwork");

        // False when the scan result or its firmware version is missing; otherwise the formatted
        // version string is compared with the minimum through Helpers.
        if (bluetoothScanResult != null && bluetoothScanResult.getFirmwareVersion() != null) {
            String firmwareVersionString =  bluetoothScanResult.formattedFirmwareVersionString();
            return Helpers.INSTANCE.versionGreaterThanOrEqualTo(firmwareVersionString, "1.6.2");
        }

        return false;
    }

    /**
     * Private
     */

    private byte[] authenticationTokenTLVBytes() {
        JalnerelLog.d(TAG, "authenticationTokenTLVBytes");
        // Wraps the stored authentication token in a single TLV tagged with the SALT type; this is
        // what gets sent when no pairing code is set.
        Tlv tlv = new Tlv(TlvType.SALT, authenticationToken);

        ArrayList<Tlv> tlvs = new ArrayList<Tlv>();
        tlvs.add(tlv);

        return Tlv.tlvArrayToByteArray(tlvs);
    }

    private byte[] pairingCodeTLVBytes() {
        JalnerelLog.d(TAG, "pairingCodeTLVBytes");
        // The pairing code's bytes, in the platform default charset, go into a single TLV tagged
        // with the PUBLIC_KEY type.
        Tlv tlv = new Tlv(TlvType.PUBLIC_KEY, pairingCode.getBytes());

        ArrayList<Tlv> tlvs = new ArrayList<>();
        tlvs.add(tlv);

        return Tlv.tlvArrayToByteArray(tlvs);
    }

    private void readAuthenticationToken(byte[] data) {
        JalnerelLog.d(TAG, "readAuthenticationToken");
        // The reply is decrypted with the session, so this must run after initializeCiphers. The
        // result replaces the authenticationToken inherited from the parent class.
        authenticationToken = encryptedSession.decrypt(data);
    }

    /**
     * Function Definitions
     */

    private Function<RxBleConnection, SingleSource<RxBleConnection>> requestConnectionPriorityFunction() {
        JalnerelLog.d(TAG, "requestConnectionPriorityFunction");
        return new Function<RxBleConnection, SingleSource<RxBleConnection>>() {
            @Override
            public SingleSource<RxBleConnection> apply(final RxBleConnection rxBleConnection) throws Exception {
                // The completable is turned into a Single of the same connection so it fits the
                // flatMapSingle chain; each later handshake step ends the same way.
                return rxBleConnection
                        .requestConnectionPriority(1, 1, TimeUnit.SECONDS)
                        .toSingle(new Callable<RxBleConnection>() {
                            @Override
                            public RxBleConnection call() throws Exception {
                                return rxBleConnection;
                            }
                        });
            }
        };
    }

    private Function<RxBleConnection, SingleSource<RxBleConnection>> requestMtuFunction() {
        JalnerelLog.d(TAG, "requestMtuFunction");
        return new Function<RxBleConnection, SingleSource<RxBleConnection>>() {
            @Override
            public SingleSource<RxBleConnection> apply(final RxBleConnection rxBleConnection) throws Exception {
                // The negotiated value is dropped here; the subscriber in connect reads it back
                // through connection.getMtu.
                return rxBleConnection.requestMtu(DefaultMtuSize).map(new Function<Integer, RxBleConnection>() {
                    @Override
                    public RxBleConnection apply(Integer mtu) throws Exception {
                        return rxBleConnection;
                    }
                });
            }
        };
    }

    private Function<RxBleConnection, SingleSource<RxBleConnection>> sendPublicKeyFunction() {
        JalnerelLog.d(TAG, "sendPublicKeyFunction");
        return new Function<RxBleConnection, SingleSource<RxBleConnection>>() {
            @Override
            public SingleSource<RxBleConnection> apply(final RxBleConnection rxBleConnection) throws Exception {
                // Reset before generating keys so nothing from an earlier connection on this
                // object is reused; the new public key is written to the setup characteristic.
                encryptedSession.reset();

                byte[] publicKey = encryptedSession.generatePublicAndPrivateKey();

                JalnerelLog.d(TAG, "sending publicKey");

                return rxBleConnection.writeCharacteristic(EncryptionSetupCharacteristicUuid, publicKey)
                        .map(new Function<byte[], RxBleConnection>() {
                            @Override
                            public RxBleConnection apply(byte[] bytes) throws Exception {
                                return rxBleConnection;
                            }
                        });
            }
        };
    }

    private Function<RxBleConnection, SingleSource<RxBleConnection>> readDevicePublicKeyFunction() {
        JalnerelLog.d(TAG, "readDevicePublicKeyFunction");
        return new Function<RxBleConnection, SingleSource<RxBleConnection>>() {
            @Override
            public SingleSource<RxBleConnection> apply(final RxBleConnection rxBleConnection) throws Exception {
                return rxBleConnection.readCharacteristic(EncryptionSetupCharacteristicUuid)
                        .map(new Function<byte[], RxBleConnection>() {
                            @Override
                            public RxBleConnection apply(byte[] bytes) throws Exception {
                                JalnerelLog.d(TAG, "reading accessoryPublicKey");
                                // The bytes read back from the setup characteristic, logged as the
                                // accessory's public key, complete the cipher setup. Every later
                                // encrypt and decrypt depends on this step.
                                encryptedSession.initializeCiphers(bytes);
                                return rxBleConnection;
                            }
                        });
            }
        };
    }

    private Function<RxBleConnection, SingleSource<RxBleConnection>> sendAuthenticationTlvFunction() {
        JalnerelLog.d(TAG, "sendAuthenticationTlvFunction");
        return new Function<RxBleConnection, SingleSource<RxBleConnection>>() {
            @Override
            public SingleSource<RxBleConnection> apply(final RxBleConnection rxBleConnection) throws Exception {
                byte[] data;
                // pairingCode is read when this step runs. With a code set, the pairing code TLV
                // is sent; without one, the saved token is sent.
                if (pairingCode == null) {
                    data = authenticationTokenTLVBytes();
                } else {
                    data = pairingCodeTLVBytes();
                }

                // Encrypted with the ciphers set up in the previous step, so this must come after
                // readDevicePublicKeyFunction.
                data = encryptedSession.encrypt(data);

                return rxBleConnection.writeCharacteristic(EncryptionSetupCharacteristicUuid, data)
                        .map(new Function<byte[], RxBleConnection>() {
                            @Override
                            public RxBleConnection apply(byte[] bytes) throws Exception {
                                return rxBleConnection;
                            }
                        });
            }
        };
    }

    private Function<RxBleConnection, SingleSource<RxBleConnection>> readAuthenticationTokenFunction() {
        JalnerelLog.d(TAG, "readAuthenticationTokenFunction");
        final Function<RxBleConnection, SingleSource<RxBleConnection>> passThroughFunction = new Function<RxBleConnection, SingleSource<RxBleConnection>>() {
            @Override
            public SingleSource<RxBleConnection> apply(RxBleConnection rxBleConnection) throws Exception {
                return Single.just(rxBleConnection);
            }
        };

        // Unlike the previous step, the choice is made when connect builds the pipeline, not when
        // the step runs. With a pairing code set, the accessory's encrypted token is read and
        // stored; otherwise the connection passes straight through.
        if (pairingCode != null) {
            Function<RxBleConnection, SingleSource<RxBleConnection>> readAuthenticationTokenFunction = new Function<RxBleConnection, SingleSource<RxBleConnection>>() {
                @Override
                public SingleSource<RxBleConnection> apply(final RxBleConnection rxBleConnection) throws Exception {
                    return rxBleConnection.readCharacteristic(EncryptionSetupCharacteristicUuid)
                            .map(new Function<byte[], RxBleConnection>() {
                                @Override
                                public RxBleConnection apply(byte[] bytes) throws Exception {
                                    readAuthenticationToken(bytes);
                                    JalnerelLog.d(TAG, "Reading authentication token");

                                    return rxBleConnection;
                                }
                            });
                }
            };

            return readAuthenticationTokenFunction;
        } else {
            return passThroughFunction;
        }
    }

    private Exception getExceptionForThrowable(Throwable throwable) {
        JalnerelLog.d(TAG, "getExceptionForThrowable");
        BluetoothConnectionExceptions.BluetoothConnectionException error = new BluetoothConnectionExceptions.UnknownException();

        // Only GATT status failures are mapped; anything else, including retry exhaustion, becomes
        // UnknownException.
        if (throwable instanceof BleGattException) {
            int invalidPasswordErrorCode = InvalidPasswordErrorCode;
            // For firmware "1.2.13", the invalid-password check uses the could-not-decrypt code
            // instead. Traced: status 131 hits the invalid-password branch first and gives
            // InvalidPasswordException, while status 129 then matches nothing and gives
            // UnknownException.
            if (bluetoothScanResult != null && bluetoothScanResult.formattedFirmwareVersionString() != null) {
                String firmwareVersionString =  bluetoothScanResult.formattedFirmwareVersionString();
                if (firmwareVersionString.equals("1.2.13")) {
                    invalidPasswordErrorCode = CouldNotDecryptErrorCode;
                }
            }

            BleGattException exception = (BleGattException) throwable;
            // The branches are checked in this order, so when two codes are equal the earlier
            // branch wins.
            if (exception.getStatus() == NoMorePairingsAllowedErrorCode) {
                error = new BluetoothConnectionExceptions.NoMorePairingsAllowedException();
            } else if (exception.getStatus() == invalidPasswordErrorCode) {
                error = new BluetoothConnectionExceptions.InvalidPasswordException();
            } else if (exception.getStatus() == CouldNotDecryptErrorCode) {
                error = new BluetoothConnectionExceptions.CouldNotDecryptException();
            } else if (exception.getStatus() == InvalidAuthenticationErrorCode) {
                error = new BluetoothConnectionExceptions.InvalidAuthenticationException();
            }
        }

        return error;
    }

    private Function<RxBleConnection, SingleSource<RxBleConnection>> writeBytesToEncryptedCharacteristicFunction(byte[] data, final UUID characteristicUuid) {
        JalnerelLog.d(TAG, "writeBytesToEncryptedCharacteristicFunction");
        return new Function<RxBleConnection, SingleSource<RxBleConnection>>() {
            @Override
            public SingleSource<RxBleConnection> apply(final RxBleConnection rxBleConnection) throws Exception {
                // Encryption happens inside apply, so it runs only when the request reaches its
                // inTurn slot, and the session's key state advances in the same order the writes
                // go out.
                return rxBleConnection.writeCharacteristic(characteristicUuid, encryptedSession.encrypt(data))
                        .map(new Function<byte[], RxBleConnection>() {
                            @Override
                            public RxBleConnection apply(byte[] bytes) throws Exception {
                                // The logged bytes are the ones the write operation emits, which
                                // are the encrypted payload.
                                JalnerelLog.d(TAG, "Wrote bytes: " + me.jalnerel.jalnerel.homekitclient.crypto.Helpers.bytesToHexString(bytes));
                                return rxBleConnection;
                            }
                        });
            }
        };
    }

    private Function<RxBleConnection, Observable<byte[]>> writeBytesToFirmwareDataCharacteristicFunctionLongWrite(byte[] firmwareData, Subject<Float> progressSubject) {

        JalnerelLog.d(TAG, "writeBytesToFirmwareDataCharacteristicFunctionLongWrite");
        return new Function<RxBleConnection, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(final RxBleConnection rxBleConnection) {
                // Counts the acknowledged chunks the long write is expected to make, taking three
                // bytes off each MTU for the ATT header. For example, MTU 247 gives 244-byte
                // chunks, so 1000 bytes of firmware gives ceil(1000/244) = 5 batches and progress
                // of 0.2, 0.4 and so on up to 1.0.
                int numberOfBatches = (int) Math.ceil(firmwareData.length / ((float) rxBleConnection.getMtu() - 3));
                // A one-element array lets the anonymous callback increment a counter captured
                // from this scope.
                final int[] currentBatchIndex = {0};

                return rxBleConnection
                        .createNewLongWriteBuilder()
                        .setCharacteristicUuid(FirmwareDataCharacteristicUuid)
                        .setWriteOperationAckStrategy(new RxBleConnection.WriteOperationAckStrategy() {
                            @Override
                            public ObservableSource<Boolean> apply(Observable<Boolean> booleanObservable) {
                                return booleanObservable.doOnNext(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) throws Exception {
                                        // Runs once per acknowledged batch. The counter belongs to
                                        // this apply call, so each upload counts from zero.
                                        float progress = ++currentBatchIndex[0] / (float) numberOfBatches;
                                        JalnerelLog.d(TAG, "Firmware upload progress: " + progress);
                                        progressSubject.onNext(progress);
                                    }
                                });
                            }
                        })
                        .setBytes(encryptedSession.encrypt(firmwareData))
                        .build();
            }
        };
    }

    private Function<RxBleConnection, SingleSource<byte[]>> readBytesFromEncryptedCharacteristicFunction(final UUID characteristicUuid) {
        JalnerelLog.d(TAG, "readBytesFromEncryptedCharacteristicFunction");
        return new Function<RxBleConnection, SingleSource<byte[]>>() {
            @Override
            public SingleSource<byte[]> apply(RxBleConnection rxBleConnection) throws Exception {
                return rxBleConnection.readCharacteristic(characteristicUuid)
                        .map(new Function<byte[], byte[]>() {
                            @Override
                            public byte[] apply(byte[] bytes) throws Exception {
                                JalnerelLog.d(TAG, "readBytesFromEncryptedCharacteristicFunction " + me.jalnerel.jalnerel.homekitclient.crypto.Helpers.bytesToHexString(bytes));
                                // The raw bytes are logged before the session decrypts them.
                                return encryptedSession.decrypt(bytes);
                            }
                        });
            }
        };
    }

    private Function<RxBleConnection, Observable<byte[]>> listenForEncryptedCharacteristicNotificationsFunction() {
        JalnerelLog.d(TAG, "listenForEncryptedCharacteristicNotificationsFunction");
        return new Function<RxBleConnection, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(RxBleConnection rxBleConnection) throws Exception {
                // setupNotification emits once with an inner Observable of values, and flatMap
                // flattens it so callers see the payloads directly.
                return rxBleConnection.setupNotification(EncryptedCharacteristicUuid)
                        .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> apply(Observable<byte[]> observable) throws Exception {
                                JalnerelLog.d(TAG, "listenForEncryptedCharacteristicNotificationsFunction");
                                return observable;
                            }
                        });
            }
        };
    }
}
