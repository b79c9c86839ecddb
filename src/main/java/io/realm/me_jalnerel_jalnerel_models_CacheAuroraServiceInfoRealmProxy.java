/*
 * Maps the CacheAuroraServiceInfo model onto a Realm table of eleven nullable string columns keyed
 * by serviceName, and moves data between plain model objects, JSON and that table. The nested
 * column-info class resolves each property's column key from the opened schema once, and the
 * instance accessors and static writers address cells through those keys. A managed instance is
 * built only while the thread-local object context holds a realm, row and column info;
 * realm$injectObjectContext copies these into the instance's proxy state, so callers set the
 * context, construct, then clear it. Data enters through copyOrUpdate and copy (object builder),
 * insert and insertOrUpdate (direct native writes) or the two JSON readers, and createDetachedCopy
 * turns a managed object back into an unmanaged one.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy extends me.jalnerel.jalnerel.models.CacheAuroraServiceInfo
    implements RealmObjectProxy, me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface {

    /**
     * Holds the column key of each persisted property for one opened schema; accessors and static
     * writers index cells with these keys rather than property names, so a key must come from the
     * same schema as the table it is used on.
     */
    static final class CacheAuroraServiceInfoColumnInfo extends ColumnInfo {
        /**
         * One key per property, eleven in all, matching the capacity passed to the superclass and
         * the eleven properties in createExpectedObjectSchemaInfo; a new property needs a field
         * here, a line in the schema constructor and a line in the copy method.
         */
        long serviceNameColKey;
        long inet4AddressIpColKey;
        long inet6AddressIpColKey;
        long idColKey;
        long mdColKey;
        long sfColKey;
        long cHashColKey;
        long sHashColKey;
        long ciColKey;
        long ffColKey;
        long shColKey;

        CacheAuroraServiceInfoColumnInfo(OsSchemaInfo schemaInfo) {
            // Sized for the eleven columns registered below.
            super(11);
            // Looked up by the internal class name, the same string held by ClassNameHelper and
            // returned by getSimpleClassName.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("CacheAuroraServiceInfo");
            // addColumnDetails takes the Java-side name and then the stored name, identical for
            // every property here, and returns the key used for all later reads and writes of that
            // column.
            this.serviceNameColKey = addColumnDetails("serviceName", "serviceName", objectSchemaInfo);
            this.inet4AddressIpColKey = addColumnDetails("inet4AddressIp", "inet4AddressIp", objectSchemaInfo);
            this.inet6AddressIpColKey = addColumnDetails("inet6AddressIp", "inet6AddressIp", objectSchemaInfo);
            this.idColKey = addColumnDetails("id", "id", objectSchemaInfo);
            this.mdColKey = addColumnDetails("md", "md", objectSchemaInfo);
            this.sfColKey = addColumnDetails("sf", "sf", objectSchemaInfo);
            this.cHashColKey = addColumnDetails("cHash", "cHash", objectSchemaInfo);
            this.sHashColKey = addColumnDetails("sHash", "sHash", objectSchemaInfo);
            this.ciColKey = addColumnDetails("ci", "ci", objectSchemaInfo);
            this.ffColKey = addColumnDetails("ff", "ff", objectSchemaInfo);
            this.shColKey = addColumnDetails("sh", "sh", objectSchemaInfo);
        }

        /**
         * Used by copy(boolean): the superclass copies its own bookkeeping with the requested
         * mutability, then copy(src, this) carries over the eleven keys so both instances address
         * the same columns.
         */
        CacheAuroraServiceInfoColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Returns a new instance with the given mutability and leaves this one unchanged.
         */
        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new CacheAuroraServiceInfoColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final CacheAuroraServiceInfoColumnInfo src = (CacheAuroraServiceInfoColumnInfo) rawSrc;
            final CacheAuroraServiceInfoColumnInfo dst = (CacheAuroraServiceInfoColumnInfo) rawDst;
            dst.serviceNameColKey = src.serviceNameColKey;
            dst.inet4AddressIpColKey = src.inet4AddressIpColKey;
            dst.inet6AddressIpColKey = src.inet6AddressIpColKey;
            dst.idColKey = src.idColKey;
            dst.mdColKey = src.mdColKey;
            dst.sfColKey = src.sfColKey;
            dst.cHashColKey = src.cHashColKey;
            dst.sHashColKey = src.sHashColKey;
            dst.ciColKey = src.ciColKey;
            dst.ffColKey = src.ffColKey;
            dst.shColKey = src.shColKey;
        }
    }

    /**
     * Built once when the class loads and shared; getExpectedObjectSchemaInfo hands out this same
     * instance on every call.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Both fields are filled only by realm$injectObjectContext; until then they are null and every
     * accessor would fail.
     */
    private CacheAuroraServiceInfoColumnInfo columnInfo;
    private ProxyState<me.jalnerel.jalnerel.models.CacheAuroraServiceInfo> proxyState;

    /**
     * Only builds managed proxies: proxyState must already be non-null when this body runs, which
     * holds only once realm$injectObjectContext has copied the thread-local context, so the static
     * helpers set that context before calling new and clear it afterwards. Marking construction
     * finished switches the setters from their default-value branch to ordinary writes.
     */
    me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        // A second call returns at once, so the binding made at first injection is never replaced
        // by whatever the context holds later.
        if (this.proxyState != null) {
            return;
        }

        // Reads the per-thread context that the caller filled with objectContext.set; the values
        // are copied out here, which is why the context can be cleared right after construction.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (CacheAuroraServiceInfoColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<me.jalnerel.jalnerel.models.CacheAuroraServiceInfo>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // acceptDefaultValue decides whether setters called while the object is still under
        // construction write into the row.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$serviceName() {
        // Validates the owning Realm before the read, so a closed or otherwise unusable instance
        // fails here instead of inside the row lookup; every getter below begins the same way.
        proxyState.getRealm$realm().checkIfValid();
        // A null cell comes back as null, since every column in this schema is declared nullable.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.serviceNameColKey);
    }

    @Override
    public void realmSet$serviceName(String value) {
        // serviceName is the primary key: during construction the call is a no-op, so a default
        // assigned by the model cannot overwrite the key fixed when the row was created.
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        // Outside construction every call, even one passing the current value, ends in this
        // RealmException after the validity check.
        throw new io.realm.exceptions.RealmException("Primary key field 'serviceName' cannot be changed after object was created.");
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$inet4AddressIp() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.inet4AddressIpColKey);
    }

    @Override
    public void realmSet$inet4AddressIp(String value) {
        // During construction a value is written only if the context accepts defaults;
        // createObjectInternal in the JSON path passes true, while the proxy helpers in this class
        // set false, so for them the model's defaults are dropped and the row keeps what the
        // builder or lookup stored.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                // Goes through the table with the final flag true, marking the value as a default
                // rather than an ordinary write.
                row.getTable().setNull(columnInfo.inet4AddressIpColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.inet4AddressIpColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        // After construction a null argument clears the cell and any other value replaces it,
        // writing straight to the bound row.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.inet4AddressIpColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.inet4AddressIpColKey, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$inet6AddressIp() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.inet6AddressIpColKey);
    }

    @Override
    public void realmSet$inet6AddressIp(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.inet6AddressIpColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.inet6AddressIpColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.inet6AddressIpColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.inet6AddressIpColKey, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$id() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.idColKey);
    }

    @Override
    public void realmSet$id(String value) {
        // id is an ordinary nullable column, not the key; only serviceName rejects changes, so id
        // can be rewritten at any time like the remaining columns.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.idColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.idColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.idColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.idColKey, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$md() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.mdColKey);
    }

    @Override
    public void realmSet$md(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.mdColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.mdColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.mdColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.mdColKey, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$sf() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.sfColKey);
    }

    @Override
    public void realmSet$sf(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.sfColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.sfColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.sfColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.sfColKey, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$cHash() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.cHashColKey);
    }

    @Override
    public void realmSet$cHash(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.cHashColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.cHashColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.cHashColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.cHashColKey, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$sHash() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.sHashColKey);
    }

    @Override
    public void realmSet$sHash(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.sHashColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.sHashColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.sHashColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.sHashColKey, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$ci() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.ciColKey);
    }

    @Override
    public void realmSet$ci(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.ciColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.ciColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.ciColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.ciColKey, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$ff() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.ffColKey);
    }

    @Override
    public void realmSet$ff(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.ffColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.ffColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.ffColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.ffColKey, value);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$sh() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.shColKey);
    }

    @Override
    public void realmSet$sh(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.shColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.shColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.shColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.shColKey, value);
        }
    }

    /**
     * Describes the table the code expects: the class name, 11 persisted properties and 0 computed
     * ones. The booleans of each addPersistedProperty call are primary key, indexed and required;
     * only serviceName is the primary key and none is required, so every column, the key included,
     * accepts null.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("CacheAuroraServiceInfo", 11, 0);
        builder.addPersistedProperty("serviceName", RealmFieldType.STRING, true, false, false);
        builder.addPersistedProperty("inet4AddressIp", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("inet6AddressIp", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("id", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("md", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("sf", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("cHash", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("sHash", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("ci", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("ff", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("sh", RealmFieldType.STRING, false, false, false);
        return builder.build();
    }

    /**
     * Gives callers the shared instance built at class load rather than a new one.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Builds a fresh key set from the opened schema; the result is what the static methods below
     * take as their columnInfo argument.
     */
    public static CacheAuroraServiceInfoColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new CacheAuroraServiceInfoColumnInfo(schemaInfo);
    }

    public static String getSimpleClassName() {
        return "CacheAuroraServiceInfo";
    }

    /**
     * Holds the same table name as getSimpleClassName and the schema builder; the three strings
     * must stay in step.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "CacheAuroraServiceInfo";
    }

    /**
     * Creates or updates one object from a JSONObject; only keys present in the JSON are written,
     * so absent keys leave a reused row's cells untouched. Example: with update true and
     * {"serviceName":"a","md":null}, an existing row keyed "a" is reused, md becomes null and the
     * other nine columns keep their values.
     */
    @SuppressWarnings("cast")
    public static me.jalnerel.jalnerel.models.CacheAuroraServiceInfo createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        // Empty, so createObjectInternal below excludes no fields.
        final List<String> excludeFields = Collections.<String> emptyList();
        me.jalnerel.jalnerel.models.CacheAuroraServiceInfo obj = null;
        if (update) {
            Table table = realm.getTable(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
            // Keys come from the Realm's current schema, not the static expected one, so they
            // match the opened file.
            CacheAuroraServiceInfoColumnInfo columnInfo = (CacheAuroraServiceInfoColumnInfo) realm.getSchema().getColumnInfo(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
            long pkColumnKey = columnInfo.serviceNameColKey;
            long rowIndex = Table.NO_MATCH;
            // JSONObject.isNull is true both for an explicit null and for a missing key, so JSON
            // without serviceName searches for the row whose key is null; if such a row exists it
            // is updated, and if not the missing key is rejected further down.
            if (json.isNull("serviceName")) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, json.getString("serviceName"));
            }
            if (rowIndex != Table.NO_MATCH) {
                // The context is set inside try and cleared in finally, so a failure while
                // constructing does not leave a row bound to this thread's context.
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // acceptDefaultValue false here: the row already holds data, so defaults run
                    // by the model during construction must not overwrite it.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class), false, Collections.<String> emptyList());
                    obj = new io.realm.me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false or no row matched; a new row is created with the key from
        // the JSON, and JSON lacking the key is refused.
        if (obj == null) {
            if (json.has("serviceName")) {
                if (json.isNull("serviceName")) {
                    // The key is supplied at creation because realmSet$serviceName rejects any
                    // change once construction ends.
                    obj = (io.realm.me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy) realm.createObjectInternal(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy) realm.createObjectInternal(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class, json.getString("serviceName"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'serviceName'.");
            }
        }
        // Both branches yield a managed proxy, so each setter below writes directly into the row.
        final me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) obj;
        if (json.has("inet4AddressIp")) {
            if (json.isNull("inet4AddressIp")) {
                objProxy.realmSet$inet4AddressIp(null);
            } else {
                objProxy.realmSet$inet4AddressIp((String) json.getString("inet4AddressIp"));
            }
        }
        if (json.has("inet6AddressIp")) {
            if (json.isNull("inet6AddressIp")) {
                objProxy.realmSet$inet6AddressIp(null);
            } else {
                objProxy.realmSet$inet6AddressIp((String) json.getString("inet6AddressIp"));
            }
        }
        if (json.has("id")) {
            if (json.isNull("id")) {
                objProxy.realmSet$id(null);
            } else {
                objProxy.realmSet$id((String) json.getString("id"));
            }
        }
        if (json.has("md")) {
            if (json.isNull("md")) {
                objProxy.realmSet$md(null);
            } else {
                objProxy.realmSet$md((String) json.getString("md"));
            }
        }
        if (json.has("sf")) {
            if (json.isNull("sf")) {
                objProxy.realmSet$sf(null);
            } else {
                objProxy.realmSet$sf((String) json.getString("sf"));
            }
        }
        if (json.has("cHash")) {
            if (json.isNull("cHash")) {
                objProxy.realmSet$cHash(null);
            } else {
                objProxy.realmSet$cHash((String) json.getString("cHash"));
            }
        }
        if (json.has("sHash")) {
            if (json.isNull("sHash")) {
                objProxy.realmSet$sHash(null);
            } else {
                objProxy.realmSet$sHash((String) json.getString("sHash"));
            }
        }
        if (json.has("ci")) {
            if (json.isNull("ci")) {
                objProxy.realmSet$ci(null);
            } else {
                objProxy.realmSet$ci((String) json.getString("ci"));
            }
        }
        if (json.has("ff")) {
            if (json.isNull("ff")) {
                objProxy.realmSet$ff(null);
            } else {
                objProxy.realmSet$ff((String) json.getString("ff"));
            }
        }
        if (json.has("sh")) {
            if (json.isNull("sh")) {
                objProxy.realmSet$sh(null);
            } else {
                objProxy.realmSet$sh((String) json.getString("sh"));
            }
        }
        return obj;
    }

    /**
     * Streams one JSON object into a fresh unmanaged model and then copies it into the Realm;
     * unlike the JSONObject path it never looks for an existing row, and names it does not know
     * are skipped.
     */
    @SuppressWarnings("cast")
    public static me.jalnerel.jalnerel.models.CacheAuroraServiceInfo createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        // A plain model instance, not this proxy class, so the setters only fill fields in memory
        // and the primary-key rule of this class does not apply to serviceName here.
        me.jalnerel.jalnerel.models.CacheAuroraServiceInfo obj = new me.jalnerel.jalnerel.models.CacheAuroraServiceInfo();
        final me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) obj;
        boolean foundPrimaryKey = false;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("serviceName")) {
                // A null token has to be consumed with skipValue before moving on, otherwise the
                // next nextName call would find the null value still pending.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$serviceName((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$serviceName(null);
                }
                // Set for an explicit null too, so {"serviceName":null} passes the check below and
                // is copied with a null key.
                foundPrimaryKey = true;
            } else if (name.equals("inet4AddressIp")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$inet4AddressIp((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$inet4AddressIp(null);
                }
            } else if (name.equals("inet6AddressIp")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$inet6AddressIp((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$inet6AddressIp(null);
                }
            } else if (name.equals("id")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$id((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$id(null);
                }
            } else if (name.equals("md")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$md((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$md(null);
                }
            } else if (name.equals("sf")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$sf((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$sf(null);
                }
            } else if (name.equals("cHash")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$cHash((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$cHash(null);
                }
            } else if (name.equals("sHash")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$sHash((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$sHash(null);
                }
            } else if (name.equals("ci")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$ci((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$ci(null);
                }
            } else if (name.equals("ff")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$ff((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$ff(null);
                }
            } else if (name.equals("sh")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$sh((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$sh(null);
                }
            } else {
                // Any name outside the eleven properties is consumed and ignored, so extra JSON
                // fields do not stop the parse.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only after the whole object is read, so the key may appear at any position in
        // the JSON.
        if (!foundPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'serviceName'.");
        }
        // copyToRealm rather than an update variant, so this path does not merge into a row
        // already holding the same key; the managed copy is returned, not obj.
        return realm.copyToRealm(obj);
    }

    /**
     * Produces an unmanaged copy of a managed object within a depth limit; since every property is
     * a string, one call copies all values and nothing recurses.
     */
    public static me.jalnerel.jalnerel.models.CacheAuroraServiceInfo createDetachedCopy(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // Example: currentDepth 2 with maxDepth 1 returns null, and a null source also returns
        // null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // The cache is keyed by the source object, and each entry remembers the shallowest depth
        // at which its copy was filled.
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        me.jalnerel.jalnerel.models.CacheAuroraServiceInfo unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new me.jalnerel.jalnerel.models.CacheAuroraServiceInfo();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // Example: cached at depth 1 and reached again at depth 2, 2 >= 1 so the cached
                // copy is returned; cached at depth 3 and reached at depth 1, the same copy is
                // refilled below and minDepth drops to 1.
                return (me.jalnerel.jalnerel.models.CacheAuroraServiceInfo) cachedObject.object;
            }
            unmanagedObject = (me.jalnerel.jalnerel.models.CacheAuroraServiceInfo) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface unmanagedCopy = (me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) unmanagedObject;
        me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface realmSource = (me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) realmObject;
        // Each getter reads the managed row with its validity check and each setter fills a plain
        // field on the copy; serviceName can be set here because the copy is not a proxy.
        unmanagedCopy.realmSet$serviceName(realmSource.realmGet$serviceName());
        unmanagedCopy.realmSet$inet4AddressIp(realmSource.realmGet$inet4AddressIp());
        unmanagedCopy.realmSet$inet6AddressIp(realmSource.realmGet$inet6AddressIp());
        unmanagedCopy.realmSet$id(realmSource.realmGet$id());
        unmanagedCopy.realmSet$md(realmSource.realmGet$md());
        unmanagedCopy.realmSet$sf(realmSource.realmGet$sf());
        unmanagedCopy.realmSet$cHash(realmSource.realmGet$cHash());
        unmanagedCopy.realmSet$sHash(realmSource.realmGet$sHash());
        unmanagedCopy.realmSet$ci(realmSource.realmGet$ci());
        unmanagedCopy.realmSet$ff(realmSource.realmGet$ff());
        unmanagedCopy.realmSet$sh(realmSource.realmGet$sh());

        return unmanagedObject;
    }

    /**
     * Overwrites every column of an existing row with newObject's values, nulls included, through
     * one builder call; the returned object is the proxy passed in as realmObject, which now reads
     * the new values. The flags set is handed to the builder and governs how the write is applied.
     */
    static me.jalnerel.jalnerel.models.CacheAuroraServiceInfo update(Realm realm, CacheAuroraServiceInfoColumnInfo columnInfo, me.jalnerel.jalnerel.models.CacheAuroraServiceInfo realmObject, me.jalnerel.jalnerel.models.CacheAuroraServiceInfo newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface realmObjectTarget = (me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) realmObject;
        me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface realmObjectSource = (me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) newObject;
        Table table = realm.getTable(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // The key is written as well; because the row was found by this same value, it stays
        // unchanged.
        builder.addString(columnInfo.serviceNameColKey, realmObjectSource.realmGet$serviceName());
        builder.addString(columnInfo.inet4AddressIpColKey, realmObjectSource.realmGet$inet4AddressIp());
        builder.addString(columnInfo.inet6AddressIpColKey, realmObjectSource.realmGet$inet6AddressIp());
        builder.addString(columnInfo.idColKey, realmObjectSource.realmGet$id());
        builder.addString(columnInfo.mdColKey, realmObjectSource.realmGet$md());
        builder.addString(columnInfo.sfColKey, realmObjectSource.realmGet$sf());
        builder.addString(columnInfo.cHashColKey, realmObjectSource.realmGet$cHash());
        builder.addString(columnInfo.sHashColKey, realmObjectSource.realmGet$sHash());
        builder.addString(columnInfo.ciColKey, realmObjectSource.realmGet$ci());
        builder.addString(columnInfo.ffColKey, realmObjectSource.realmGet$ff());
        builder.addString(columnInfo.shColKey, realmObjectSource.realmGet$sh());
        // Nothing reaches the row until this call; the addString lines above only collect values
        // in the builder.
        builder.updateExistingObject();
        return realmObject;
    }

    /**
     * Binds a new proxy to row through the thread context with acceptDefaultValue false, so
     * defaults run during construction do not overwrite the cells the builder has just stored.
     */
    private static io.realm.me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class), false, Collections.<String> emptyList());
        io.realm.me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy proxyObject = new io.realm.me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy();
        objectContext.clear();
        return proxyObject;
    }

    /**
     * Returns a managed counterpart of object: the object itself if a Realm at the same path
     * already manages it, the cached result if this operation already handled it, an updated
     * existing row when update is true and the key matches, or a newly created row otherwise.
     */
    public static me.jalnerel.jalnerel.models.CacheAuroraServiceInfo copyOrUpdate(Realm realm, CacheAuroraServiceInfoColumnInfo columnInfo, me.jalnerel.jalnerel.models.CacheAuroraServiceInfo object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Frozen objects skip this shortcut and go on to the copy or update below.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
            if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm otherRealm = ((RealmObjectProxy) cachedRealmObject).realmGet$proxyState().getRealm$realm();
                // Tested before the path comparison, so an object from another thread is rejected
                // even when it belongs to the same file.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps source objects to the proxies produced during one operation, so an object
        // met twice yields only one row.
        RealmObjectProxy cachedRealmObject = (RealmObjectProxy) cache.get(object);
        if (cachedRealmObject != null) {
            return (me.jalnerel.jalnerel.models.CacheAuroraServiceInfo) cachedRealmObject;
        }

        me.jalnerel.jalnerel.models.CacheAuroraServiceInfo realmObject = null;
        // Drops to false when no row carries the key, which sends the call to copy instead of
        // update.
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
            long pkColumnKey = columnInfo.serviceNameColKey;
            long rowIndex = Table.NO_MATCH;
            // A null key is searched with findFirstNull, matching the nullable primary key
            // declared in the schema.
            String value = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$serviceName();
            if (value == null) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, value);
            }
            if (rowIndex == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new io.realm.me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy();
                    // Cached before update runs, so a later encounter of the same object in this
                    // operation returns this proxy.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // Example: update true and key "a" found, update rewrites row "a"; update true and key
        // absent, copy creates a row; update false, copy is chosen without any lookup.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row from newObject's eleven values in one builder call and wraps it in a proxy
     * cached under newObject.
     */
    public static me.jalnerel.jalnerel.models.CacheAuroraServiceInfo copy(Realm realm, CacheAuroraServiceInfoColumnInfo columnInfo, me.jalnerel.jalnerel.models.CacheAuroraServiceInfo newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Prevents a second row for an object already copied earlier in the same operation.
        RealmObjectProxy cachedRealmObject = (RealmObjectProxy) cache.get(newObject);
        if (cachedRealmObject != null) {
            return (me.jalnerel.jalnerel.models.CacheAuroraServiceInfo) cachedRealmObject;
        }

        me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface realmObjectSource = (me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) newObject;

        Table table = realm.getTable(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.serviceNameColKey, realmObjectSource.realmGet$serviceName());
        builder.addString(columnInfo.inet4AddressIpColKey, realmObjectSource.realmGet$inet4AddressIp());
        builder.addString(columnInfo.inet6AddressIpColKey, realmObjectSource.realmGet$inet6AddressIp());
        builder.addString(columnInfo.idColKey, realmObjectSource.realmGet$id());
        builder.addString(columnInfo.mdColKey, realmObjectSource.realmGet$md());
        builder.addString(columnInfo.sfColKey, realmObjectSource.realmGet$sf());
        builder.addString(columnInfo.cHashColKey, realmObjectSource.realmGet$cHash());
        builder.addString(columnInfo.sHashColKey, realmObjectSource.realmGet$sHash());
        builder.addString(columnInfo.ciColKey, realmObjectSource.realmGet$ci());
        builder.addString(columnInfo.ffColKey, realmObjectSource.realmGet$ff());
        builder.addString(columnInfo.shColKey, realmObjectSource.realmGet$sh());

        // The row is created with all values at once, the key included, which the key's setter
        // would refuse once the proxy exists.
        io.realm.me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy realmObjectCopy = newProxyInstance(realm, builder.createNewObject());
        cache.put(newObject, realmObjectCopy);
        return realmObjectCopy;
    }

    /**
     * Writes one object by direct native calls without making a proxy and returns the row's object
     * key; a row already holding the same key is not reused.
     */
    public static long insert(Realm realm, me.jalnerel.jalnerel.models.CacheAuroraServiceInfo object, Map<RealmModel, Long> cache) {
        // An object already managed by a Realm at the same path is not rewritten; its current
        // object key is returned as is.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
        long tableNativePtr = table.getNativePtr();
        // Keys come from the opened schema so the native writes below hit the right columns.
        CacheAuroraServiceInfoColumnInfo columnInfo = (CacheAuroraServiceInfoColumnInfo) realm.getSchema().getColumnInfo(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
        long pkColumnKey = columnInfo.serviceNameColKey;
        me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object;
        String primaryKeyValue = objProxy.realmGet$serviceName();
        long rowIndex = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            // rowIndex is passed as the row's object key in every write below, whichever branch
            // produced it.
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        if (rowIndex == Table.NO_MATCH) {
            // The key is written at row creation, and the returned value becomes the target of the
            // column writes that follow.
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            // Example: inserting two distinct objects both keyed "a" creates the row for the first
            // and takes this branch for the second.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Recorded before the column writes, so other inserts in the same batch that meet this
        // object find its row.
        cache.put(object, rowIndex);
        String realmGet$inet4AddressIp = objProxy.realmGet$inet4AddressIp();
        // Null values are skipped rather than written because the row was just created and holds
        // no earlier value to clear; the final false marks each write as not a default.
        if (realmGet$inet4AddressIp != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.inet4AddressIpColKey, rowIndex, realmGet$inet4AddressIp, false);
        }
        String realmGet$inet6AddressIp = objProxy.realmGet$inet6AddressIp();
        if (realmGet$inet6AddressIp != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.inet6AddressIpColKey, rowIndex, realmGet$inet6AddressIp, false);
        }
        String realmGet$id = objProxy.realmGet$id();
        if (realmGet$id != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.idColKey, rowIndex, realmGet$id, false);
        }
        String realmGet$md = objProxy.realmGet$md();
        if (realmGet$md != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.mdColKey, rowIndex, realmGet$md, false);
        }
        String realmGet$sf = objProxy.realmGet$sf();
        if (realmGet$sf != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.sfColKey, rowIndex, realmGet$sf, false);
        }
        String realmGet$cHash = objProxy.realmGet$cHash();
        if (realmGet$cHash != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.cHashColKey, rowIndex, realmGet$cHash, false);
        }
        String realmGet$sHash = objProxy.realmGet$sHash();
        if (realmGet$sHash != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.sHashColKey, rowIndex, realmGet$sHash, false);
        }
        String realmGet$ci = objProxy.realmGet$ci();
        if (realmGet$ci != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.ciColKey, rowIndex, realmGet$ci, false);
        }
        String realmGet$ff = objProxy.realmGet$ff();
        if (realmGet$ff != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.ffColKey, rowIndex, realmGet$ff, false);
        }
        String realmGet$sh = objProxy.realmGet$sh();
        if (realmGet$sh != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.shColKey, rowIndex, realmGet$sh, false);
        }
        return rowIndex;
    }

    /**
     * Batch form of insert: the table, native pointer and column keys are resolved once, then each
     * element goes through the same find, create and write steps as the single-object version.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
        long tableNativePtr = table.getNativePtr();
        CacheAuroraServiceInfoColumnInfo columnInfo = (CacheAuroraServiceInfoColumnInfo) realm.getSchema().getColumnInfo(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
        long pkColumnKey = columnInfo.serviceNameColKey;
        me.jalnerel.jalnerel.models.CacheAuroraServiceInfo object = null;
        while (objects.hasNext()) {
            object = (me.jalnerel.jalnerel.models.CacheAuroraServiceInfo) objects.next();
            // Elements already written earlier in this call or in an enclosing one are skipped, so
            // a repeated instance gets neither a second lookup nor a second row.
            if(cache.containsKey(object)) {
                continue;
            }
            // A same-path managed object is not rewritten, but its key is still recorded so later
            // cache lookups find it.
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                continue;
            }
            String primaryKeyValue = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$serviceName();
            long rowIndex = Table.NO_MATCH;
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
            }
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            } else {
                // Example: two distinct instances in the iterator both keyed "a"; the first
                // creates the row and the second lands here.
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
            }
            cache.put(object, rowIndex);
            String realmGet$inet4AddressIp = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$inet4AddressIp();
            if (realmGet$inet4AddressIp != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.inet4AddressIpColKey, rowIndex, realmGet$inet4AddressIp, false);
            }
            String realmGet$inet6AddressIp = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$inet6AddressIp();
            if (realmGet$inet6AddressIp != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.inet6AddressIpColKey, rowIndex, realmGet$inet6AddressIp, false);
            }
            String realmGet$id = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$id();
            if (realmGet$id != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.idColKey, rowIndex, realmGet$id, false);
            }
            String realmGet$md = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$md();
            if (realmGet$md != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.mdColKey, rowIndex, realmGet$md, false);
            }
            String realmGet$sf = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$sf();
            if (realmGet$sf != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.sfColKey, rowIndex, realmGet$sf, false);
            }
            String realmGet$cHash = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$cHash();
            if (realmGet$cHash != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.cHashColKey, rowIndex, realmGet$cHash, false);
            }
            String realmGet$sHash = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$sHash();
            if (realmGet$sHash != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.sHashColKey, rowIndex, realmGet$sHash, false);
            }
            String realmGet$ci = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$ci();
            if (realmGet$ci != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.ciColKey, rowIndex, realmGet$ci, false);
            }
            String realmGet$ff = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$ff();
            if (realmGet$ff != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.ffColKey, rowIndex, realmGet$ff, false);
            }
            String realmGet$sh = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$sh();
            if (realmGet$sh != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.shColKey, rowIndex, realmGet$sh, false);
            }
        }
    }

    /**
     * Same shape as insert, except that a row already holding the key is reused and every column
     * is rewritten, nulls included.
     */
    public static long insertOrUpdate(Realm realm, me.jalnerel.jalnerel.models.CacheAuroraServiceInfo object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
        long tableNativePtr = table.getNativePtr();
        CacheAuroraServiceInfoColumnInfo columnInfo = (CacheAuroraServiceInfoColumnInfo) realm.getSchema().getColumnInfo(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
        long pkColumnKey = columnInfo.serviceNameColKey;
        me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object;
        String primaryKeyValue = objProxy.realmGet$serviceName();
        long rowIndex = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // Only a missing key creates a row; a match is written over in place, so no duplicate-key
        // branch exists here.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        cache.put(object, rowIndex);
        String realmGet$inet4AddressIp = objProxy.realmGet$inet4AddressIp();
        if (realmGet$inet4AddressIp != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.inet4AddressIpColKey, rowIndex, realmGet$inet4AddressIp, false);
        } else {
            // Nulls are written explicitly because the row may be old: a stored inet4AddressIp of
            // "x" with an incoming null ends as null here, whereas insert only ever writes to
            // fresh rows and can skip nulls.
            Table.nativeSetNull(tableNativePtr, columnInfo.inet4AddressIpColKey, rowIndex, false);
        }
        String realmGet$inet6AddressIp = objProxy.realmGet$inet6AddressIp();
        if (realmGet$inet6AddressIp != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.inet6AddressIpColKey, rowIndex, realmGet$inet6AddressIp, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.inet6AddressIpColKey, rowIndex, false);
        }
        String realmGet$id = objProxy.realmGet$id();
        if (realmGet$id != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.idColKey, rowIndex, realmGet$id, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.idColKey, rowIndex, false);
        }
        String realmGet$md = objProxy.realmGet$md();
        if (realmGet$md != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.mdColKey, rowIndex, realmGet$md, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.mdColKey, rowIndex, false);
        }
        String realmGet$sf = objProxy.realmGet$sf();
        if (realmGet$sf != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.sfColKey, rowIndex, realmGet$sf, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.sfColKey, rowIndex, false);
        }
        String realmGet$cHash = objProxy.realmGet$cHash();
        if (realmGet$cHash != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.cHashColKey, rowIndex, realmGet$cHash, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.cHashColKey, rowIndex, false);
        }
        String realmGet$sHash = objProxy.realmGet$sHash();
        if (realmGet$sHash != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.sHashColKey, rowIndex, realmGet$sHash, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.sHashColKey, rowIndex, false);
        }
        String realmGet$ci = objProxy.realmGet$ci();
        if (realmGet$ci != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.ciColKey, rowIndex, realmGet$ci, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.ciColKey, rowIndex, false);
        }
        String realmGet$ff = objProxy.realmGet$ff();
        if (realmGet$ff != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.ffColKey, rowIndex, realmGet$ff, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.ffColKey, rowIndex, false);
        }
        String realmGet$sh = objProxy.realmGet$sh();
        if (realmGet$sh != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.shColKey, rowIndex, realmGet$sh, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.shColKey, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate, with table, pointer and keys looked up once before the loop.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
        long tableNativePtr = table.getNativePtr();
        CacheAuroraServiceInfoColumnInfo columnInfo = (CacheAuroraServiceInfoColumnInfo) realm.getSchema().getColumnInfo(me.jalnerel.jalnerel.models.CacheAuroraServiceInfo.class);
        long pkColumnKey = columnInfo.serviceNameColKey;
        me.jalnerel.jalnerel.models.CacheAuroraServiceInfo object = null;
        while (objects.hasNext()) {
            object = (me.jalnerel.jalnerel.models.CacheAuroraServiceInfo) objects.next();
            // The same instance appearing twice is written once, at its first occurrence; distinct
            // instances sharing a key are both written to one row, and the later one's values
            // remain.
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                continue;
            }
            String primaryKeyValue = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$serviceName();
            long rowIndex = Table.NO_MATCH;
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
            }
            if (rowIndex == Table.NO_MATCH) {
                // A row is created only for a key not yet present, including keys created by
                // earlier elements of this same loop.
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            }
            cache.put(object, rowIndex);
            String realmGet$inet4AddressIp = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$inet4AddressIp();
            if (realmGet$inet4AddressIp != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.inet4AddressIpColKey, rowIndex, realmGet$inet4AddressIp, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.inet4AddressIpColKey, rowIndex, false);
            }
            String realmGet$inet6AddressIp = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$inet6AddressIp();
            if (realmGet$inet6AddressIp != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.inet6AddressIpColKey, rowIndex, realmGet$inet6AddressIp, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.inet6AddressIpColKey, rowIndex, false);
            }
            String realmGet$id = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$id();
            if (realmGet$id != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.idColKey, rowIndex, realmGet$id, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.idColKey, rowIndex, false);
            }
            String realmGet$md = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$md();
            if (realmGet$md != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.mdColKey, rowIndex, realmGet$md, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.mdColKey, rowIndex, false);
            }
            String realmGet$sf = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$sf();
            if (realmGet$sf != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.sfColKey, rowIndex, realmGet$sf, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.sfColKey, rowIndex, false);
            }
            String realmGet$cHash = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$cHash();
            if (realmGet$cHash != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.cHashColKey, rowIndex, realmGet$cHash, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.cHashColKey, rowIndex, false);
            }
            String realmGet$sHash = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$sHash();
            if (realmGet$sHash != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.sHashColKey, rowIndex, realmGet$sHash, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.sHashColKey, rowIndex, false);
            }
            String realmGet$ci = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$ci();
            if (realmGet$ci != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.ciColKey, rowIndex, realmGet$ci, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.ciColKey, rowIndex, false);
            }
            String realmGet$ff = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$ff();
            if (realmGet$ff != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.ffColKey, rowIndex, realmGet$ff, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.ffColKey, rowIndex, false);
            }
            String realmGet$sh = ((me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxyInterface) object).realmGet$sh();
            if (realmGet$sh != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.shColKey, rowIndex, realmGet$sh, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.shColKey, rowIndex, false);
            }
        }
    }

    /**
     * Renders every column as {name:value} inside "CacheAuroraServiceInfo = proxy[...]", for
     * example key "a" with all else null gives "CacheAuroraServiceInfo =
     * proxy[{serviceName:a},{inet4AddressIp:null},...,{sh:null}]"; an invalid object prints
     * "Invalid object" instead of reaching the getters.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("CacheAuroraServiceInfo = proxy[");
        stringBuilder.append("{serviceName:");
        // Each value is read twice, once for the null test and once to append, and a null prints
        // as the text null.
        stringBuilder.append(realmGet$serviceName() != null ? realmGet$serviceName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{inet4AddressIp:");
        stringBuilder.append(realmGet$inet4AddressIp() != null ? realmGet$inet4AddressIp() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{inet6AddressIp:");
        stringBuilder.append(realmGet$inet6AddressIp() != null ? realmGet$inet6AddressIp() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id() != null ? realmGet$id() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{md:");
        stringBuilder.append(realmGet$md() != null ? realmGet$md() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sf:");
        stringBuilder.append(realmGet$sf() != null ? realmGet$sf() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{cHash:");
        stringBuilder.append(realmGet$cHash() != null ? realmGet$cHash() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sHash:");
        stringBuilder.append(realmGet$sHash() != null ? realmGet$sHash() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ci:");
        stringBuilder.append(realmGet$ci() != null ? realmGet$ci() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ff:");
        stringBuilder.append(realmGet$ff() != null ? realmGet$ff() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sh:");
        stringBuilder.append(realmGet$sh() != null ? realmGet$sh() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Exposes the binding that the static helpers read to compare a proxy's Realm, path and row.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Built from file path, table name and object key, not from column values, so two proxies on
     * the same row hash alike whatever the cells contain.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into 32 bits by xoring its halves; key 5 contributes 5, and key
        // 2^32 contributes 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only when they share path, frozen state, Realm version, table name and
     * object key; column values are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an unmanaged model holding the same values never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy aCacheAuroraServiceInfo = (me_jalnerel_jalnerel_models_CacheAuroraServiceInfoRealmProxy)o;

        BaseRealm otherRealm = aCacheAuroraServiceInfo.proxyState.getRealm$realm();
        BaseRealm realm = proxyState.getRealm$realm();
        String path1 = realm.getPath();
        String path2 = otherRealm.getPath();
        if (path1 != null ? !path1.equals(path2) : path2 != null) return false;
        if (realm.isFrozen() != otherRealm.isFrozen()) return false;
        // Version IDs must match, so frozen copies of one row taken at different versions compare
        // unequal.
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) return false;

        String tableName1 = proxyState.getRow$realm().getTable().getName();
        String tableName2 = aCacheAuroraServiceInfo.proxyState.getRow$realm().getTable().getName();
        if (tableName1 != null ? !tableName1.equals(tableName2) : tableName2 != null) return false;

        // Same path, version and table still leave the row to check; different object keys mean
        // different rows.
        if (proxyState.getRow$realm().getObjectKey() != aCacheAuroraServiceInfo.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
