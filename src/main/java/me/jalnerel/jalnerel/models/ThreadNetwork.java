/*
 * Stores a Thread network's credentials as a Realm object and converts them to and from two wire
 * formats: a TLV command encoding and a UTF-8 JSON encoding. Static factories build instances
 * either from random bytes or from a network-info response object, and each gives the new instance
 * a fresh random UUID as its primary key. The encoders read the byte-array fields through getters.
 * The parsers return a new, unsaved instance, or null when the response carries no network.
 * Equality and hashing use only the UUID, so two objects with identical credentials but different
 * UUIDs compare unequal.
 */
package me.jalnerel.jalnerel.models;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv;
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.EeroThreadNetworkInfo;

public class ThreadNetwork extends RealmObject {

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public String getNetworkName() {
        return networkName;
    }

    public byte[] getMasterKey() {
        return masterKey;
    }

    public byte[] getPskc() {
        return pskc;
    }

    public byte[] getPanId() {
        return panId;
    }

    public byte[] getExtPanId() {
        return extPanId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setMasterKey(byte[] masterKey) {
        this.masterKey = masterKey;
    }

    public void setPskc(byte[] pskc) {
        this.pskc = pskc;
    }

    public void setPanId(byte[] panId) {
        this.panId = panId;
    }

    public void setExtPanId(byte[] extPanId) {
        this.extPanId = extPanId;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Home getHome() {
        return home;
    }

    public void setHome(Home home) {
        this.home = home;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    /**
     * isEeroNetwork checks these names exactly and case-sensitively; a null networkName matches
     * neither entry, so it yields false.
     */
    @Ignore
    private static final List<String> EERO_THREAD_NETWORK_CONSTANTS_LIST = Arrays.asList("eero-thread","eero_thread");

    /**
     * Every factory and parser here assigns a random UUID string; equals and hashCode depend on it
     * alone.
     */
    @PrimaryKey
    private String uuid;
    private boolean isPrimary;
    private boolean deleted;
    private String networkName;
    private String cloudId;

    private Date updatedAt;

    public boolean isEeroNetwork() {
        return ThreadNetwork.EERO_THREAD_NETWORK_CONSTANTS_LIST.contains(this.networkName);
    }

    /**
     * Realm requires this no-arg constructor; it marks the record as not deleted and stamps the
     * current time, leaving every other field at its default.
     */
    public ThreadNetwork() {
        this.deleted=false;
        this.updatedAt = new Date();
    }

    /**
     * Each digit is in 0–8, for example "JalnerelThread37". A 9 never appears.
     */
    public static String generateNetworkName() {
        SecureRandom r = new SecureRandom();
        // Only 81 distinct names are possible (9 × 9), so two generated networks can share a name;
        // identity comes from uuid.
        return "JalnerelThread" + r.nextInt(9) + r.nextInt(9);
    }

    /**
     * generateNetworkCredentials sets these lengths: masterKey 16 bytes, pskc 16, panId 2,
     * extPanId 8. Parsed values keep whatever length the source gave.
     */
    private byte[] masterKey;
    private byte[] pskc;
    private byte[] panId;
    private byte[] extPanId;
    /**
     * -1 means no channel has been chosen.
     */
    private int channel;

    private Home home;

    /**
     * Copies the name, extended PAN ID, PAN ID, master key and channel from the response, turning
     * hex strings into bytes; the response supplies no PSKc, so a random one is generated.
     */
    public static ThreadNetwork generateEeroNetwork(EeroThreadNetworkInfo threadNetworkInfo) {
        SecureRandom r = new SecureRandom();
        ThreadNetwork networkCredentials = new ThreadNetwork();
        networkCredentials.setNetworkName(threadNetworkInfo.getName());
        networkCredentials.setExtPanId(Helpers.hexStringToByteArray(threadNetworkInfo.getXpan_id()));
        networkCredentials.setPanId(Helpers.hexStringToByteArray(threadNetworkInfo.getPan_id()));
        networkCredentials.setMasterKey(Helpers.hexStringToByteArray(threadNetworkInfo.getMaster_key()));
        networkCredentials.setChannel(threadNetworkInfo.getChannel());
        networkCredentials.setUuid(UUID.randomUUID().toString());
        // The array is filled after setPskc; this works because getPskc returns the very array the
        // setter stored.
        byte[] pskcBytes = new byte[16];
        networkCredentials.setPskc(pskcBytes);
        r.nextBytes(networkCredentials.getPskc());

        return networkCredentials;

    }

    public static ThreadNetwork generateNetworkCredentials() {
        SecureRandom r = new SecureRandom();

        ThreadNetwork networkCredentials = new ThreadNetwork();
        networkCredentials.setNetworkName(ThreadNetwork.generateNetworkName());

        // Each array goes to the setter first and is then filled through the getter, which returns
        // the same array, so the stored field ends up random.
        byte[] panIdBytes = new byte[2];
        networkCredentials.setPanId(panIdBytes);
        r.nextBytes(networkCredentials.getPanId());

        byte[] extPanIdBytes = new byte[8];
        networkCredentials.setExtPanId(extPanIdBytes);
        r.nextBytes(networkCredentials.getExtPanId());

        byte[] pskcBytes = new byte[16];
        networkCredentials.setPskc(pskcBytes);
        r.nextBytes(networkCredentials.getPskc());

        byte[] masterKeyBytes = new byte[16];
        networkCredentials.setMasterKey(masterKeyBytes);
        r.nextBytes(networkCredentials.getMasterKey());

        // With -1, writeCommandBytes skips the channel, while writeTLVCommandBytes casts it to the
        // single byte 0xFF.
        networkCredentials.setChannel(-1);
        networkCredentials.setUuid(UUID.randomUUID().toString());

        return networkCredentials;
    }

    /**
     * Builds a TLV write request: type 1 carries request code 1, type 2 nests the credential TLVs,
     * and type 3 carries one zero byte. PSKc is not encoded.
     */
    public static byte[] writeTLVCommandBytes(ThreadNetwork networkCredentials) {
        List<Tlv> rootTlvs = new ArrayList<>();

        // request type == write
        rootTlvs.add(new Tlv(1, new byte[]{1}));

        // tlv array - value
        {
            List<Tlv> networkCredentialTlv = new ArrayList<>();

            networkCredentialTlv.add(new Tlv(1, networkCredentials.getNetworkName()));
            // The channel is truncated to one byte; for example, 15 becomes 0x0F and 300 becomes
            // 0x2C.
            networkCredentialTlv.add(new Tlv(2, new byte[]{(byte) networkCredentials.getChannel()}));
            // Swaps the two PAN ID bytes, so a stored {0x12, 0x34} is sent as {0x34, 0x12}; panId
            // must hold at least two bytes or the indexing throws.
            networkCredentialTlv.add(new Tlv(3, new byte[]{networkCredentials.getPanId()[1], networkCredentials.getPanId()[0]}));
            networkCredentialTlv.add(new Tlv(4, networkCredentials.getExtPanId()));
            networkCredentialTlv.add(new Tlv(5, networkCredentials.getMasterKey()));

            // The nested list is serialized first, and its bytes become the value of the outer
            // type-2 TLV.
            rootTlvs.add(new Tlv(2, Tlv.tlvArrayToByteArrayWithIntType(networkCredentialTlv)));
        }

        // Not doing OperationalDatasetTLV
        rootTlvs.add(new Tlv(3, new byte[]{0x00}));

        return Tlv.tlvArrayToByteArrayWithIntType(rootTlvs);
    }

    /**
     * Same framing as the write request, but with request code 3 and no credential TLV.
     */
    public static byte[] readTLVCommandBytes() {
        List<Tlv> rootTlvs = new ArrayList<>();
        // request type == read

        rootTlvs.add(new Tlv(1, new byte[]{3}));

        rootTlvs.add(new Tlv(3, new byte[]{0x00}));

        return Tlv.tlvArrayToByteArrayWithIntType(rootTlvs);
    }

    /**
     * Uses request code 2; otherwise identical to the read request.
     */
    public static byte[] clearTLVCommandBytes() {
        List<Tlv> rootTlvs = new ArrayList<>();
        // request type == clear

        rootTlvs.add(new Tlv(1, new byte[]{2}));

        rootTlvs.add(new Tlv(3, new byte[]{0x00}));

        return Tlv.tlvArrayToByteArrayWithIntType(rootTlvs);
    }


    /**
     * JSON counterpart of the TLV write: byte fields are sent as hex strings, and unlike the TLV
     * form it includes PSKc.
     */
    public static byte[] writeCommandBytes(ThreadNetwork threadNetwork) {
        JsonObject credentialsJson = new JsonObject();
        credentialsJson.addProperty("command", "setThreadNetworkParameters");

        credentialsJson.addProperty("networkName", threadNetwork.getNetworkName());
        credentialsJson.addProperty("masterKey", Helpers.bytesToHexString(threadNetwork.getMasterKey()));
        credentialsJson.addProperty("PSKc", Helpers.bytesToHexString(threadNetwork.getPskc()));
        credentialsJson.addProperty("panId", Helpers.bytesToHexString(threadNetwork.getPanId()));
        credentialsJson.addProperty("extPanId", Helpers.bytesToHexString(threadNetwork.getExtPanId()));
        // A negative channel, such as the -1 from generateNetworkCredentials, leaves the key out
        // instead of sending -1.
        if (threadNetwork.getChannel() >= 0) {
            credentialsJson.addProperty("channel", threadNetwork.getChannel());
        }

        return credentialsJson.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] clearCommandBytes() {
        JsonObject credentialsJson = new JsonObject();
        credentialsJson.addProperty("command", "clearThreadNetworkParameters");
        return credentialsJson.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Produces the UTF-8 bytes of compact JSON, {"command":"getThreadNetworkParameters"}.
     */
    public static byte[] readCommandBytes() {
        JsonObject credentialsJson = new JsonObject();
        credentialsJson.addProperty("command", "getThreadNetworkParameters");
        return credentialsJson.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Expects a Base64 string wrapping JSON with the same keys that writeCommandBytes writes;
     * returns a new network with a fresh UUID, or null when networkName is empty.
     */
    public static ThreadNetwork parseReadCommandResponseBytes(String stringPayload) throws Exception {
        stringPayload = new String(Base64.decode(stringPayload,Base64.DEFAULT),StandardCharsets.UTF_8);
        ThreadNetwork threadNetwork = null;
        Gson gson = new Gson();
        JsonObject threadNetworkDataJSON = gson.fromJson(stringPayload, JsonObject.class);

        // A missing networkName key counts as malformed input and throws, whereas an empty name
        // leads to a null return below.
        if (threadNetworkDataJSON.get("networkName") == null) {
            throw new Exception("Invalid Thread Network JSON");
        }

        if (threadNetworkDataJSON.get("networkName").getAsString() != null && threadNetworkDataJSON.get("networkName").getAsString().length() > 0) {
            threadNetwork = new ThreadNetwork();
            threadNetwork.setUuid(UUID.randomUUID().toString());
            threadNetwork.setNetworkName(threadNetworkDataJSON.get("networkName").getAsString());
            // Unlike the hex fields, channel has no presence check, so the payload must contain
            // it.
            threadNetwork.setChannel(threadNetworkDataJSON.get("channel").getAsInt());
            // A missing hex key leaves that field null instead of failing.
            threadNetwork.setPanId(readHexBytesFromJson(threadNetworkDataJSON, "panId"));
            threadNetwork.setExtPanId(readHexBytesFromJson(threadNetworkDataJSON, "extPanId"));
            threadNetwork.setMasterKey(readHexBytesFromJson(threadNetworkDataJSON, "masterKey"));
            threadNetwork.setPskc(readHexBytesFromJson(threadNetworkDataJSON, "PSKc"));
        }
        return threadNetwork;
    }

    /**
     * Accepts only a response made of exactly one top-level TLV of type 2, and returns null for
     * anything else; that TLV's value is parsed as nested credential TLVs.
     */
    public static ThreadNetwork parseReadCommandTLVResponseBytes(byte[] commandBytes) {
        List<Tlv> commandTlv = Tlv.byteArrayToTlvArray(commandBytes);
        ThreadNetwork network = null;
        if ((commandTlv.size() == 1) && (commandTlv.get(0).getType().getValue() == 2)) {
            commandBytes = commandTlv.get(0).getValue();

            network = new ThreadNetwork();
            // A fresh UUID on every call means that parsing the same data twice gives two networks
            // that are not equal.
            network.setUuid(UUID.randomUUID().toString());

            List<Tlv> networkTLVs = Tlv.byteArrayToTlvArray(commandBytes);

            // Unknown types are skipped and PSKc is never set on this path; a repeated type
            // overwrites the earlier value.
            for (Tlv TLV : networkTLVs) {
                switch (TLV.getType().getValue()) {
                    case 0x01: // network name
                        // Decoded with the platform default charset.
                        network.setNetworkName(new String(TLV.getValue()));
                        break;

                    case 0x02: // channel
                        ByteBuffer wrapped = ByteBuffer.wrap(TLV.getValue()); // big-endian by default
                        // Read as a little-endian 16-bit value, so bytes {0x0F, 0x00} give channel
                        // 15; the value needs at least two bytes.
                        wrapped.order(ByteOrder.LITTLE_ENDIAN);
                        network.setChannel(wrapped.getShort());
                        break;

                    case 0x03: // PAN ID
                        // Stored as received, without the byte swap that writeTLVCommandBytes
                        // applies.
                        network.setPanId(TLV.getValue());
                        break;

                    case 0x04: // extended PAN ID
                        network.setExtPanId(TLV.getValue());
                        break;

                    case 0x05: // master key
                        network.setMasterKey(TLV.getValue());
                        break;
                }
            }
        }

        return network;
    }

    @Override
    public String toString() {
        return "NetworkCredentials{" +
                "channel=" + channel +
                ", masterKey=" + Helpers.bytesToHexString(masterKey) +
                ", pskc=" + Helpers.bytesToHexString(pskc) +
                ", panId=" + Helpers.bytesToHexString(panId) +
                ", extPanId=" + Helpers.bytesToHexString(extPanId) +
                ", networkName='" + networkName + '\'' +
                ", isPrimary='" + isPrimary + '\'' +
                '}';
    }

    /**
     * Identity is the uuid only; credentials, name and flags are ignored, which keeps equals
     * consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ThreadNetwork that = (ThreadNetwork) o;
        return Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    /**
     * Uppercases and trims the hex text, then pads an odd length with a leading zero, so "abc"
     * becomes "0ABC" and decodes to two bytes; a missing key returns null.
     */
    private static byte[] readHexBytesFromJson(JsonObject threadNetworkDataJSON, String keyName) {
        if(threadNetworkDataJSON.get(keyName) == null) return null;
        String keyValue = threadNetworkDataJSON.get(keyName).getAsString().toUpperCase().trim();
        if(keyValue.length()%2==1){
            keyValue = "0"+keyValue;
        }
        return Helpers.hexStringToByteArray(keyValue);
    }
}
