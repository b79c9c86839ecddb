/*
 * Backs the Remote model with rows of the "Remote" table in a Realm database, so each property is
 * read from and written to a table column instead of a Java field. RemoteColumnInfo resolves the
 * column keys once from the schema, and every proxy instance holds a ProxyState (realm plus row)
 * that all getters and setters go through. Static methods bring data in from a JSONObject, from a
 * streaming JsonReader, or from unmanaged Remote objects (copyOrUpdate, copy, update, insert,
 * insertOrUpdate), and take it out again through createDetachedCopy. A proxy can only be built
 * after the per-thread BaseRealm.objectContext has been set, and that context is cleared again
 * afterwards. Identity maps passed in by callers keep each source object converted only once,
 * which also stops reference cycles.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.jalnerel.jalnerel.models.Home;
import me.jalnerel.jalnerel.models.Remote;
import me.jalnerel.jalnerel.models.RemoteSide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of Remote whose accessors read and write a database row instead of the inherited
 * fields. Each instance is bound to exactly one row of one realm through proxyState. It also
 * implements RealmObjectProxy, which lets the static helpers below reach that row and its object
 * key.
 */
@SuppressWarnings("all")
public class me_jalnerel_jalnerel_models_RemoteRealmProxy extends Remote
        implements RealmObjectProxy, me_jalnerel_jalnerel_models_RemoteRealmProxyInterface {

    /**
     * Holds the column key for every persisted Remote property, so accessors never look up columns
     * by name. Instances are built from the live schema by createColumnInfo, or duplicated through
     * copy(boolean). Adding a property means adding a field here, an addColumnDetails call, a line
     * in copy(src, dst), and raising the count passed to super.
     */
    static final class RemoteColumnInfo extends ColumnInfo {
        /**
         * Each of these fields holds the key of the column with the matching property name.
         * Getters, setters and the static writers pass it as the column argument to Row, Table and
         * OsObjectBuilder calls.
         */
        long uuidColKey;
        long isPrimaryColKey;
        long isUpdateAvailableColKey;
        long currentSideColKey;
        long batteryPercentageColKey;
        long firmwareUpdateFailedColKey;
        long homeColKey;
        long nameColKey;
        long modelNameColKey;
        long serialNumberColKey;
        long accessoryPairingIdColKey;
        long firmwareVersionColKey;
        long availableFirmwareVersionColKey;
        long hardwareVersionColKey;
        long primaryAuroraPairingIdColKey;
        long remoteSidesArrayColKey;
        long pairedAccessoryPairingIdsListColKey;
        long promptNameRemoteColKey;

        RemoteColumnInfo(OsSchemaInfo schemaInfo) {
            // The 18 passed here is the number of columns registered below, and it must stay equal
            // to the 18 given to the schema builder in createExpectedObjectSchemaInfo.
            super(18);
            // All keys come from the "Remote" object schema of the opened realm, not from fixed
            // positions. Because of that they stay correct even when the file orders its columns
            // differently.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("Remote");
            // addColumnDetails takes the Java field name and the internal column name, which are
            // identical for every property here, and returns the key that is stored.
            this.uuidColKey = addColumnDetails("uuid", "uuid", objectSchemaInfo);
            this.isPrimaryColKey = addColumnDetails("isPrimary", "isPrimary", objectSchemaInfo);
            this.isUpdateAvailableColKey = addColumnDetails("isUpdateAvailable", "isUpdateAvailable", objectSchemaInfo);
            this.currentSideColKey = addColumnDetails("currentSide", "currentSide", objectSchemaInfo);
            this.batteryPercentageColKey = addColumnDetails("batteryPercentage", "batteryPercentage", objectSchemaInfo);
            this.firmwareUpdateFailedColKey = addColumnDetails("firmwareUpdateFailed", "firmwareUpdateFailed", objectSchemaInfo);
            this.homeColKey = addColumnDetails("home", "home", objectSchemaInfo);
            this.nameColKey = addColumnDetails("name", "name", objectSchemaInfo);
            this.modelNameColKey = addColumnDetails("modelName", "modelName", objectSchemaInfo);
            this.serialNumberColKey = addColumnDetails("serialNumber", "serialNumber", objectSchemaInfo);
            this.accessoryPairingIdColKey = addColumnDetails("accessoryPairingId", "accessoryPairingId", objectSchemaInfo);
            this.firmwareVersionColKey = addColumnDetails("firmwareVersion", "firmwareVersion", objectSchemaInfo);
            this.availableFirmwareVersionColKey = addColumnDetails("availableFirmwareVersion", "availableFirmwareVersion", objectSchemaInfo);
            this.hardwareVersionColKey = addColumnDetails("hardwareVersion", "hardwareVersion", objectSchemaInfo);
            this.primaryAuroraPairingIdColKey = addColumnDetails("primaryAuroraPairingId", "primaryAuroraPairingId", objectSchemaInfo);
            this.remoteSidesArrayColKey = addColumnDetails("remoteSidesArray", "remoteSidesArray", objectSchemaInfo);
            this.pairedAccessoryPairingIdsListColKey = addColumnDetails("pairedAccessoryPairingIdsList", "pairedAccessoryPairingIdsList", objectSchemaInfo);
            this.promptNameRemoteColKey = addColumnDetails("promptNameRemote", "promptNameRemote", objectSchemaInfo);
        }

        /**
         * Copy constructor behind copy(boolean). The super call handles the base state, and
         * copy(src, this) then fills in the 18 key fields this subclass adds.
         */
        RemoteColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            // Returns a new RemoteColumnInfo with the same keys, marked mutable or not according
            // to the flag.
            return new RemoteColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            // Both arguments must really be RemoteColumnInfo instances, or these casts throw
            // ClassCastException. A key field missing from the list below would keep its default
            // of 0 in the copy and point accessors at the wrong column.
            final RemoteColumnInfo src = (RemoteColumnInfo) rawSrc;
            final RemoteColumnInfo dst = (RemoteColumnInfo) rawDst;
            dst.uuidColKey = src.uuidColKey;
            dst.isPrimaryColKey = src.isPrimaryColKey;
            dst.isUpdateAvailableColKey = src.isUpdateAvailableColKey;
            dst.currentSideColKey = src.currentSideColKey;
            dst.batteryPercentageColKey = src.batteryPercentageColKey;
            dst.firmwareUpdateFailedColKey = src.firmwareUpdateFailedColKey;
            dst.homeColKey = src.homeColKey;
            dst.nameColKey = src.nameColKey;
            dst.modelNameColKey = src.modelNameColKey;
            dst.serialNumberColKey = src.serialNumberColKey;
            dst.accessoryPairingIdColKey = src.accessoryPairingIdColKey;
            dst.firmwareVersionColKey = src.firmwareVersionColKey;
            dst.availableFirmwareVersionColKey = src.availableFirmwareVersionColKey;
            dst.hardwareVersionColKey = src.hardwareVersionColKey;
            dst.primaryAuroraPairingIdColKey = src.primaryAuroraPairingIdColKey;
            dst.remoteSidesArrayColKey = src.remoteSidesArrayColKey;
            dst.pairedAccessoryPairingIdsListColKey = src.pairedAccessoryPairingIdsListColKey;
            dst.promptNameRemoteColKey = src.promptNameRemoteColKey;
        }
    }

    /**
     * Set exactly once by realm$injectObjectContext from the thread's object context. Every
     * accessor depends on it to turn property names into column keys.
     */
    private RemoteColumnInfo columnInfo;
    /**
     * Stays null until realm$injectObjectContext runs. After that it carries the realm, the row,
     * the default-value flag and the excluded field names that the setters check.
     */
    private ProxyState<Remote> proxyState;
    /**
     * Lazily created wrapper around the row's RemoteSide link list. It is cached so that repeated
     * getter calls return the same RealmList instance.
     */
    private RealmList<RemoteSide> remoteSidesArrayRealmList;
    /**
     * Lazily created wrapper around the row's string value list, cached the same way as the
     * RemoteSide list.
     */
    private RealmList<String> pairedAccessoryPairingIdsListRealmList;

    /**
     * proxyState has to be non-null by the time this body runs, and realm$injectObjectContext
     * fills it from BaseRealm.objectContext. For that reason, every construction site in this
     * class sets that context first. setConstructionFinished ends the phase in which setters treat
     * writes as default values.
     */
    me_jalnerel_jalnerel_models_RemoteRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        // The early return makes injection run only once per instance, so a second call cannot
        // rebind the proxy to another row.
        if (this.proxyState != null) {
            return;
        }
        // The context is fetched with get() on BaseRealm.objectContext. The creating code fills it
        // just before construction, and this method copies its contents into the instance.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The cast fails if the context was set with column info for a different model class.
        this.columnInfo = (RemoteColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<Remote>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // acceptDefaultValue decides whether setter calls made during construction are stored or
        // dropped. excludeFields lists the link and list fields the setters must leave alone,
        // because they will be filled later.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Like every getter here, this calls checkIfValid on the realm before touching the row. It
     * then reads the primary key column, which may hold null because the schema does not mark uuid
     * as required.
     */
    @SuppressWarnings("cast")
    public String realmGet$uuid() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.uuidColKey);
    }

    /**
     * During construction the call is ignored, because the row already received its key when it
     * was created. After construction the method always throws, so uuid can never be changed on a
     * managed object.
     */
    public void realmSet$uuid(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key is always ignored.
            return;
        }

        // The validity check comes before the throw, so a call on an unusable realm reports that
        // problem rather than the primary-key message.
        proxyState.getRealm$realm().checkIfValid();
        throw new RealmException("Primary key field 'uuid' cannot be changed after object was created.");
    }

    /**
     * Reads the boolean stored in the isPrimary column of the bound row.
     */
    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$isPrimary() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isPrimaryColKey);
    }

    @Override
    public void realmSet$isPrimary(boolean value) {
        // This pattern is shared by every scalar setter. During construction with
        // acceptDefaultValue false, the write is dropped so the values already in the row survive.
        // With the flag true, the value is written through the Table with the final argument true,
        // which marks it as a default value. Outside construction, the realm is checked and the
        // row is written directly.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // The write goes through the Table and the row's object key instead of through the
            // Row, with the trailing true flag marking it as a default.
            row.getTable().setBoolean(columnInfo.isPrimaryColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isPrimaryColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$isUpdateAvailable() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isUpdateAvailableColKey);
    }

    @Override
    public void realmSet$isUpdateAvailable(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.isUpdateAvailableColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isUpdateAvailableColKey, value);
    }

    /**
     * currentSide is stored as a 64-bit integer column and narrowed back to int here. Values
     * written through the int setter therefore come back unchanged.
     */
    @Override
    @SuppressWarnings("cast")
    public int realmGet$currentSide() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.currentSideColKey);
    }

    @Override
    public void realmSet$currentSide(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // The int is widened to long for the INTEGER column, so a value such as -1 is stored
            // and read back as -1.
            row.getTable().setLong(columnInfo.currentSideColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.currentSideColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public float realmGet$batteryPercentage() {
        proxyState.getRealm$realm().checkIfValid();
        return (float) proxyState.getRow$realm().getFloat(columnInfo.batteryPercentageColKey);
    }

    @Override
    public void realmSet$batteryPercentage(float value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setFloat(columnInfo.batteryPercentageColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setFloat(columnInfo.batteryPercentageColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$firmwareUpdateFailed() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.firmwareUpdateFailedColKey);
    }

    @Override
    public void realmSet$firmwareUpdateFailed(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.firmwareUpdateFailedColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.firmwareUpdateFailedColKey, value);
    }

    /**
     * A null link returns null. Otherwise realm.get builds a Home proxy for the linked row's
     * object key. No field caches that proxy, so every call returns a new object for the same row.
     */
    @Override
    @SuppressWarnings("cast")
    public Home realmGet$home() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.homeColKey)) {
            return null;
        }
        return (Home) proxyState.getRealm$realm().get(Home.class, proxyState.getRow$realm().getLink(columnInfo.homeColKey), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$home(Home value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // When home appears in the JSON input, it is listed in excludeFields, so this default
            // write is skipped. The link is set later by createOrUpdateUsingJsonObject.
            if (proxyState.getExcludeFields$realm().contains("home")) {
                return;
            }
            if (value != null) {
                Home $home = (Home) value;
                // A Home that is not yet managed is first copied into this realm with copyToRealm,
                // so the link always points at a row of this realm.
                boolean isManaged = RealmObject.isManaged(value);
                if (!isManaged) {
                    $home = ((Realm) proxyState.getRealm$realm()).copyToRealm((Home) value);
                }
                Row row = proxyState.getRow$realm();
                // A null result from the copy clears the link instead of writing one.
                if ($home == null) {
                    row.nullifyLink(columnInfo.homeColKey);
                } else {
                    // checkValidObject rejects an object that does not belong to this realm before
                    // its object key is written into the link column.
                    proxyState.checkValidObject($home);
                    // The link is stored as the target row's object key, with the default-value
                    // flag set.
                    row.getTable().setLink(columnInfo.homeColKey, row.getObjectKey(), ((RealmObjectProxy) $home).realmGet$proxyState().getRow$realm().getObjectKey(), true);
                }
            } else {
                Row row = proxyState.getRow$realm();
                row.nullifyLink(columnInfo.homeColKey);
            }
            return;
        }

        // Outside construction no copying is done. The value must already be a managed proxy of
        // this realm, otherwise checkValidObject or the cast to RealmObjectProxy fails.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.homeColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.homeColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    /**
     * Reads the nullable name column. A stored null comes back as null.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$name() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.nameColKey);
    }

    @Override
    public void realmSet$name(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // A null default clears the column instead of storing a string.
            if (value == null) {
                row.getTable().setNull(columnInfo.nameColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.nameColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        // Outside construction, null goes through setNull and anything else through setString
        // after the validity check.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.nameColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.nameColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$modelName() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.modelNameColKey);
    }

    @Override
    public void realmSet$modelName(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.modelNameColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.modelNameColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.modelNameColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.modelNameColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$serialNumber() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.serialNumberColKey);
    }

    @Override
    public void realmSet$serialNumber(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.serialNumberColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.serialNumberColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.serialNumberColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.serialNumberColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$accessoryPairingId() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.accessoryPairingIdColKey);
    }

    @Override
    public void realmSet$accessoryPairingId(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.accessoryPairingIdColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.accessoryPairingIdColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.accessoryPairingIdColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.accessoryPairingIdColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$firmwareVersion() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.firmwareVersionColKey);
    }

    @Override
    public void realmSet$firmwareVersion(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.firmwareVersionColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.firmwareVersionColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.firmwareVersionColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.firmwareVersionColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$availableFirmwareVersion() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.availableFirmwareVersionColKey);
    }

    @Override
    public void realmSet$availableFirmwareVersion(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.availableFirmwareVersionColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.availableFirmwareVersionColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.availableFirmwareVersionColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.availableFirmwareVersionColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$hardwareVersion() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.hardwareVersionColKey);
    }

    @Override
    public void realmSet$hardwareVersion(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.hardwareVersionColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.hardwareVersionColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.hardwareVersionColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.hardwareVersionColKey, value);
    }

    /**
     * Reads the nullable primaryAuroraPairingId string column the same way as the other string
     * getters.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$primaryAuroraPairingId() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.primaryAuroraPairingIdColKey);
    }

    @Override
    public void realmSet$primaryAuroraPairingId(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.primaryAuroraPairingIdColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.primaryAuroraPairingIdColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.primaryAuroraPairingIdColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.primaryAuroraPairingIdColKey, value);
    }

    /**
     * The first call wraps the row's link list, looked up by column key, in a RealmList tied to
     * this realm. Later calls return that cached wrapper, which stays bound to this row.
     */
    @Override
    @SuppressWarnings("cast")
    public RealmList<RemoteSide> realmGet$remoteSidesArray() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (remoteSidesArrayRealmList != null) {
            return remoteSidesArrayRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.remoteSidesArrayColKey);
            remoteSidesArrayRealmList = new RealmList<RemoteSide>(RemoteSide.class, osList, proxyState.getRealm$realm());
            return remoteSidesArrayRealmList;
        }
    }

    /**
     * Unlike the scalar setters, the construction branch here does not return once the checks
     * pass. It only prepares the list, and the write below runs in both phases.
     */
    @Override
    public void realmSet$remoteSidesArray(RealmList<RemoteSide> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("remoteSidesArray")) {
                return;
            }
            // An unmanaged list is rebuilt item by item. Null and already-managed items are kept
            // as they are, and each unmanaged RemoteSide is copied into this realm, so the write
            // below gets only rows of this realm.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<RemoteSide> original = value;
                value = new RealmList<RemoteSide>();
                for (RemoteSide item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.remoteSidesArrayColKey);
        // objects is recomputed inside both branches below, so this first value is never used to
        // drive a loop.
        int objects = (value == null) ? 0 : value.size();
        // Example: the stored list has 3 entries and the new value has 3, so the three positions
        // are overwritten with setRow and nothing is removed. With 3 stored and 2 new, the stored
        // list is emptied and 2 rows are appended.
        if (value != null && value.size() == osList.size()) {
            // For lists of equal lengths, we need to set each element directly as clearing the receiver list
            // would not be a no-op. This match the behaviour of unmanaged lists.
            objects = value.size();
            for (int i = 0; i < objects; i++) {
                RemoteSide linkedObject = value.get(i);
                // Outside construction every item must be a managed proxy of this realm, so
                // checkValidObject and the RealmObjectProxy cast both succeed.
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            // A null value leaves the link list empty rather than unchanged, because the removeAll
            // happens before the null check.
            osList.removeAll();
            if (value == null) {
                return;
            }
            objects = value.size();
            for (int i = 0; i < objects; i++) {
                RemoteSide linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    /**
     * Wraps the row's string value list, opened with type STRING_LIST, and caches the wrapper for
     * later calls just like the RemoteSide list.
     */
    @Override
    @SuppressWarnings("cast")
    public RealmList<String> realmGet$pairedAccessoryPairingIdsList() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (pairedAccessoryPairingIdsListRealmList != null) {
            return pairedAccessoryPairingIdsListRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.pairedAccessoryPairingIdsListColKey, RealmFieldType.STRING_LIST);
            pairedAccessoryPairingIdsListRealmList = new RealmList<String>(String.class, osList, proxyState.getRealm$realm());
            return pairedAccessoryPairingIdsListRealmList;
        }
    }

    /**
     * Apart from the default-value and exclusion checks during construction, every call replaces
     * the whole list. The stored list is emptied, then the new entries are appended in order.
     */
    @Override
    public void realmSet$pairedAccessoryPairingIdsList(RealmList<String> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("pairedAccessoryPairingIdsList")) {
                return;
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.pairedAccessoryPairingIdsListColKey, RealmFieldType.STRING_LIST);
        osList.removeAll();
        // A null value leaves the stored list empty.
        if (value == null) {
            return;
        }
        for (String _item : value) {
            // Null entries are kept as null elements. For example, ["a", null, "b"] is stored as
            // three entries with a null in the middle, which the schema allows because the value
            // list is not marked required.
            if (_item == null) {
                osList.addNull();
            } else {
                osList.addString(_item);
            }
        }
    }

    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$promptNameRemote() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.promptNameRemoteColKey);
    }

    /**
     * Same default-value and validity handling as the other boolean setters, applied to the
     * promptNameRemote column.
     */
    @Override
    public void realmSet$promptNameRemote(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.promptNameRemoteColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.promptNameRemoteColKey, value);
    }

    /**
     * Built once when the class is initialised. getExpectedObjectSchemaInfo then hands out the
     * same instance every time.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The 18 is the number of persisted properties added below, and it must match the count in
        // RemoteColumnInfo. The 0 is the number of computed properties, of which this class
        // declares none.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("Remote", 18, 0);
        // The three flags are primary key, indexed and required. uuid is the primary key but not
        // required, which is why the lookups elsewhere search for a null key with findFirstNull.
        builder.addPersistedProperty("uuid", RealmFieldType.STRING, true, false, false);
        // Primitive-backed properties are marked required, so their columns cannot hold null. This
        // is why the JSON readers throw when they get an explicit null for them.
        builder.addPersistedProperty("isPrimary", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("isUpdateAvailable", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("currentSide", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("batteryPercentage", RealmFieldType.FLOAT, false, false, true);
        builder.addPersistedProperty("firmwareUpdateFailed", RealmFieldType.BOOLEAN, false, false, true);
        // home is a single link to a row of the Home table, and it may be empty.
        builder.addPersistedLinkProperty("home", RealmFieldType.OBJECT, "Home");
        // Every string property except uuid is optional, so its column may hold null.
        builder.addPersistedProperty("name", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("modelName", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("serialNumber", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("accessoryPairingId", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("firmwareVersion", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("availableFirmwareVersion", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("hardwareVersion", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("primaryAuroraPairingId", RealmFieldType.STRING, false, false, false);
        // remoteSidesArray is a list of links to rows of the RemoteSide table.
        builder.addPersistedLinkProperty("remoteSidesArray", RealmFieldType.LIST, "RemoteSide");
        // A list of strings whose elements are not required, so null entries are allowed.
        builder.addPersistedValueListProperty("pairedAccessoryPairingIdsList", RealmFieldType.STRING_LIST, false);
        builder.addPersistedProperty("promptNameRemote", RealmFieldType.BOOLEAN, false, false, true);
        return builder.build();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Resolves the column keys against the schema of an actual opened realm, unlike the expected
     * schema above, which is built from constants.
     */
    public static RemoteColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new RemoteColumnInfo(schemaInfo);
    }

    /**
     * "Remote" is also the schema object name that RemoteColumnInfo and the schema builder use.
     */
    public static String getSimpleClassName() {
        return "Remote";
    }

    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "Remote";
    }

    /**
     * Returns a managed Remote built from json, reusing the row with the same uuid when update is
     * true and such a row exists. Nested home and remoteSidesArray objects are converted
     * recursively with the same update flag. Keys missing from the JSON leave the current values
     * alone, while explicit nulls clear optional fields and throw for required ones.
     */
    public static Remote createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
            boolean update) throws JSONException {
        // Capacity 3 covers the only fields that can be excluded: home, remoteSidesArray and
        // pairedAccessoryPairingIdsList.
        final List<String> excludeFields = new ArrayList<String>(3);
        me_jalnerel_jalnerel_models_RemoteRealmProxy obj = null;
        if (update) {
            Table table = realm.getTable(Remote.class);
            final me_jalnerel_jalnerel_models_RemoteRealmProxy.RemoteColumnInfo columnInfo = (me_jalnerel_jalnerel_models_RemoteRealmProxy.RemoteColumnInfo) realm.getSchema().getColumnInfo(Remote.class);
            long pkColumnKey = columnInfo.uuidColKey;
            long rowIndex = Table.NO_MATCH;
            // org.json's isNull also returns true when the key is missing. In update mode a JSON
            // object without uuid therefore matches an existing row whose key is null, if there is
            // one.
            if (json.isNull("uuid")) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, json.getString("uuid"));
            }
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // Binds the thread's object context to the found row with default values off
                    // and nothing excluded, so constructing the proxy does not overwrite stored
                    // data.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(Remote.class), false, Collections.<String> emptyList());
                    obj = new me_jalnerel_jalnerel_models_RemoteRealmProxy();
                } finally {
                    // The context is cleared in finally, so a failure during construction does not
                    // leave it set for the next proxy built on this thread.
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false or no row matched. A new row is created with the JSON's
        // uuid as its key.
        if (obj == null) {
            // Link and list fields present in the JSON are excluded from default values, because
            // the code below sets them explicitly after creation.
            if (json.has("home")) {
                excludeFields.add("home");
            }
            if (json.has("remoteSidesArray")) {
                excludeFields.add("remoteSidesArray");
            }
            if (json.has("pairedAccessoryPairingIdsList")) {
                excludeFields.add("pairedAccessoryPairingIdsList");
            }
            if (json.has("uuid")) {
                if (json.isNull("uuid")) {
                    // An explicit JSON null creates the row with a null primary key.
                    obj = (me_jalnerel_jalnerel_models_RemoteRealmProxy) realm.createObjectInternal(Remote.class, null, true, excludeFields);
                } else {
                    obj = (me_jalnerel_jalnerel_models_RemoteRealmProxy) realm.createObjectInternal(Remote.class, json.getString("uuid"), true, excludeFields);
                }
            } else {
                // Only reached when no existing row was found. A JSON object without a uuid key
                // cannot create a new row.
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
            }
        }

        final me_jalnerel_jalnerel_models_RemoteRealmProxyInterface objProxy = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) obj);
        // Required scalars follow one rule: a missing key keeps the current value, and an explicit
        // null throws IllegalArgumentException. The throw comes after the row was found or created
        // above.
        if (json.has("isPrimary")) {
            if (json.isNull("isPrimary")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'isPrimary' to null.");
            } else {
                objProxy.realmSet$isPrimary((boolean) json.getBoolean("isPrimary"));
            }
        }
        if (json.has("isUpdateAvailable")) {
            if (json.isNull("isUpdateAvailable")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'isUpdateAvailable' to null.");
            } else {
                objProxy.realmSet$isUpdateAvailable((boolean) json.getBoolean("isUpdateAvailable"));
            }
        }
        if (json.has("currentSide")) {
            if (json.isNull("currentSide")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'currentSide' to null.");
            } else {
                // getInt converts the JSON value to int. org.json also accepts numeric strings
                // here and throws JSONException for values it cannot convert.
                objProxy.realmSet$currentSide((int) json.getInt("currentSide"));
            }
        }
        if (json.has("batteryPercentage")) {
            if (json.isNull("batteryPercentage")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'batteryPercentage' to null.");
            } else {
                // The double from getDouble is narrowed to float before it is stored.
                objProxy.realmSet$batteryPercentage((float) json.getDouble("batteryPercentage"));
            }
        }
        if (json.has("firmwareUpdateFailed")) {
            if (json.isNull("firmwareUpdateFailed")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'firmwareUpdateFailed' to null.");
            } else {
                objProxy.realmSet$firmwareUpdateFailed((boolean) json.getBoolean("firmwareUpdateFailed"));
            }
        }
        if (json.has("home")) {
            if (json.isNull("home")) {
                objProxy.realmSet$home(null);
            } else {
                // The nested JSON object goes through the Home proxy's own converter with the same
                // update flag, and the managed result is linked.
                Home homeObj = me_jalnerel_jalnerel_models_HomeRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("home"), update);
                objProxy.realmSet$home(homeObj);
            }
        }
        // Optional strings follow one rule: a missing key keeps the stored value, an explicit null
        // stores null, and anything else is stored as the string getString returns.
        if (json.has("name")) {
            if (json.isNull("name")) {
                objProxy.realmSet$name(null);
            } else {
                objProxy.realmSet$name((String) json.getString("name"));
            }
        }
        if (json.has("modelName")) {
            if (json.isNull("modelName")) {
                objProxy.realmSet$modelName(null);
            } else {
                objProxy.realmSet$modelName((String) json.getString("modelName"));
            }
        }
        if (json.has("serialNumber")) {
            if (json.isNull("serialNumber")) {
                objProxy.realmSet$serialNumber(null);
            } else {
                objProxy.realmSet$serialNumber((String) json.getString("serialNumber"));
            }
        }
        if (json.has("accessoryPairingId")) {
            if (json.isNull("accessoryPairingId")) {
                objProxy.realmSet$accessoryPairingId(null);
            } else {
                objProxy.realmSet$accessoryPairingId((String) json.getString("accessoryPairingId"));
            }
        }
        if (json.has("firmwareVersion")) {
            if (json.isNull("firmwareVersion")) {
                objProxy.realmSet$firmwareVersion(null);
            } else {
                objProxy.realmSet$firmwareVersion((String) json.getString("firmwareVersion"));
            }
        }
        if (json.has("availableFirmwareVersion")) {
            if (json.isNull("availableFirmwareVersion")) {
                objProxy.realmSet$availableFirmwareVersion(null);
            } else {
                objProxy.realmSet$availableFirmwareVersion((String) json.getString("availableFirmwareVersion"));
            }
        }
        if (json.has("hardwareVersion")) {
            if (json.isNull("hardwareVersion")) {
                objProxy.realmSet$hardwareVersion(null);
            } else {
                objProxy.realmSet$hardwareVersion((String) json.getString("hardwareVersion"));
            }
        }
        if (json.has("primaryAuroraPairingId")) {
            if (json.isNull("primaryAuroraPairingId")) {
                objProxy.realmSet$primaryAuroraPairingId(null);
            } else {
                objProxy.realmSet$primaryAuroraPairingId((String) json.getString("primaryAuroraPairingId"));
            }
        }
        if (json.has("remoteSidesArray")) {
            if (json.isNull("remoteSidesArray")) {
                objProxy.realmSet$remoteSidesArray(null);
            } else {
                // The existing links are cleared before the array is read, so the list ends up
                // holding exactly the array's items in order. For example, a stored list of 4 and
                // a JSON array of 2 leaves 2 entries.
                objProxy.realmGet$remoteSidesArray().clear();
                JSONArray array = json.getJSONArray("remoteSidesArray");
                for (int i = 0; i < array.length(); i++) {
                    // Each array element is converted to a managed RemoteSide, created or updated
                    // according to the update flag, and then appended.
                    RemoteSide item = me_jalnerel_jalnerel_models_RemoteSideRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$remoteSidesArray().add(item);
                }
            }
        }
        // The string list is handled by ProxyUtils, which receives the managed list, the JSON
        // object and the key name.
        ProxyUtils.setRealmListWithJsonObject(objProxy.realmGet$pairedAccessoryPairingIdsList(), json, "pairedAccessoryPairingIdsList");
        if (json.has("promptNameRemote")) {
            if (json.isNull("promptNameRemote")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'promptNameRemote' to null.");
            } else {
                objProxy.realmSet$promptNameRemote((boolean) json.getBoolean("promptNameRemote"));
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into an unmanaged Remote, then copies it into the
     * realm in a single step at the end. Properties may come in any order, and names not listed
     * here are skipped. The primary key must be present, but its value may be null.
     */
    public static Remote createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        // The values are first collected on a plain Remote, not a proxy, so its setters run
        // without any realm involvement.
        final Remote obj = new Remote();
        final me_jalnerel_jalnerel_models_RemoteRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) obj;
        reader.beginObject();
        boolean jsonHasPrimaryKey = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("uuid")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$uuid((String) reader.nextString());
                } else {
                    // skipValue consumes the null token so the reader stays positioned for the
                    // next name.
                    reader.skipValue();
                    objProxy.realmSet$uuid(null);
                }
                // The flag is set whether the value was null or not. Only a missing uuid key
                // causes the failure after the loop.
                jsonHasPrimaryKey = true;
            } else if (name.equals("isPrimary")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$isPrimary((boolean) reader.nextBoolean());
                } else {
                    // The null token is consumed before the exception is thrown, leaving the
                    // stream at the next property.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'isPrimary' to null.");
                }
            } else if (name.equals("isUpdateAvailable")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$isUpdateAvailable((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'isUpdateAvailable' to null.");
                }
            } else if (name.equals("currentSide")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$currentSide((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'currentSide' to null.");
                }
            } else if (name.equals("batteryPercentage")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$batteryPercentage((float) reader.nextDouble());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'batteryPercentage' to null.");
                }
            } else if (name.equals("firmwareUpdateFailed")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$firmwareUpdateFailed((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'firmwareUpdateFailed' to null.");
                }
            } else if (name.equals("home")) {
                if (reader.peek() != JsonToken.NULL) {
                    // The nested object is read by the Home proxy's stream reader, which consumes
                    // the whole nested JSON object from the same reader.
                    Home homeObj = me_jalnerel_jalnerel_models_HomeRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$home(homeObj);
                } else {
                    reader.skipValue();
                    objProxy.realmSet$home(null);
                }
            } else if (name.equals("name")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$name((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$name(null);
                }
            } else if (name.equals("modelName")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$modelName((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$modelName(null);
                }
            } else if (name.equals("serialNumber")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$serialNumber((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$serialNumber(null);
                }
            } else if (name.equals("accessoryPairingId")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$accessoryPairingId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$accessoryPairingId(null);
                }
            } else if (name.equals("firmwareVersion")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$firmwareVersion((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$firmwareVersion(null);
                }
            } else if (name.equals("availableFirmwareVersion")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$availableFirmwareVersion((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$availableFirmwareVersion(null);
                }
            } else if (name.equals("hardwareVersion")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$hardwareVersion((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$hardwareVersion(null);
                }
            } else if (name.equals("primaryAuroraPairingId")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$primaryAuroraPairingId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$primaryAuroraPairingId(null);
                }
            } else if (name.equals("remoteSidesArray")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$remoteSidesArray(null);
                } else {
                    // A fresh unmanaged list is installed first, so the getter calls in the loop
                    // append to it.
                    objProxy.realmSet$remoteSidesArray(new RealmList<RemoteSide>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each array element is read by the RemoteSide proxy's stream reader and
                        // appended in array order.
                        RemoteSide item = me_jalnerel_jalnerel_models_RemoteSideRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$remoteSidesArray().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("pairedAccessoryPairingIdsList")) {
                // ProxyUtils reads the string array from the reader, and the resulting list
                // replaces the field as a whole.
                objProxy.realmSet$pairedAccessoryPairingIdsList(ProxyUtils.createRealmListWithJsonStream(String.class, reader));
            } else if (name.equals("promptNameRemote")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$promptNameRemote((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'promptNameRemote' to null.");
                }
            } else {
                // Unknown property names are skipped together with their values, so extra JSON
                // content does not fail the read.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only after endObject, so the whole object is consumed before a missing key is
        // reported.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
        }
        // The object is written to the realm only after every property has been read, and
        // copyToRealm returns the managed copy.
        return realm.copyToRealm(obj);
    }

    /**
     * Builds a proxy for an existing row by filling the thread's object context, constructing the
     * proxy, and clearing the context again. With default values off and no excluded fields,
     * construction leaves the row's stored values untouched.
     */
    private static me_jalnerel_jalnerel_models_RemoteRealmProxy newProxyInstance(
            BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(Remote.class), false, Collections.<String> emptyList());
        me_jalnerel_jalnerel_models_RemoteRealmProxy obj = new me_jalnerel_jalnerel_models_RemoteRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed Remote for object. Managed objects of the same realm file are returned as
     * they are, objects already converted come from cache, and otherwise the row with the same
     * uuid is updated (when update is true and one exists) or a new row is copied in. Nested Home
     * and RemoteSide objects pass through their own proxies with the same cache and flags.
     */
    public static Remote copyOrUpdate(Realm realm, RemoteColumnInfo columnInfo, Remote object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Frozen proxies skip this check and are always copied through the path below, reading
        // their values through the getters.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objProxy = (RealmObjectProxy) object;
            if (objProxy.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = objProxy.realmGet$proxyState().getRealm$realm();
                // Proxies owned by a realm instance of another thread are rejected rather than
                // read across threads.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // A managed object of the same realm file needs no copy, so it is returned
                // unchanged.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps source objects to the managed proxies already made for them. A repeated
        // object returns the same managed object instead of writing a second row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (Remote) cachedRealmObject;
        }

        Remote realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Remote.class);
            long pkColumnKey = columnInfo.uuidColKey;
            String value = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$uuid();
            long rowIndex = Table.NO_MATCH;
            if (value == null) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, value);
            }
            // When update is requested but no row has this uuid, the call falls back to copy,
            // which still passes update on to nested objects.
            if (rowIndex == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new me_jalnerel_jalnerel_models_RemoteRealmProxy();
                    // The proxy is cached before update runs, so references back to this object
                    // found while updating nested objects resolve to this row.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // The existing row is overwritten by update only when one was found. Otherwise copy
        // creates a new row.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row from newObject's values through OsObjectBuilder, then fills in the home
     * link and the RemoteSide list. A source object already in cache returns its earlier copy
     * instead.
     */
    public static Remote copy(Realm realm, RemoteColumnInfo columnInfo, Remote newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (Remote) cachedRealmObject;
        }

        final me_jalnerel_jalnerel_models_RemoteRealmProxyInterface source = (me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) newObject;
        Table table = realm.getTable(Remote.class);
        // The builder collects values by column key. flags are passed to it together with the
        // table.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.uuidColKey, source.realmGet$uuid());
        // Scalar and string values are read through the source's getters, which works for
        // unmanaged objects as well as for proxies of other realms.
        builder.addBoolean(columnInfo.isPrimaryColKey, source.realmGet$isPrimary());
        builder.addBoolean(columnInfo.isUpdateAvailableColKey, source.realmGet$isUpdateAvailable());
        builder.addInteger(columnInfo.currentSideColKey, source.realmGet$currentSide());
        builder.addFloat(columnInfo.batteryPercentageColKey, source.realmGet$batteryPercentage());
        builder.addBoolean(columnInfo.firmwareUpdateFailedColKey, source.realmGet$firmwareUpdateFailed());
        builder.addString(columnInfo.nameColKey, source.realmGet$name());
        builder.addString(columnInfo.modelNameColKey, source.realmGet$modelName());
        builder.addString(columnInfo.serialNumberColKey, source.realmGet$serialNumber());
        builder.addString(columnInfo.accessoryPairingIdColKey, source.realmGet$accessoryPairingId());
        builder.addString(columnInfo.firmwareVersionColKey, source.realmGet$firmwareVersion());
        builder.addString(columnInfo.availableFirmwareVersionColKey, source.realmGet$availableFirmwareVersion());
        builder.addString(columnInfo.hardwareVersionColKey, source.realmGet$hardwareVersion());
        builder.addString(columnInfo.primaryAuroraPairingIdColKey, source.realmGet$primaryAuroraPairingId());
        // The string list is written in the same builder pass as the scalars, before the row
        // exists.
        builder.addStringList(columnInfo.pairedAccessoryPairingIdsListColKey, source.realmGet$pairedAccessoryPairingIdsList());
        builder.addBoolean(columnInfo.promptNameRemoteColKey, source.realmGet$promptNameRemote());

        // Create the underlying object and cache it before setting any object/objectlist references
        // This will allow us to break any circular dependencies by using the object cache.
        Row row = builder.createNewObject();
        // The proxy is built for the new row with default values off, so constructing it cannot
        // overwrite what the builder just wrote.
        me_jalnerel_jalnerel_models_RemoteRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        cache.put(newObject, realmObjectCopy);

        // Finally add all fields that reference other Realm Objects, either directly or through a list
        Home homeObj = source.realmGet$home();
        // Links are set through the new proxy's setters outside construction. Each Home passed in
        // is therefore a managed object taken from cache or from copyOrUpdate.
        if (homeObj == null) {
            realmObjectCopy.realmSet$home(null);
        } else {
            // A Home already converted in this same operation is reused, which keeps shared
            // references pointing at a single row.
            Home cachedhome = (Home) cache.get(homeObj);
            if (cachedhome != null) {
                realmObjectCopy.realmSet$home(cachedhome);
            } else {
                realmObjectCopy.realmSet$home(me_jalnerel_jalnerel_models_HomeRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_HomeRealmProxy.HomeColumnInfo) realm.getSchema().getColumnInfo(Home.class), homeObj, update, cache, flags));
            }
        }

        RealmList<RemoteSide> remoteSidesArrayList = source.realmGet$remoteSidesArray();
        // A null source list leaves the new row's list as the builder created it.
        if (remoteSidesArrayList != null) {
            RealmList<RemoteSide> remoteSidesArrayRealmList = realmObjectCopy.realmGet$remoteSidesArray();
            // The list is cleared before items are appended, so the result holds exactly the
            // source's items in source order.
            remoteSidesArrayRealmList.clear();
            for (int i = 0; i < remoteSidesArrayList.size(); i++) {
                RemoteSide remoteSidesArrayItem = remoteSidesArrayList.get(i);
                // Each item is either the managed object cached earlier in this operation or the
                // result of a recursive copyOrUpdate.
                RemoteSide cachedremoteSidesArray = (RemoteSide) cache.get(remoteSidesArrayItem);
                if (cachedremoteSidesArray != null) {
                    remoteSidesArrayRealmList.add(cachedremoteSidesArray);
                } else {
                    remoteSidesArrayRealmList.add(me_jalnerel_jalnerel_models_RemoteSideRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_RemoteSideRealmProxy.RemoteSideColumnInfo) realm.getSchema().getColumnInfo(RemoteSide.class), remoteSidesArrayItem, update, cache, flags));
                }
            }
        }

        return realmObjectCopy;
    }

    /**
     * Writes object as a new row through direct native table calls, without building proxies, and
     * returns its object key. Managed objects of the same realm file return their existing key
     * unchanged. A row already holding this uuid causes a duplicate-primary-key exception.
     */
    public static long insert(Realm realm, Remote object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objProxy = (RealmObjectProxy) object;
            if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(Remote.class);
        // The native table pointer is fetched once and passed to every static Table.native* call
        // below.
        long tableNativePtr = table.getNativePtr();
        RemoteColumnInfo columnInfo = (RemoteColumnInfo) realm.getSchema().getColumnInfo(Remote.class);
        long pkColumnKey = columnInfo.uuidColKey;
        String primaryKeyValue = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$uuid();
        long rowIndex = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            // This call reports the duplicate key, so insert never overwrites an existing row.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // The key is cached before links are written. When a nested object points back to this
        // one, it finds this row's key instead of inserting again.
        cache.put(object, rowIndex);
        // The final false on these writes means the value is not treated as a default.
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isPrimaryColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$isPrimary(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isUpdateAvailableColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$isUpdateAvailable(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.currentSideColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$currentSide(), false);
        Table.nativeSetFloat(tableNativePtr, columnInfo.batteryPercentageColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$batteryPercentage(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.firmwareUpdateFailedColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$firmwareUpdateFailed(), false);

        Home homeObj = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$home();
        // A null home leaves the link of the new row unset. The column is not touched.
        if (homeObj != null) {
            // The cache maps objects to object keys. A Home not seen yet in this operation is
            // inserted through its own proxy, and its key is returned.
            Long cacheItemIndexhome = cache.get(homeObj);
            if (cacheItemIndexhome == null) {
                cacheItemIndexhome = me_jalnerel_jalnerel_models_HomeRealmProxy.insert(realm, homeObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.homeColKey, rowIndex, cacheItemIndexhome, false);
        }
        String realmGet$name = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$name();
        // Null strings are skipped, not written, so the new row keeps whatever the column held
        // when it was created.
        if (realmGet$name != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, realmGet$name, false);
        }
        String realmGet$modelName = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$modelName();
        if (realmGet$modelName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.modelNameColKey, rowIndex, realmGet$modelName, false);
        }
        String realmGet$serialNumber = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$serialNumber();
        if (realmGet$serialNumber != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.serialNumberColKey, rowIndex, realmGet$serialNumber, false);
        }
        String realmGet$accessoryPairingId = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$accessoryPairingId();
        if (realmGet$accessoryPairingId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.accessoryPairingIdColKey, rowIndex, realmGet$accessoryPairingId, false);
        }
        String realmGet$firmwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$firmwareVersion();
        if (realmGet$firmwareVersion != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.firmwareVersionColKey, rowIndex, realmGet$firmwareVersion, false);
        }
        String realmGet$availableFirmwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$availableFirmwareVersion();
        if (realmGet$availableFirmwareVersion != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.availableFirmwareVersionColKey, rowIndex, realmGet$availableFirmwareVersion, false);
        }
        String realmGet$hardwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$hardwareVersion();
        if (realmGet$hardwareVersion != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.hardwareVersionColKey, rowIndex, realmGet$hardwareVersion, false);
        }
        String realmGet$primaryAuroraPairingId = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$primaryAuroraPairingId();
        if (realmGet$primaryAuroraPairingId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.primaryAuroraPairingIdColKey, rowIndex, realmGet$primaryAuroraPairingId, false);
        }

        RealmList<RemoteSide> remoteSidesArrayList = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$remoteSidesArray();
        // Items are appended in order. Each RemoteSide reuses its cached key or is inserted
        // recursively, so an item that appears twice is written once and linked twice.
        if (remoteSidesArrayList != null) {
            OsList remoteSidesArrayOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.remoteSidesArrayColKey);
            for (RemoteSide remoteSidesArrayItem : remoteSidesArrayList) {
                Long cacheItemIndexremoteSidesArray = cache.get(remoteSidesArrayItem);
                if (cacheItemIndexremoteSidesArray == null) {
                    cacheItemIndexremoteSidesArray = me_jalnerel_jalnerel_models_RemoteSideRealmProxy.insert(realm, remoteSidesArrayItem, cache);
                }
                remoteSidesArrayOsList.addRow(cacheItemIndexremoteSidesArray);
            }
        }

        RealmList<String> pairedAccessoryPairingIdsListList = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$pairedAccessoryPairingIdsList();
        if (pairedAccessoryPairingIdsListList != null) {
            OsList pairedAccessoryPairingIdsListOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.pairedAccessoryPairingIdsListColKey);
            for (String pairedAccessoryPairingIdsListItem : pairedAccessoryPairingIdsListList) {
                // Null elements are kept as null entries of the string list.
                if (pairedAccessoryPairingIdsListItem == null) {
                    pairedAccessoryPairingIdsListOsList.addNull();
                } else {
                    pairedAccessoryPairingIdsListOsList.addString(pairedAccessoryPairingIdsListItem);
                }
            }
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.promptNameRemoteColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$promptNameRemote(), false);
        // The result is the object key of the newly created row.
        return rowIndex;
    }

    /**
     * Inserts each Remote from the iterator using the same rules as the single-object insert,
     * sharing one table pointer, one set of column keys and one cache across all of them. Nothing
     * is returned, but cache ends up mapping every object to its row key.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(Remote.class);
        long tableNativePtr = table.getNativePtr();
        RemoteColumnInfo columnInfo = (RemoteColumnInfo) realm.getSchema().getColumnInfo(Remote.class);
        long pkColumnKey = columnInfo.uuidColKey;
        Remote object = null;
        while (objects.hasNext()) {
            object = (Remote) objects.next();
            // Objects already in cache were written earlier in this batch or reached as nested
            // objects, so they are skipped.
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy objProxy = (RealmObjectProxy) object;
                if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    // Managed objects of the same realm file are recorded with their existing key
                    // instead of being written.
                    cache.put(object, objProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            String primaryKeyValue = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$uuid();
            long rowIndex = Table.NO_MATCH;
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
            }
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            } else {
                // As in the single insert, an existing row with the same uuid makes the batch fail
                // at this object. Objects written before it keep their rows.
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
            }
            cache.put(object, rowIndex);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isPrimaryColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$isPrimary(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isUpdateAvailableColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$isUpdateAvailable(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.currentSideColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$currentSide(), false);
            Table.nativeSetFloat(tableNativePtr, columnInfo.batteryPercentageColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$batteryPercentage(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.firmwareUpdateFailedColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$firmwareUpdateFailed(), false);

            Home homeObj = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$home();
            if (homeObj != null) {
                Long cacheItemIndexhome = cache.get(homeObj);
                if (cacheItemIndexhome == null) {
                    cacheItemIndexhome = me_jalnerel_jalnerel_models_HomeRealmProxy.insert(realm, homeObj, cache);
                }
                // The link is written through Table.setLink with the row key and the cached or
                // newly inserted Home key.
                table.setLink(columnInfo.homeColKey, rowIndex, cacheItemIndexhome, false);
            }
            String realmGet$name = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$name();
            if (realmGet$name != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, realmGet$name, false);
            }
            String realmGet$modelName = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$modelName();
            if (realmGet$modelName != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.modelNameColKey, rowIndex, realmGet$modelName, false);
            }
            String realmGet$serialNumber = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$serialNumber();
            if (realmGet$serialNumber != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.serialNumberColKey, rowIndex, realmGet$serialNumber, false);
            }
            String realmGet$accessoryPairingId = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$accessoryPairingId();
            if (realmGet$accessoryPairingId != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.accessoryPairingIdColKey, rowIndex, realmGet$accessoryPairingId, false);
            }
            String realmGet$firmwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$firmwareVersion();
            if (realmGet$firmwareVersion != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.firmwareVersionColKey, rowIndex, realmGet$firmwareVersion, false);
            }
            String realmGet$availableFirmwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$availableFirmwareVersion();
            if (realmGet$availableFirmwareVersion != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.availableFirmwareVersionColKey, rowIndex, realmGet$availableFirmwareVersion, false);
            }
            String realmGet$hardwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$hardwareVersion();
            if (realmGet$hardwareVersion != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.hardwareVersionColKey, rowIndex, realmGet$hardwareVersion, false);
            }
            String realmGet$primaryAuroraPairingId = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$primaryAuroraPairingId();
            if (realmGet$primaryAuroraPairingId != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.primaryAuroraPairingIdColKey, rowIndex, realmGet$primaryAuroraPairingId, false);
            }

            RealmList<RemoteSide> remoteSidesArrayList = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$remoteSidesArray();
            if (remoteSidesArrayList != null) {
                OsList remoteSidesArrayOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.remoteSidesArrayColKey);
                for (RemoteSide remoteSidesArrayItem : remoteSidesArrayList) {
                    Long cacheItemIndexremoteSidesArray = cache.get(remoteSidesArrayItem);
                    if (cacheItemIndexremoteSidesArray == null) {
                        cacheItemIndexremoteSidesArray = me_jalnerel_jalnerel_models_RemoteSideRealmProxy.insert(realm, remoteSidesArrayItem, cache);
                    }
                    remoteSidesArrayOsList.addRow(cacheItemIndexremoteSidesArray);
                }
            }

            RealmList<String> pairedAccessoryPairingIdsListList = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$pairedAccessoryPairingIdsList();
            if (pairedAccessoryPairingIdsListList != null) {
                OsList pairedAccessoryPairingIdsListOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.pairedAccessoryPairingIdsListColKey);
                for (String pairedAccessoryPairingIdsListItem : pairedAccessoryPairingIdsListList) {
                    if (pairedAccessoryPairingIdsListItem == null) {
                        pairedAccessoryPairingIdsListOsList.addNull();
                    } else {
                        pairedAccessoryPairingIdsListOsList.addString(pairedAccessoryPairingIdsListItem);
                    }
                }
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.promptNameRemoteColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$promptNameRemote(), false);
        }
    }

    /**
     * Like insert, but a row with the same uuid is reused and overwritten instead of being
     * rejected. Every field is written, including nulls, because the reused row may hold older
     * values. The object key of the new or reused row is returned.
     */
    public static long insertOrUpdate(Realm realm, Remote object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objProxy = (RealmObjectProxy) object;
            if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(Remote.class);
        long tableNativePtr = table.getNativePtr();
        RemoteColumnInfo columnInfo = (RemoteColumnInfo) realm.getSchema().getColumnInfo(Remote.class);
        long pkColumnKey = columnInfo.uuidColKey;
        String primaryKeyValue = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$uuid();
        long rowIndex = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // A new row is created only when no row has this uuid. Otherwise rowIndex already points
        // at the row being overwritten.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        cache.put(object, rowIndex);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isPrimaryColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$isPrimary(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isUpdateAvailableColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$isUpdateAvailable(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.currentSideColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$currentSide(), false);
        Table.nativeSetFloat(tableNativePtr, columnInfo.batteryPercentageColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$batteryPercentage(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.firmwareUpdateFailedColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$firmwareUpdateFailed(), false);

        Home homeObj = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$home();
        if (homeObj != null) {
            Long cacheItemIndexhome = cache.get(homeObj);
            if (cacheItemIndexhome == null) {
                // Nested Home objects also go through insertOrUpdate, so an existing Home with the
                // same key is updated rather than rejected.
                cacheItemIndexhome = me_jalnerel_jalnerel_models_HomeRealmProxy.insertOrUpdate(realm, homeObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.homeColKey, rowIndex, cacheItemIndexhome, false);
        } else {
            // A null home clears an existing link instead of leaving the old one in place.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.homeColKey, rowIndex);
        }
        String realmGet$name = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$name();
        if (realmGet$name != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, realmGet$name, false);
        } else {
            // A null string overwrites the stored value with null, unlike insert, which skips it.
            Table.nativeSetNull(tableNativePtr, columnInfo.nameColKey, rowIndex, false);
        }
        String realmGet$modelName = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$modelName();
        if (realmGet$modelName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.modelNameColKey, rowIndex, realmGet$modelName, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.modelNameColKey, rowIndex, false);
        }
        String realmGet$serialNumber = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$serialNumber();
        if (realmGet$serialNumber != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.serialNumberColKey, rowIndex, realmGet$serialNumber, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.serialNumberColKey, rowIndex, false);
        }
        String realmGet$accessoryPairingId = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$accessoryPairingId();
        if (realmGet$accessoryPairingId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.accessoryPairingIdColKey, rowIndex, realmGet$accessoryPairingId, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.accessoryPairingIdColKey, rowIndex, false);
        }
        String realmGet$firmwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$firmwareVersion();
        if (realmGet$firmwareVersion != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.firmwareVersionColKey, rowIndex, realmGet$firmwareVersion, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.firmwareVersionColKey, rowIndex, false);
        }
        String realmGet$availableFirmwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$availableFirmwareVersion();
        if (realmGet$availableFirmwareVersion != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.availableFirmwareVersionColKey, rowIndex, realmGet$availableFirmwareVersion, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.availableFirmwareVersionColKey, rowIndex, false);
        }
        String realmGet$hardwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$hardwareVersion();
        if (realmGet$hardwareVersion != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.hardwareVersionColKey, rowIndex, realmGet$hardwareVersion, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.hardwareVersionColKey, rowIndex, false);
        }
        String realmGet$primaryAuroraPairingId = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$primaryAuroraPairingId();
        if (realmGet$primaryAuroraPairingId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.primaryAuroraPairingIdColKey, rowIndex, realmGet$primaryAuroraPairingId, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.primaryAuroraPairingIdColKey, rowIndex, false);
        }

        // The link list of the target row is opened before comparing sizes with the source list.
        OsList remoteSidesArrayOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.remoteSidesArrayColKey);
        RealmList<RemoteSide> remoteSidesArrayList = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$remoteSidesArray();
        // Example: stored 2 links and a source list of 2 gives two setRow calls at positions 0 and
        // 1. A stored 2 and a source of 5 empties the list and appends 5.
        if (remoteSidesArrayList != null && remoteSidesArrayList.size() == remoteSidesArrayOsList.size()) {
            // For lists of equal lengths, we need to set each element directly as clearing the receiver list
            // would not be a no-op. This match the behaviour of unmanaged lists.
            int objects = remoteSidesArrayList.size();
            for (int i = 0; i < objects; i++) {
                RemoteSide remoteSidesArrayItem = remoteSidesArrayList.get(i);
                Long cacheItemIndexremoteSidesArray = cache.get(remoteSidesArrayItem);
                if (cacheItemIndexremoteSidesArray == null) {
                    cacheItemIndexremoteSidesArray = me_jalnerel_jalnerel_models_RemoteSideRealmProxy.insertOrUpdate(realm, remoteSidesArrayItem, cache);
                }
                remoteSidesArrayOsList.setRow(i, cacheItemIndexremoteSidesArray);
            }
        } else {
            // A null source list leaves the stored list empty, because removeAll runs before the
            // null check.
            remoteSidesArrayOsList.removeAll();
            if (remoteSidesArrayList != null) {
                for (RemoteSide remoteSidesArrayItem : remoteSidesArrayList) {
                    Long cacheItemIndexremoteSidesArray = cache.get(remoteSidesArrayItem);
                    if (cacheItemIndexremoteSidesArray == null) {
                        cacheItemIndexremoteSidesArray = me_jalnerel_jalnerel_models_RemoteSideRealmProxy.insertOrUpdate(realm, remoteSidesArrayItem, cache);
                    }
                    remoteSidesArrayOsList.addRow(cacheItemIndexremoteSidesArray);
                }
            }
        }

        OsList pairedAccessoryPairingIdsListOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.pairedAccessoryPairingIdsListColKey);
        // The string list is always emptied first, so the result equals the source list, or stays
        // empty when the source list is null.
        pairedAccessoryPairingIdsListOsList.removeAll();
        RealmList<String> pairedAccessoryPairingIdsListList = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$pairedAccessoryPairingIdsList();
        if (pairedAccessoryPairingIdsListList != null) {
            for (String pairedAccessoryPairingIdsListItem : pairedAccessoryPairingIdsListList) {
                if (pairedAccessoryPairingIdsListItem == null) {
                    pairedAccessoryPairingIdsListOsList.addNull();
                } else {
                    pairedAccessoryPairingIdsListOsList.addString(pairedAccessoryPairingIdsListItem);
                }
            }
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.promptNameRemoteColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$promptNameRemote(), false);
        // The object key of the inserted or overwritten row.
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate. It shares one table pointer, one set of column keys and one
     * cache across all objects, and overwrites rows that already hold the same uuid.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects,
            Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Remote.class);
        long tableNativePtr = table.getNativePtr();
        RemoteColumnInfo columnInfo = (RemoteColumnInfo) realm.getSchema().getColumnInfo(Remote.class);
        long pkColumnKey = columnInfo.uuidColKey;
        Remote object = null;
        while (objects.hasNext()) {
            object = (Remote) objects.next();
            // An object already present in cache is skipped, so it is written at most once per
            // batch.
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy objProxy = (RealmObjectProxy) object;
                if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, objProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            String primaryKeyValue = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$uuid();
            long rowIndex = Table.NO_MATCH;
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
            }
            if (rowIndex == Table.NO_MATCH) {
                // A missing key creates a new row. An existing key reuses that row, and all its
                // fields are overwritten below.
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            }
            cache.put(object, rowIndex);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isPrimaryColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$isPrimary(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isUpdateAvailableColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$isUpdateAvailable(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.currentSideColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$currentSide(), false);
            Table.nativeSetFloat(tableNativePtr, columnInfo.batteryPercentageColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$batteryPercentage(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.firmwareUpdateFailedColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$firmwareUpdateFailed(), false);

            Home homeObj = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$home();
            if (homeObj != null) {
                Long cacheItemIndexhome = cache.get(homeObj);
                if (cacheItemIndexhome == null) {
                    cacheItemIndexhome = me_jalnerel_jalnerel_models_HomeRealmProxy.insertOrUpdate(realm, homeObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.homeColKey, rowIndex, cacheItemIndexhome, false);
            } else {
                // A null home clears any previously stored link.
                Table.nativeNullifyLink(tableNativePtr, columnInfo.homeColKey, rowIndex);
            }
            String realmGet$name = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$name();
            if (realmGet$name != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, realmGet$name, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.nameColKey, rowIndex, false);
            }
            String realmGet$modelName = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$modelName();
            if (realmGet$modelName != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.modelNameColKey, rowIndex, realmGet$modelName, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.modelNameColKey, rowIndex, false);
            }
            String realmGet$serialNumber = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$serialNumber();
            if (realmGet$serialNumber != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.serialNumberColKey, rowIndex, realmGet$serialNumber, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.serialNumberColKey, rowIndex, false);
            }
            String realmGet$accessoryPairingId = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$accessoryPairingId();
            if (realmGet$accessoryPairingId != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.accessoryPairingIdColKey, rowIndex, realmGet$accessoryPairingId, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.accessoryPairingIdColKey, rowIndex, false);
            }
            String realmGet$firmwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$firmwareVersion();
            if (realmGet$firmwareVersion != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.firmwareVersionColKey, rowIndex, realmGet$firmwareVersion, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.firmwareVersionColKey, rowIndex, false);
            }
            String realmGet$availableFirmwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$availableFirmwareVersion();
            if (realmGet$availableFirmwareVersion != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.availableFirmwareVersionColKey, rowIndex, realmGet$availableFirmwareVersion, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.availableFirmwareVersionColKey, rowIndex, false);
            }
            String realmGet$hardwareVersion = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$hardwareVersion();
            if (realmGet$hardwareVersion != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.hardwareVersionColKey, rowIndex, realmGet$hardwareVersion, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.hardwareVersionColKey, rowIndex, false);
            }
            String realmGet$primaryAuroraPairingId = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$primaryAuroraPairingId();
            if (realmGet$primaryAuroraPairingId != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.primaryAuroraPairingIdColKey, rowIndex, realmGet$primaryAuroraPairingId, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.primaryAuroraPairingIdColKey, rowIndex, false);
            }

            // The list is synced with the same equal-size rule as the single-object
            // insertOrUpdate.
            OsList remoteSidesArrayOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.remoteSidesArrayColKey);
            RealmList<RemoteSide> remoteSidesArrayList = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$remoteSidesArray();
            if (remoteSidesArrayList != null && remoteSidesArrayList.size() == remoteSidesArrayOsList.size()) {
                // For lists of equal lengths, we need to set each element directly as clearing the receiver list
                // would not be a no-op. This match the behaviour of unmanaged lists.
                int objectCount = remoteSidesArrayList.size();
                for (int i = 0; i < objectCount; i++) {
                    RemoteSide remoteSidesArrayItem = remoteSidesArrayList.get(i);
                    Long cacheItemIndexremoteSidesArray = cache.get(remoteSidesArrayItem);
                    if (cacheItemIndexremoteSidesArray == null) {
                        cacheItemIndexremoteSidesArray = me_jalnerel_jalnerel_models_RemoteSideRealmProxy.insertOrUpdate(realm, remoteSidesArrayItem, cache);
                    }
                    remoteSidesArrayOsList.setRow(i, cacheItemIndexremoteSidesArray);
                }
            } else {
                remoteSidesArrayOsList.removeAll();
                if (remoteSidesArrayList != null) {
                    for (RemoteSide remoteSidesArrayItem : remoteSidesArrayList) {
                        Long cacheItemIndexremoteSidesArray = cache.get(remoteSidesArrayItem);
                        if (cacheItemIndexremoteSidesArray == null) {
                            cacheItemIndexremoteSidesArray = me_jalnerel_jalnerel_models_RemoteSideRealmProxy.insertOrUpdate(realm, remoteSidesArrayItem, cache);
                        }
                        remoteSidesArrayOsList.addRow(cacheItemIndexremoteSidesArray);
                    }
                }
            }

            OsList pairedAccessoryPairingIdsListOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.pairedAccessoryPairingIdsListColKey);
            // The string list is replaced wholesale for each object in the batch.
            pairedAccessoryPairingIdsListOsList.removeAll();
            RealmList<String> pairedAccessoryPairingIdsListList = ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$pairedAccessoryPairingIdsList();
            if (pairedAccessoryPairingIdsListList != null) {
                for (String pairedAccessoryPairingIdsListItem : pairedAccessoryPairingIdsListList) {
                    if (pairedAccessoryPairingIdsListItem == null) {
                        pairedAccessoryPairingIdsListOsList.addNull();
                    } else {
                        pairedAccessoryPairingIdsListOsList.addString(pairedAccessoryPairingIdsListItem);
                    }
                }
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.promptNameRemoteColKey, rowIndex, ((me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) object).realmGet$promptNameRemote(), false);
        }
    }

    /**
     * Builds an unmanaged Remote from realmObject, following links until maxDepth. The cache maps
     * each source object to its copy together with the smallest depth it was reached at. Returns
     * null for a null source or when currentDepth is already past maxDepth.
     */
    public static Remote createDetachedCopy(Remote realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // A source that has been visited before has an entry here holding its unmanaged copy and
        // the depth it was copied at.
        CacheData<RealmModel> cachedObject = (CacheData) cache.get(realmObject);
        Remote unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new Remote();
            // New sources are cached before any nested copying, so a cycle returns this copy
            // instead of recursing forever.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // A copy made at the same or a shallower depth already holds at least as many levels,
            // so it is returned as it is.
            if (currentDepth >= cachedObject.minDepth) {
                return (Remote) cachedObject.object;
            }
            // Reaching a known object at a shallower depth refills the same instance with more
            // levels. For example, a RemoteSide first copied at depth 2 and now met at depth 1 is
            // filled again at depth 1.
            unmanagedObject = (Remote) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        final me_jalnerel_jalnerel_models_RemoteRealmProxyInterface unmanagedCopy = (me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) unmanagedObject;
        final me_jalnerel_jalnerel_models_RemoteRealmProxyInterface realmSource = (me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) realmObject;
        // Setting uuid on the unmanaged copy is a plain field write. The primary-key restriction
        // applies only to managed proxies.
        unmanagedCopy.realmSet$uuid(realmSource.realmGet$uuid());
        unmanagedCopy.realmSet$isPrimary(realmSource.realmGet$isPrimary());
        unmanagedCopy.realmSet$isUpdateAvailable(realmSource.realmGet$isUpdateAvailable());
        unmanagedCopy.realmSet$currentSide(realmSource.realmGet$currentSide());
        unmanagedCopy.realmSet$batteryPercentage(realmSource.realmGet$batteryPercentage());
        unmanagedCopy.realmSet$firmwareUpdateFailed(realmSource.realmGet$firmwareUpdateFailed());

        // Deep copy of home
        unmanagedCopy.realmSet$home(me_jalnerel_jalnerel_models_HomeRealmProxy.createDetachedCopy(realmSource.realmGet$home(), currentDepth + 1, maxDepth, cache));
        unmanagedCopy.realmSet$name(realmSource.realmGet$name());
        unmanagedCopy.realmSet$modelName(realmSource.realmGet$modelName());
        unmanagedCopy.realmSet$serialNumber(realmSource.realmGet$serialNumber());
        unmanagedCopy.realmSet$accessoryPairingId(realmSource.realmGet$accessoryPairingId());
        unmanagedCopy.realmSet$firmwareVersion(realmSource.realmGet$firmwareVersion());
        unmanagedCopy.realmSet$availableFirmwareVersion(realmSource.realmGet$availableFirmwareVersion());
        unmanagedCopy.realmSet$hardwareVersion(realmSource.realmGet$hardwareVersion());
        unmanagedCopy.realmSet$primaryAuroraPairingId(realmSource.realmGet$primaryAuroraPairingId());

        // Deep copy of remoteSidesArray
        if (currentDepth == maxDepth) {
            // At maxDepth no list is copied, and the field is set to null instead. Example: with
            // maxDepth 0, the root gets a null list, and home is dropped too because the nested
            // call runs at depth 1, which is past maxDepth.
            unmanagedCopy.realmSet$remoteSidesArray(null);
        } else {
            RealmList<RemoteSide> managedremoteSidesArrayList = realmSource.realmGet$remoteSidesArray();
            // The list is created and attached before its items are copied, so a cycle back to
            // this object sees a consistent copy.
            RealmList<RemoteSide> unmanagedremoteSidesArrayList = new RealmList<RemoteSide>();
            unmanagedCopy.realmSet$remoteSidesArray(unmanagedremoteSidesArrayList);
            int nextDepth = currentDepth + 1;
            int size = managedremoteSidesArrayList.size();
            for (int i = 0; i < size; i++) {
                // Each item is copied one level deeper. Items past maxDepth come back null and are
                // still appended.
                RemoteSide item = me_jalnerel_jalnerel_models_RemoteSideRealmProxy.createDetachedCopy(managedremoteSidesArrayList.get(i), nextDepth, maxDepth, cache);
                unmanagedremoteSidesArrayList.add(item);
            }
        }
        // The string list is copied in full at every depth, because it holds values, not links.
        unmanagedCopy.realmSet$pairedAccessoryPairingIdsList(new RealmList<String>());
        unmanagedCopy.realmGet$pairedAccessoryPairingIdsList().addAll(realmSource.realmGet$pairedAccessoryPairingIdsList());
        unmanagedCopy.realmSet$promptNameRemote(realmSource.realmGet$promptNameRemote());

        return unmanagedObject;
    }

    /**
     * Overwrites the row behind realmObject with every value of newObject, including the primary
     * key, the links and both lists, in one OsObjectBuilder pass, and returns realmObject. Nested
     * objects come from cache or from copyOrUpdate, which always runs with update set to true
     * here.
     */
    static Remote update(Realm realm, RemoteColumnInfo columnInfo, Remote realmObject, Remote newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        final me_jalnerel_jalnerel_models_RemoteRealmProxyInterface realmObjectTarget = (me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) realmObject;
        final me_jalnerel_jalnerel_models_RemoteRealmProxyInterface realmObjectSource = (me_jalnerel_jalnerel_models_RemoteRealmProxyInterface) newObject;
        Table table = realm.getTable(Remote.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        builder.addString(columnInfo.uuidColKey, realmObjectSource.realmGet$uuid());
        builder.addBoolean(columnInfo.isPrimaryColKey, realmObjectSource.realmGet$isPrimary());
        builder.addBoolean(columnInfo.isUpdateAvailableColKey, realmObjectSource.realmGet$isUpdateAvailable());
        builder.addInteger(columnInfo.currentSideColKey, realmObjectSource.realmGet$currentSide());
        builder.addFloat(columnInfo.batteryPercentageColKey, realmObjectSource.realmGet$batteryPercentage());
        builder.addBoolean(columnInfo.firmwareUpdateFailedColKey, realmObjectSource.realmGet$firmwareUpdateFailed());

        Home homeObj = realmObjectSource.realmGet$home();
        if (homeObj == null) {
            // A null home is written as an empty link, replacing any stored link.
            builder.addNull(columnInfo.homeColKey);
        } else {
            Home cachehome = (Home) cache.get(homeObj);
            if (cachehome != null) {
                builder.addObject(columnInfo.homeColKey, cachehome);
            } else {
                // A nested Home without a cached copy is copied or updated in this realm before
                // its proxy is added to the builder.
                builder.addObject(columnInfo.homeColKey, me_jalnerel_jalnerel_models_HomeRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_HomeRealmProxy.HomeColumnInfo) realm.getSchema().getColumnInfo(Home.class), homeObj, true, cache, flags));
            }
        }
        builder.addString(columnInfo.nameColKey, realmObjectSource.realmGet$name());
        builder.addString(columnInfo.modelNameColKey, realmObjectSource.realmGet$modelName());
        builder.addString(columnInfo.serialNumberColKey, realmObjectSource.realmGet$serialNumber());
        builder.addString(columnInfo.accessoryPairingIdColKey, realmObjectSource.realmGet$accessoryPairingId());
        builder.addString(columnInfo.firmwareVersionColKey, realmObjectSource.realmGet$firmwareVersion());
        builder.addString(columnInfo.availableFirmwareVersionColKey, realmObjectSource.realmGet$availableFirmwareVersion());
        builder.addString(columnInfo.hardwareVersionColKey, realmObjectSource.realmGet$hardwareVersion());
        builder.addString(columnInfo.primaryAuroraPairingIdColKey, realmObjectSource.realmGet$primaryAuroraPairingId());

        RealmList<RemoteSide> remoteSidesArrayList = realmObjectSource.realmGet$remoteSidesArray();
        if (remoteSidesArrayList != null) {
            // Managed counterparts are collected into a separate list first, so the builder
            // receives only objects of this realm.
            RealmList<RemoteSide> remoteSidesArrayManagedCopy = new RealmList<RemoteSide>();
            for (int i = 0; i < remoteSidesArrayList.size(); i++) {
                RemoteSide remoteSidesArrayItem = remoteSidesArrayList.get(i);
                RemoteSide cacheremoteSidesArray = (RemoteSide) cache.get(remoteSidesArrayItem);
                if (cacheremoteSidesArray != null) {
                    remoteSidesArrayManagedCopy.add(cacheremoteSidesArray);
                } else {
                    remoteSidesArrayManagedCopy.add(me_jalnerel_jalnerel_models_RemoteSideRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_RemoteSideRealmProxy.RemoteSideColumnInfo) realm.getSchema().getColumnInfo(RemoteSide.class), remoteSidesArrayItem, true, cache, flags));
                }
            }
            builder.addObjectList(columnInfo.remoteSidesArrayColKey, remoteSidesArrayManagedCopy);
        } else {
            // A null source list is written as an empty list, clearing the stored links.
            builder.addObjectList(columnInfo.remoteSidesArrayColKey, new RealmList<RemoteSide>());
        }
        builder.addStringList(columnInfo.pairedAccessoryPairingIdsListColKey, realmObjectSource.realmGet$pairedAccessoryPairingIdsList());
        builder.addBoolean(columnInfo.promptNameRemoteColKey, realmObjectSource.realmGet$promptNameRemote());

        // All collected values are applied to the existing row in one step. Before this call
        // nothing is written.
        builder.updateExistingObject();
        return realmObject;
    }

    /**
     * An object whose row is no longer valid prints as "Invalid object". Otherwise each property
     * appears as {name:value}, inside "Remote = proxy[...]".
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Remote = proxy[");
        stringBuilder.append("{uuid:");
        stringBuilder.append(realmGet$uuid() != null ? realmGet$uuid() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isPrimary:");
        stringBuilder.append(realmGet$isPrimary());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isUpdateAvailable:");
        stringBuilder.append(realmGet$isUpdateAvailable());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{currentSide:");
        stringBuilder.append(realmGet$currentSide());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{batteryPercentage:");
        stringBuilder.append(realmGet$batteryPercentage());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{firmwareUpdateFailed:");
        stringBuilder.append(realmGet$firmwareUpdateFailed());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{home:");
        // A linked Home is shown only as the word Home, never with its contents.
        stringBuilder.append(realmGet$home() != null ? "Home" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(realmGet$name() != null ? realmGet$name() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{modelName:");
        stringBuilder.append(realmGet$modelName() != null ? realmGet$modelName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{serialNumber:");
        stringBuilder.append(realmGet$serialNumber() != null ? realmGet$serialNumber() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{accessoryPairingId:");
        stringBuilder.append(realmGet$accessoryPairingId() != null ? realmGet$accessoryPairingId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{firmwareVersion:");
        stringBuilder.append(realmGet$firmwareVersion() != null ? realmGet$firmwareVersion() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{availableFirmwareVersion:");
        stringBuilder.append(realmGet$availableFirmwareVersion() != null ? realmGet$availableFirmwareVersion() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{hardwareVersion:");
        stringBuilder.append(realmGet$hardwareVersion() != null ? realmGet$hardwareVersion() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{primaryAuroraPairingId:");
        stringBuilder.append(realmGet$primaryAuroraPairingId() != null ? realmGet$primaryAuroraPairingId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{remoteSidesArray:");
        // Lists are shown by size only. For example, two linked sides print as
        // RealmList<RemoteSide>[2].
        stringBuilder.append("RealmList<RemoteSide>[").append(realmGet$remoteSidesArray().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pairedAccessoryPairingIdsList:");
        stringBuilder.append("RealmList<String>[").append(realmGet$pairedAccessoryPairingIdsList().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{promptNameRemote:");
        stringBuilder.append(realmGet$promptNameRemote());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Exposes the realm and row binding to the static helpers and to other proxies, which read
     * object keys through it.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Combines the realm file path, the table name and the object key with the usual 17/31 scheme.
     * The 64-bit key is folded into 32 bits by XOR-ing its high and low halves. Two proxies that
     * equals treats as equal share all three inputs, so their hashes match.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only when they are of the same class and share the realm file path,
     * frozen state, realm version, table name and object key. For example, the same row read from
     * two realm instances at different versions is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        me_jalnerel_jalnerel_models_RemoteRealmProxy aRemote = (me_jalnerel_jalnerel_models_RemoteRealmProxy)o;

        BaseRealm thisRealm = proxyState.getRealm$realm();
        BaseRealm otherRealm = aRemote.proxyState.getRealm$realm();
        String path1 = thisRealm.getPath();
        String path2 = otherRealm.getPath();
        if (path1 == null ? path2 != null : !path1.equals(path2)) return false;
        if (thisRealm.isFrozen() != otherRealm.isFrozen())  {
            return false;
        }
        // Comparing version IDs means that even the same row is unequal across snapshots taken at
        // different times.
        if (thisRealm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID()) == false) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aRemote.proxyState.getRow$realm().getTable().getName();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) return false;

        // Within the same file, version and table, the object key alone identifies the row.
        if (proxyState.getRow$realm().getObjectKey() != aRemote.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
