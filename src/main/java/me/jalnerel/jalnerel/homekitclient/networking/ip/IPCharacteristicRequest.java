/*
 * Adapts the Retrofit-based characteristic request helper to the CharacteristicRequest interface
 * by wrapping each Retrofit Callback in one that forwards to a CharacteristicRequestCallback.
 * Reads and update registrations pass results and errors straight through. Writes add a step: an
 * HTTP 207 reply is treated as a partial failure. Its JSON body is parsed, each per-characteristic
 * status is mapped to a FAILURE_REASON, and the collected failures reach onFailure as a
 * WriteFailureException. Any other success status is forwarded unchanged to onSuccess.
 */
package me.jalnerel.jalnerel.homekitclient.networking.ip;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.homekitclient.networking.CharacteristicRequest;
import me.jalnerel.jalnerel.homekitclient.networking.CharacteristicRequestCallback;
import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.response_models.CharacteristicStatus;
import me.jalnerel.jalnerel.models.Characteristic;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class IPCharacteristicRequest extends CharacteristicRequest {

    /**
     * Fully qualified because its simple name clashes with the parent class; all three operations
     * delegate to it.
     */
    private me.jalnerel.jalnerel.homekitclient.networking.requests.CharacteristicRequest characteristicRequest;

    /**
     * JSON key of the array in a 207 body that holds one object per written characteristic.
     */
    private static final String CharacteristicsErrorKey = "characteristics";
    /**
     * Key inside each of those objects that holds the numeric status code.
     */
    private static final String StatusErrorKey = "status";

    /**
     * Pairs one rejected write with the reason derived from its status code.
     */
    public class WriteFailure {
        private WriteController.QueuedWrite queuedWrite;
        private Constants.FAILURE_REASON failureReason;
        public WriteFailure(WriteController.QueuedWrite queuedWrite, Constants.FAILURE_REASON failureReason) {
            this.queuedWrite = queuedWrite;
            this.failureReason = failureReason;
        }

        public WriteController.QueuedWrite getQueuedWrite() {
            return queuedWrite;
        }

        public Constants.FAILURE_REASON getFailureReason() {
            return failureReason;
        }
    }

    /**
     * Carries the failed writes of one 207 reply; the list can be empty when every status was
     * success or a tolerated dynamic invalid value.
     */
    public class WriteFailureException extends Exception {
        private List<WriteFailure> writeFailures;
        public WriteFailureException(List<WriteFailure> writeFailures) {
            this.writeFailures = writeFailures;
        }

        public List<WriteFailure> getWriteFailures() {
            return writeFailures;
        }
    }

    public IPCharacteristicRequest(IPConnection ipConnection) {
        characteristicRequest = new me.jalnerel.jalnerel.homekitclient.networking.requests.CharacteristicRequest(ipConnection);
    }
    @Override
    public void readCharacteristics(List<WriteController.QueuedRead> queuedReads, final CharacteristicRequestCallback characteristicRequestCallback) {
        characteristicRequest.getCharacteristicsForReads(queuedReads, new Callback<List<Characteristic>>() {
            @Override
            public void success(List<Characteristic> characteristics, Response response) {
                characteristicRequestCallback.onSuccess(characteristics);
            }

            @Override
            public void failure(RetrofitError error) {
                characteristicRequestCallback.onFailure(error);
            }
        });
    }

    @Override
    public void writeCharacteristics(final List<WriteController.QueuedWrite> queuedWrites, final CharacteristicRequestCallback characteristicRequestCallback) {
        characteristicRequest.putCharacteristic(queuedWrites, new Callback<List<Characteristic>>() {
            @Override
            public void success(List<Characteristic> characteristics, Response response) {
                // A 207 reply still arrives on the success path because Retrofit only routes
                // non-2xx statuses to failure, so the body must be inspected to find which writes
                // failed.
                if (response.getStatus() == 207) {
                    /*
                    Multiple Characteristic Write.
                    Write failed for some characteristics. Iterate over statuses of each characteristic to know which characteristic had failed.
                    */
                    List<WriteFailure> writeFailures = new ArrayList<>();
                    // Writes without a characteristic are not sent, so they get no status.
                    List<WriteController.QueuedWrite> sentWrites = new ArrayList<>();
                    // Filtering keeps the order of queuedWrites, so positions line up with the
                    // response array; e.g. writes [A, B with no characteristic, C] give sentWrites
                    // [A, C], and statuses 0 and 1 map to A and C.
                    for (WriteController.QueuedWrite write : queuedWrites) {
                        if (write.getCharacteristic() != null) sentWrites.add(write);
                    }
                    // The body is cast to TypedByteArray to reach its raw bytes, which are decoded
                    // with the platform default charset and parsed as a generic JsonObject.
                    String jsonBody = new String(((TypedByteArray) response.getBody()).getBytes());
                    JsonObject bodyJsonObject = (new Gson()).fromJson(jsonBody, JsonObject.class);
                    for (int i = 0; i < bodyJsonObject.getAsJsonArray(CharacteristicsErrorKey).size(); i++) {
                        JsonObject characteristicObject = (JsonObject)bodyJsonObject.getAsJsonArray(CharacteristicsErrorKey).get(i);
                        Constants.FAILURE_REASON failureReason = null;
                        // The i-th status is matched to the i-th sent write by position, so the
                        // response array must not be longer than sentWrites.
                        WriteController.QueuedWrite queuedWrite = sentWrites.get(i);
                        // Statuses are tested in order: out of resources, timed out, invalid
                        // value, then anything that is not success; a success status leaves
                        // failureReason null.
                        if (characteristicObject.get(StatusErrorKey).getAsInt() == CharacteristicStatus.getStatusCode(CharacteristicStatus.OUT_OF_RESOURCES)) {
                            failureReason = Constants.FAILURE_REASON.OUT_OF_MEMORY;
                        } else if (characteristicObject.get(StatusErrorKey).getAsInt() == CharacteristicStatus.getStatusCode(CharacteristicStatus.TIMED_OUT))  {
                            failureReason = Constants.FAILURE_REASON.TIMED_OUT;
                        } else if (characteristicObject.get(StatusErrorKey).getAsInt() == CharacteristicStatus.getStatusCode(CharacteristicStatus.INVALID_VALUE)) {
                            // An invalid-value status is ignored only when the write's string
                            // value is exactly "*Dynamic*"; any other write, including one with a
                            // null string value, is recorded as INVALID_VALUE.
                            if (queuedWrite.getStringValue() == null || !"*Dynamic*".equals(queuedWrite.getStringValue())) { // handled dynamic writes failing with invalid value
                                failureReason = Constants.FAILURE_REASON.INVALID_VALUE;
                            }
                        } else if (characteristicObject.get(StatusErrorKey).getAsInt() != CharacteristicStatus.getStatusCode(CharacteristicStatus.SUCCESS)) {
                            failureReason = Constants.FAILURE_REASON.OTHER;
                        }

                        //don't add success's as failures
                        if (queuedWrite != null && failureReason != null) {
                            writeFailures.add(new WriteFailure(queuedWrite, failureReason));
                        }
                    }
                    // Called even when writeFailures is empty, so a 207 reply never reaches
                    // onSuccess.
                    characteristicRequestCallback.onFailure(new WriteFailureException(writeFailures));
                } else {
                    characteristicRequestCallback.onSuccess(characteristics);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                characteristicRequestCallback.onFailure(error);
            }
        });
    }

    @Override
    public void registerForCharacteristicUpdates(List<Characteristic> characteristics, final CharacteristicRequestCallback characteristicRequestCallback) {
        characteristicRequest.registerCharacteristicsForUpdate(characteristics, true, new Callback<List<Characteristic>>() {
            @Override
            public void success(List<Characteristic> characteristics, Response response) {
                characteristicRequestCallback.onSuccess(characteristics);
            }

            @Override
            public void failure(RetrofitError error) {
                characteristicRequestCallback.onFailure(error);
            }
        });
    }
}
