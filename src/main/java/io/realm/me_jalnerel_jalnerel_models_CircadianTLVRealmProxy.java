/*
 * Maps the CircadianTLV model onto a Realm table whose nullable string uuid is the primary key and
 * whose other thirteen columns are required integers. A proxy instance is bound to one row.
 * realm$injectObjectContext takes the realm, row and column keys from a construction context,
 * which the factories here fill just before calling the constructor and clear afterwards. The
 * realmGet$/realmSet$ accessors then read and write that row through the keys held in
 * CircadianTLVColumnInfo. The static methods turn JSON objects, JSON streams and unmanaged objects
 * into rows, using a uuid lookup to choose between updating a row, creating one or rejecting a
 * duplicate, and createDetachedCopy turns a row back into a plain object. equals and hashCode go
 * by realm path, table name and object key, not by field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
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

import me.jalnerel.jalnerel.models.CircadianTLV;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends CircadianTLV so that a managed object can be handed out as the model type while its
 * realmGet$/realmSet$ accessors are served from a table row. An instance is usable only once
 * proxyState and columnInfo have been bound.
 */
@SuppressWarnings("all")
public class me_jalnerel_jalnerel_models_CircadianTLVRealmProxy extends CircadianTLV
    implements RealmObjectProxy, me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface {

    /**
     * Holds the column key of each of the fourteen persisted columns, so the accessors can address
     * cells without looking up columns by name on every call.
     */
    static final class CircadianTLVColumnInfo extends ColumnInfo {
        /**
         * Key of the uuid primary-key column. The lookups in createOrUpdateUsingJsonObject,
         * copyOrUpdate, insert and insertOrUpdate search this column.
         */
        long uuidColKey;
        /**
         * The thirteen keys from here down address integer columns, which the accessors read with
         * getLong and narrow to int.
         */
        long explicitRiseTimeColKey;
        long explicitFallTimeColKey;
        long riseRampTimeColKey;
        long fallRampTimeColKey;
        long morningRampTimeColKey;
        long daylightCCTColKey;
        long morningCCTColKey;
        long eveningCCTColKey;
        long daylightColorColKey;
        long morningColorColKey;
        long eveningColorColKey;
        long sunriseOffsetColKey;
        long sunsetOffsetColKey;

        /**
         * Resolves each key by name from the schema entry called CircadianTLV, the same internal
         * name returned by getSimpleClassName and ClassNameHelper.
         */
        CircadianTLVColumnInfo(OsSchemaInfo schemaInfo) {
            // 14 matches the fourteen addColumnDetails calls below and the property count given to
            // the schema builder in createExpectedObjectSchemaInfo. A column added in one of these
            // places has to be added in the others as well.
            super(14);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("CircadianTLV");
            // The Java field name and the stored column name are passed as the same string for
            // every column, so no property is renamed in storage.
            this.uuidColKey = addColumnDetails("uuid", "uuid", objectSchemaInfo);
            this.explicitRiseTimeColKey = addColumnDetails("explicitRiseTime", "explicitRiseTime", objectSchemaInfo);
            this.explicitFallTimeColKey = addColumnDetails("explicitFallTime", "explicitFallTime", objectSchemaInfo);
            this.riseRampTimeColKey = addColumnDetails("riseRampTime", "riseRampTime", objectSchemaInfo);
            this.fallRampTimeColKey = addColumnDetails("fallRampTime", "fallRampTime", objectSchemaInfo);
            this.morningRampTimeColKey = addColumnDetails("morningRampTime", "morningRampTime", objectSchemaInfo);
            this.daylightCCTColKey = addColumnDetails("daylightCCT", "daylightCCT", objectSchemaInfo);
            this.morningCCTColKey = addColumnDetails("morningCCT", "morningCCT", objectSchemaInfo);
            this.eveningCCTColKey = addColumnDetails("eveningCCT", "eveningCCT", objectSchemaInfo);
            this.daylightColorColKey = addColumnDetails("daylightColor", "daylightColor", objectSchemaInfo);
            this.morningColorColKey = addColumnDetails("morningColor", "morningColor", objectSchemaInfo);
            this.eveningColorColKey = addColumnDetails("eveningColor", "eveningColor", objectSchemaInfo);
            this.sunriseOffsetColKey = addColumnDetails("sunriseOffset", "sunriseOffset", objectSchemaInfo);
            this.sunsetOffsetColKey = addColumnDetails("sunsetOffset", "sunsetOffset", objectSchemaInfo);
        }

        /**
         * Copy constructor used by copy(boolean). The base class copies its own state from src
         * with the requested mutability, and copy(src, this) then fills in the fourteen subclass
         * keys, which the base constructor does not set.
         */
        CircadianTLVColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new CircadianTLVColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final CircadianTLVColumnInfo src = (CircadianTLVColumnInfo) rawSrc;
            final CircadianTLVColumnInfo dst = (CircadianTLVColumnInfo) rawDst;
            dst.uuidColKey = src.uuidColKey;
            dst.explicitRiseTimeColKey = src.explicitRiseTimeColKey;
            dst.explicitFallTimeColKey = src.explicitFallTimeColKey;
            dst.riseRampTimeColKey = src.riseRampTimeColKey;
            dst.fallRampTimeColKey = src.fallRampTimeColKey;
            dst.morningRampTimeColKey = src.morningRampTimeColKey;
            dst.daylightCCTColKey = src.daylightCCTColKey;
            dst.morningCCTColKey = src.morningCCTColKey;
            dst.eveningCCTColKey = src.eveningCCTColKey;
            dst.daylightColorColKey = src.daylightColorColKey;
            dst.morningColorColKey = src.morningColorColKey;
            dst.eveningColorColKey = src.eveningColorColKey;
            dst.sunriseOffsetColKey = src.sunriseOffsetColKey;
            dst.sunsetOffsetColKey = src.sunsetOffsetColKey;
        }
    }

    /**
     * Built once when the class is initialised and returned by getExpectedObjectSchemaInfo, so
     * every caller receives this same instance.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Assigned only in realm$injectObjectContext from the construction context. The accessors use
     * its keys to find cells in the bound row.
     */
    private CircadianTLVColumnInfo columnInfo;
    /**
     * Null until realm$injectObjectContext runs. That method relies on this null state to bind the
     * proxy once and to ignore later calls.
     */
    private ProxyState<CircadianTLV> proxyState;

    /**
     * proxyState is assigned nowhere but realm$injectObjectContext, so that method must already
     * have run when this body executes, or the call below throws NullPointerException. Marking
     * construction finished moves the setters from their construction branch to the normal row
     * write, and from then on realmSet$uuid throws.
     */
    me_jalnerel_jalnerel_models_CircadianTLVRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }

        // The factories in this class fill this context with objectContext.set immediately before
        // constructing a proxy and clear it right after, so the values read here belong to that
        // construction.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (CircadianTLVColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<CircadianTLV>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // Every objectContext.set call in this class passes false for this flag, so the proxies
        // they create drop any value their setters receive during construction.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
      }

    @SuppressWarnings("cast")
    public String realmGet$uuid() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.uuidColKey);
    }

    /**
     * During construction the value is dropped, which keeps the key stored when the row was
     * created. After construction any call throws, because a managed object's primary key is
     * fixed. A key therefore has to be supplied on creation, as the factories below do through
     * createObjectInternal, OsObjectBuilder or createRowWithPrimaryKey.
     */
    public void realmSet$uuid(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key is always ignored.
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        // The validity check comes first, so on an invalid realm the caller sees that failure
        // rather than the primary-key message.
        throw new RealmException("Primary key field 'uuid' cannot be changed after object was created.");
      }

    @SuppressWarnings("cast")
    public int realmGet$explicitRiseTime() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.explicitRiseTimeColKey);
    }

    /**
     * There are three paths. During construction the value is ignored unless the context accepted
     * default values; in that case it is written through the table with the default flag set.
     * After construction the realm is checked and the value goes straight into the row. The int
     * widens to long without loss.
     */
    public void realmSet$explicitRiseTime(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // Writes through the table by column key and object key rather than through the row,
            // with true marking the value as a default.
            proxyState.getRow$realm().getTable().setLong(columnInfo.explicitRiseTimeColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.explicitRiseTimeColKey, value);
    }

    /**
     * Same read path as explicitRiseTime, applied to the explicitFallTime column.
     */
    @SuppressWarnings("cast")
    public int realmGet$explicitFallTime() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.explicitFallTimeColKey);
    }

    /**
     * Same three-way branch as realmSet$explicitRiseTime, targeting explicitFallTimeColKey. A
     * write during construction with default values accepted is flagged as a default; a later
     * write is not.
     */
    public void realmSet$explicitFallTime(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.explicitFallTimeColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.explicitFallTimeColKey, value);
    }

    /**
     * Reads riseRampTime. Like the other integer getters, it throws before touching the row when
     * the realm fails checkIfValid.
     */
    @SuppressWarnings("cast")
    public int realmGet$riseRampTime() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.riseRampTimeColKey);
    }

    /**
     * Writes riseRampTime through the same construction-or-row branch. Once construction has
     * finished, the acceptDefaultValue flag no longer affects the write.
     */
    public void realmSet$riseRampTime(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.riseRampTimeColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.riseRampTimeColKey, value);
    }

    /**
     * Reads fallRampTime, narrowing the stored long to int.
     */
    @SuppressWarnings("cast")
    public int realmGet$fallRampTime() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.fallRampTimeColKey);
    }

    /**
     * Writes fallRampTime. During construction without accepted default values, the call returns
     * without touching the table.
     */
    public void realmSet$fallRampTime(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.fallRampTimeColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.fallRampTimeColKey, value);
    }

    /**
     * Reads morningRampTime with the same validity check and narrowing cast.
     */
    @SuppressWarnings("cast")
    public int realmGet$morningRampTime() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.morningRampTimeColKey);
    }

    /**
     * Writes morningRampTime. The value is set on the row only after construction has been marked
     * finished or when default values are accepted.
     */
    public void realmSet$morningRampTime(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.morningRampTimeColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.morningRampTimeColKey, value);
    }

    /**
     * Reads daylightCCT from its integer column.
     */
    @SuppressWarnings("cast")
    public int realmGet$daylightCCT() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.daylightCCTColKey);
    }

    /**
     * Writes daylightCCT using the same branch as the other integer setters. Outside construction,
     * every call first runs checkIfValid.
     */
    public void realmSet$daylightCCT(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.daylightCCTColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.daylightCCTColKey, value);
    }

    /**
     * Reads morningCCT from its integer column.
     */
    @SuppressWarnings("cast")
    public int realmGet$morningCCT() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.morningCCTColKey);
    }

    /**
     * Writes morningCCT. A construction-time write goes through the table with the default flag,
     * and a later write goes through the row.
     */
    public void realmSet$morningCCT(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.morningCCTColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.morningCCTColKey, value);
    }

    /**
     * Reads eveningCCT from its integer column.
     */
    @SuppressWarnings("cast")
    public int realmGet$eveningCCT() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.eveningCCTColKey);
    }

    /**
     * Writes eveningCCT following the same construction-or-row branch.
     */
    public void realmSet$eveningCCT(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.eveningCCTColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.eveningCCTColKey, value);
    }

    /**
     * Reads daylightColor. A stored value is narrowed to int, so it comes back exactly as an int
     * setter wrote it.
     */
    @SuppressWarnings("cast")
    public int realmGet$daylightColor() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.daylightColorColKey);
    }

    /**
     * Writes daylightColor; the int widens to long, so a negative value such as -1 is stored and
     * read back unchanged.
     */
    public void realmSet$daylightColor(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.daylightColorColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.daylightColorColKey, value);
    }

    /**
     * Reads morningColor from its integer column.
     */
    @SuppressWarnings("cast")
    public int realmGet$morningColor() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.morningColorColKey);
    }

    /**
     * Writes morningColor with the same three-way branch.
     */
    public void realmSet$morningColor(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.morningColorColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.morningColorColKey, value);
    }

    /**
     * Reads eveningColor from its integer column.
     */
    @SuppressWarnings("cast")
    public int realmGet$eveningColor() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.eveningColorColKey);
    }

    /**
     * Writes eveningColor with the same three-way branch.
     */
    public void realmSet$eveningColor(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.eveningColorColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.eveningColorColKey, value);
    }

    /**
     * Reads sunriseOffset. Being a plain int column, it keeps negative values as written.
     */
    @SuppressWarnings("cast")
    public int realmGet$sunriseOffset() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.sunriseOffsetColKey);
    }

    /**
     * Writes sunriseOffset. During construction the value is kept only if the context accepted
     * default values.
     */
    public void realmSet$sunriseOffset(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.sunriseOffsetColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.sunriseOffsetColKey, value);
    }

    /**
     * Reads sunsetOffset from its integer column.
     */
    @SuppressWarnings("cast")
    public int realmGet$sunsetOffset() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.sunsetOffsetColKey);
    }

    /**
     * Writes sunsetOffset, the last of the thirteen integer setters, with the same branch.
     */
    public void realmSet$sunsetOffset(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            proxyState.getRow$realm().getTable().setLong(columnInfo.sunsetOffsetColKey, proxyState.getRow$realm().getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.sunsetOffsetColKey, value);
    }

    /**
     * Describes the table this proxy expects: 14 persisted properties and 0 computed ones. In each
     * addPersistedProperty call the three flags are primary key, indexed and required, so uuid is
     * a nullable string primary key and every integer column is required. This is why the JSON
     * readers reject null for the integers but accept it for uuid.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("CircadianTLV", 14, 0);
        builder.addPersistedProperty("uuid", RealmFieldType.STRING, true, false, false);
        builder.addPersistedProperty("explicitRiseTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("explicitFallTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("riseRampTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("fallRampTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("morningRampTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("daylightCCT", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("morningCCT", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("eveningCCT", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("daylightColor", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("morningColor", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("eveningColor", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("sunriseOffset", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("sunsetOffset", RealmFieldType.INTEGER, false, false, true);
        return builder.build();
    }

    /**
     * Returns the instance built once at class initialisation rather than a new one per call.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Resolves column keys against a live schema. The result is the object that the accessors and
     * factories cast to CircadianTLVColumnInfo.
     */
    public static CircadianTLVColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new CircadianTLVColumnInfo(schemaInfo);
    }

    /**
     * Internal table name, matching the name used by the schema builder, the column info lookup
     * and ClassNameHelper.
     */
    public static String getSimpleClassName() {
        return "CircadianTLV";
    }

    /**
     * Exposes the same internal name as a compile-time constant.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "CircadianTLV";
    }

    @SuppressWarnings("cast")
    public static CircadianTLV createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Empty list, so no field is excluded when a new object is created.
        final List<String> excludeFields = Collections.<String> emptyList();
        me_jalnerel_jalnerel_models_CircadianTLVRealmProxy obj = null;
        if (update) {
            Table table = realm.getTable(CircadianTLV.class);
            long pkColumnKey = ((CircadianTLVColumnInfo) realm.getSchema().getColumnInfo(CircadianTLV.class)).uuidColKey;
            long rowIndex = Table.NO_MATCH;
            // org.json's isNull is also true when the key is absent. So with update set, a json
            // without uuid is matched against the row whose key is null, and if one exists it is
            // updated without reaching the missing-key check below.
            if (json.isNull("uuid")) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, json.getString("uuid"));
            }
            if (rowIndex != Table.NO_MATCH) {
                // Binds the found row through the construction context. Clearing it in finally
                // keeps this row from being picked up by the next proxy constructed, even if this
                // construction throws.
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(CircadianTLV.class), false, Collections.<String> emptyList());
                    obj = new me_jalnerel_jalnerel_models_CircadianTLVRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        if (obj == null) {
            // Reached when update is false or no row matched. has is false only for an absent key,
            // so an explicit "uuid": null passes and creates the object with a null key.
            if (!json.has("uuid")) {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
            }
            // The key is passed on creation because realmSet$uuid cannot set it afterwards. A null
            // json value and a string value take separate calls only to pass null or the string.
            obj = json.isNull("uuid") ? (me_jalnerel_jalnerel_models_CircadianTLVRealmProxy) realm.createObjectInternal(CircadianTLV.class, null, true, excludeFields) : (me_jalnerel_jalnerel_models_CircadianTLVRealmProxy) realm.createObjectInternal(CircadianTLV.class, json.getString("uuid"), true, excludeFields);
        }

        // Setters are called through the proxy interface so each value goes through the row-backed
        // realmSet$ methods above.
        final me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) obj;
        // Fields are applied in this fixed order, not in json's order. Example:
        // {"uuid":"a","explicitRiseTime":5,"riseRampTime":null} writes 5 to explicitRiseTime and
        // then throws at riseRampTime, leaving every column after it untouched.
        if (json.has("explicitRiseTime")) {
            if (json.isNull("explicitRiseTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'explicitRiseTime' to null.");
            } else {
                // getInt converts a numeric value with intValue, so 7.9 is stored as 7, and a
                // non-numeric value makes it throw JSONException. The extra (int) cast changes
                // nothing.
                objProxy.realmSet$explicitRiseTime((int) json.getInt("explicitRiseTime"));
            }
        }
        // explicitFallTime follows the same rule: absent means unchanged, null throws, and a
        // number is written.
        if (json.has("explicitFallTime")) {
            if (json.isNull("explicitFallTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'explicitFallTime' to null.");
            } else {
                objProxy.realmSet$explicitFallTime((int) json.getInt("explicitFallTime"));
            }
        }
        if (json.has("riseRampTime")) {
            if (json.isNull("riseRampTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'riseRampTime' to null.");
            } else {
                objProxy.realmSet$riseRampTime((int) json.getInt("riseRampTime"));
            }
        }
        if (json.has("fallRampTime")) {
            if (json.isNull("fallRampTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'fallRampTime' to null.");
            } else {
                objProxy.realmSet$fallRampTime((int) json.getInt("fallRampTime"));
            }
        }
        if (json.has("morningRampTime")) {
            if (json.isNull("morningRampTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'morningRampTime' to null.");
            } else {
                objProxy.realmSet$morningRampTime((int) json.getInt("morningRampTime"));
            }
        }
        // The CCT and color columns use the identical rule. A missing key leaves whatever the row
        // already holds in that column.
        if (json.has("daylightCCT")) {
            if (json.isNull("daylightCCT")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'daylightCCT' to null.");
            } else {
                objProxy.realmSet$daylightCCT((int) json.getInt("daylightCCT"));
            }
        }
        if (json.has("morningCCT")) {
            if (json.isNull("morningCCT")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'morningCCT' to null.");
            } else {
                objProxy.realmSet$morningCCT((int) json.getInt("morningCCT"));
            }
        }
        if (json.has("eveningCCT")) {
            if (json.isNull("eveningCCT")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'eveningCCT' to null.");
            } else {
                objProxy.realmSet$eveningCCT((int) json.getInt("eveningCCT"));
            }
        }
        if (json.has("daylightColor")) {
            if (json.isNull("daylightColor")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'daylightColor' to null.");
            } else {
                objProxy.realmSet$daylightColor((int) json.getInt("daylightColor"));
            }
        }
        if (json.has("morningColor")) {
            if (json.isNull("morningColor")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'morningColor' to null.");
            } else {
                objProxy.realmSet$morningColor((int) json.getInt("morningColor"));
            }
        }
        if (json.has("eveningColor")) {
            if (json.isNull("eveningColor")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'eveningColor' to null.");
            } else {
                objProxy.realmSet$eveningColor((int) json.getInt("eveningColor"));
            }
        }
        // The offset columns are plain ints, so a value such as -30 is passed through getInt and
        // stored unchanged.
        if (json.has("sunriseOffset")) {
            if (json.isNull("sunriseOffset")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'sunriseOffset' to null.");
            } else {
                objProxy.realmSet$sunriseOffset((int) json.getInt("sunriseOffset"));
            }
        }
        if (json.has("sunsetOffset")) {
            if (json.isNull("sunsetOffset")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'sunsetOffset' to null.");
            } else {
                objProxy.realmSet$sunsetOffset((int) json.getInt("sunsetOffset"));
            }
        }
        // Returns the proxy bound either to the matched row or to the newly created one. It never
        // returns an unmanaged object.
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a plain CircadianTLV and only then copies it into
     * the realm, so a parse failure leaves the realm untouched. Unlike
     * createOrUpdateUsingJsonObject, it does not look up an existing row; how a duplicate uuid is
     * handled depends on copyToRealm.
     */
    @SuppressWarnings("cast")
    public static CircadianTLV createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // obj is a plain CircadianTLV, not this proxy class, so its realmSet$ calls go to the
        // model's own implementation rather than to the row-backed ones above.
        final CircadianTLV obj = new CircadianTLV();
        final me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) obj;
        reader.beginObject();
        // Set whether uuid holds a string or null, so the check after the loop fails only when the
        // key is missing.
        boolean hasUuid = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("uuid")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$uuid((String) reader.nextString());
                } else {
                    // skipValue consumes the null token; without it, the next nextName call would
                    // meet a value where it expects a name.
                    reader.skipValue();
                    objProxy.realmSet$uuid(null);
                }
                hasUuid = true;
            } else if (name.equals("explicitRiseTime")) {
                // Null is rejected because the column is required. The exception leaves the loop,
                // so copyToRealm is never reached and nothing is written.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'explicitRiseTime' to null.");
                } else {
                    // nextInt throws NumberFormatException for a number that is not an exact int,
                    // such as 1.5 or 3000000000, instead of truncating it the way org.json's
                    // getInt does.
                    objProxy.realmSet$explicitRiseTime((int) reader.nextInt());
                }
            } else if (name.equals("explicitFallTime")) {
                // explicitFallTime and the remaining integer names below use the same
                // null-rejecting, exact-int reading.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'explicitFallTime' to null.");
                } else {
                    objProxy.realmSet$explicitFallTime((int) reader.nextInt());
                }
            } else if (name.equals("riseRampTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'riseRampTime' to null.");
                } else {
                    objProxy.realmSet$riseRampTime((int) reader.nextInt());
                }
            } else if (name.equals("fallRampTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'fallRampTime' to null.");
                } else {
                    objProxy.realmSet$fallRampTime((int) reader.nextInt());
                }
            } else if (name.equals("morningRampTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'morningRampTime' to null.");
                } else {
                    objProxy.realmSet$morningRampTime((int) reader.nextInt());
                }
            } else if (name.equals("daylightCCT")) {
                // The CCT fields accept only exact int tokens, like the fields above.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'daylightCCT' to null.");
                } else {
                    objProxy.realmSet$daylightCCT((int) reader.nextInt());
                }
            } else if (name.equals("morningCCT")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'morningCCT' to null.");
                } else {
                    objProxy.realmSet$morningCCT((int) reader.nextInt());
                }
            } else if (name.equals("eveningCCT")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'eveningCCT' to null.");
                } else {
                    objProxy.realmSet$eveningCCT((int) reader.nextInt());
                }
            } else if (name.equals("daylightColor")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'daylightColor' to null.");
                } else {
                    objProxy.realmSet$daylightColor((int) reader.nextInt());
                }
            } else if (name.equals("morningColor")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'morningColor' to null.");
                } else {
                    objProxy.realmSet$morningColor((int) reader.nextInt());
                }
            } else if (name.equals("eveningColor")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'eveningColor' to null.");
                } else {
                    objProxy.realmSet$eveningColor((int) reader.nextInt());
                }
            } else if (name.equals("sunriseOffset")) {
                // The offsets accept negative ints such as -30; nextInt reads them unchanged.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'sunriseOffset' to null.");
                } else {
                    objProxy.realmSet$sunriseOffset((int) reader.nextInt());
                }
            } else if (name.equals("sunsetOffset")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'sunsetOffset' to null.");
                } else {
                    objProxy.realmSet$sunsetOffset((int) reader.nextInt());
                }
            } else {
                // Unknown names are skipped together with their whole value, including nested
                // objects and arrays.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only after the whole object has been consumed, so a missing uuid is reported
        // after every other field has been read.
        if (!hasUuid) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
        }
        // The result is the managed copy returned by copyToRealm; obj itself stays unmanaged.
        return realm.copyToRealm(obj);
    }

    /**
     * Wraps an existing row in a new proxy by filling the construction context, constructing, and
     * then clearing it. copy calls this right after createNewObject. It uses the schema's own
     * column info rather than the instance copy received.
     */
    private static me_jalnerel_jalnerel_models_CircadianTLVRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(CircadianTLV.class), false, Collections.<String> emptyList());
        me_jalnerel_jalnerel_models_CircadianTLVRealmProxy obj = new me_jalnerel_jalnerel_models_CircadianTLVRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * Returns the managed counterpart of object. A non-frozen proxy from another thread is
     * rejected, one already in this realm's file is returned unchanged, and a cache hit returns
     * the earlier result. With update set and a row holding the same uuid, that row is wrapped and
     * overwritten by update; otherwise copy creates a new row.
     */
    public static CircadianTLV copyOrUpdate(Realm realm, CircadianTLVColumnInfo columnInfo, CircadianTLV object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy proxy = (RealmObjectProxy) object;
            final BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
            // Threads are compared before paths, so a proxy from another thread is rejected even
            // when it belongs to the same file.
            if (otherRealm != null && otherRealm.threadId != realm.threadId) {
                throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
            }
            // A matching path means object already lives in this realm, so it is returned without
            // copying. Frozen proxies skip both checks and are copied like unmanaged objects.
            if (otherRealm != null && otherRealm.getPath().equals(realm.getPath())) {
                return object;
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps each source object to the proxy created for it during this operation, so
        // the same source met twice ends up as one row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (CircadianTLV) cachedRealmObject;
        }

        CircadianTLV realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(CircadianTLV.class);
            long pkColumnKey = columnInfo.uuidColKey;
            long rowIndex = Table.NO_MATCH;
            String value = ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) object).realmGet$uuid();
            // A null uuid matches the first row whose key is null, in line with the nullable
            // primary key.
            if (value == null) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, value);
            }
            if (rowIndex == Table.NO_MATCH) {
                // With no existing row, copy creates one; it still receives the caller's update
                // flag.
                canUpdate = false;
            } else {
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new me_jalnerel_jalnerel_models_CircadianTLVRealmProxy();
                    // Cached before update runs, so from now on the source maps to this proxy.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row from newObject's values and returns a proxy bound to it. A source already
     * in the cache returns its earlier proxy instead of producing a second row.
     */
    public static CircadianTLV copy(Realm realm, CircadianTLVColumnInfo columnInfo, CircadianTLV newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (CircadianTLV) cachedRealmObject;
        }

        me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface realmObjectCopy = (me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) newObject;

        Table table = realm.getTable(CircadianTLV.class);
        // The builder only collects values until createNewObject is called below, and that call
        // creates the row.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.uuidColKey, realmObjectCopy.realmGet$uuid());
        builder.addInteger(columnInfo.explicitRiseTimeColKey, realmObjectCopy.realmGet$explicitRiseTime());
        builder.addInteger(columnInfo.explicitFallTimeColKey, realmObjectCopy.realmGet$explicitFallTime());
        builder.addInteger(columnInfo.riseRampTimeColKey, realmObjectCopy.realmGet$riseRampTime());
        builder.addInteger(columnInfo.fallRampTimeColKey, realmObjectCopy.realmGet$fallRampTime());
        builder.addInteger(columnInfo.morningRampTimeColKey, realmObjectCopy.realmGet$morningRampTime());
        builder.addInteger(columnInfo.daylightCCTColKey, realmObjectCopy.realmGet$daylightCCT());
        builder.addInteger(columnInfo.morningCCTColKey, realmObjectCopy.realmGet$morningCCT());
        builder.addInteger(columnInfo.eveningCCTColKey, realmObjectCopy.realmGet$eveningCCT());
        builder.addInteger(columnInfo.daylightColorColKey, realmObjectCopy.realmGet$daylightColor());
        builder.addInteger(columnInfo.morningColorColKey, realmObjectCopy.realmGet$morningColor());
        builder.addInteger(columnInfo.eveningColorColKey, realmObjectCopy.realmGet$eveningColor());
        builder.addInteger(columnInfo.sunriseOffsetColKey, realmObjectCopy.realmGet$sunriseOffset());
        builder.addInteger(columnInfo.sunsetOffsetColKey, realmObjectCopy.realmGet$sunsetOffset());

        // The row is created here with the collected values, uuid included, so the key is in place
        // from the start.
        Row row = builder.createNewObject();
        // The new row is wrapped through newProxyInstance, which binds it via the construction
        // context.
        me_jalnerel_jalnerel_models_CircadianTLVRealmProxy realmObjectSource = newProxyInstance(realm, row);
        // Cached under the source so later lookups for newObject in this operation return this
        // proxy.
        cache.put(newObject, realmObjectSource);
        return realmObjectSource;
    }

    /**
     * Writes object into the table without creating a proxy and returns the row's object key. A
     * non-frozen proxy already in this realm's file is not rewritten; its existing key is
     * returned. Otherwise a new row is created for the uuid and all thirteen integers are written
     * with the default flag off.
     */
    public static long insert(Realm realm, CircadianTLV object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(CircadianTLV.class);
        // Table.nativeSetLong and the native find calls below take this raw pointer, read once
        // here.
        long tableNativePtr = table.getNativePtr();
        CircadianTLVColumnInfo columnInfo = (CircadianTLVColumnInfo) realm.getSchema().getColumnInfo(CircadianTLV.class);
        long pkColumnKey = columnInfo.uuidColKey;
        long rowIndex = Table.NO_MATCH;
        String primaryKeyValue = ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) object).realmGet$uuid();
        // A null uuid is looked up with nativeFindFirstNull, since the key column is nullable.
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // createRowWithPrimaryKey creates the row with its key already set, so the key needs no
        // separate write.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            // A uuid already present goes to throwDuplicatePrimaryKeyException. This branch is the
            // only difference from insertOrUpdate, which writes over the found row instead.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // The object is cached under its key before the column writes.
        cache.put(object, rowIndex);
        // The trailing false writes these as ordinary values rather than defaults.
        Table.nativeSetLong(tableNativePtr, columnInfo.explicitRiseTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$explicitRiseTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.explicitFallTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$explicitFallTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.riseRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$riseRampTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.fallRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$fallRampTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.morningRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningRampTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.daylightCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$daylightCCT(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.morningCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningCCT(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.eveningCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$eveningCCT(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.daylightColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$daylightColor(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.morningColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningColor(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.eveningColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$eveningColor(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.sunriseOffsetColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$sunriseOffset(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.sunsetOffsetColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$sunsetOffset(), false);
        // The value returned is the row's object key, despite the name rowIndex.
        return rowIndex;
    }

    /**
     * Bulk form of insert that fetches the table, pointer and column info once for the whole
     * iterator. Objects already in cache are skipped, and managed non-frozen objects from this
     * realm's file are only recorded with their key. The rest are written as in the single-object
     * form, including the duplicate-key branch.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(CircadianTLV.class);
        long tableNativePtr = table.getNativePtr();
        CircadianTLVColumnInfo columnInfo = (CircadianTLVColumnInfo) realm.getSchema().getColumnInfo(CircadianTLV.class);
        long pkColumnKey = columnInfo.uuidColKey;
        CircadianTLV object = null;
        while (objects.hasNext()) {
            // Every element must be a CircadianTLV, or this cast throws ClassCastException.
            object = (CircadianTLV) objects.next();
            // Uses the map's own key equality, so an object handled earlier in this iterator, or
            // by an earlier call sharing this cache, is not written again.
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                final RealmObjectProxy proxy = (RealmObjectProxy) object;
                if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    // Recorded rather than rewritten, so later cache lookups find the row it
                    // already has.
                    cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            long rowIndex = Table.NO_MATCH;
            String primaryKeyValue = ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) object).realmGet$uuid();
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
            }
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            } else {
                // A duplicate stops the loop, and rows created for earlier elements remain in the
                // table.
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
            }
            cache.put(object, rowIndex);
            Table.nativeSetLong(tableNativePtr, columnInfo.explicitRiseTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$explicitRiseTime(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.explicitFallTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$explicitFallTime(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.riseRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$riseRampTime(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.fallRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$fallRampTime(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.morningRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningRampTime(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.daylightCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$daylightCCT(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.morningCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningCCT(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.eveningCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$eveningCCT(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.daylightColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$daylightColor(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.morningColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningColor(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.eveningColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$eveningColor(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.sunriseOffsetColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$sunriseOffset(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.sunsetOffsetColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$sunsetOffset(), false);
        }
    }

    /**
     * Like insert, but a row with the same uuid is overwritten instead of rejected: its key stays
     * and all thirteen integers are replaced by the object's. Example: a row with uuid "a" and
     * explicitRiseTime 10, given an object with uuid "a" and explicitRiseTime 20, ends with 20 and
     * the same object key.
     */
    public static long insertOrUpdate(Realm realm, CircadianTLV object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(CircadianTLV.class);
        long tableNativePtr = table.getNativePtr();
        CircadianTLVColumnInfo columnInfo = (CircadianTLVColumnInfo) realm.getSchema().getColumnInfo(CircadianTLV.class);
        long pkColumnKey = columnInfo.uuidColKey;
        long rowIndex = Table.NO_MATCH;
        String primaryKeyValue = ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) object).realmGet$uuid();
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // Only a uuid not found in the table creates a row; a found row keeps its object key and
        // is reused.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        // The cache records the found or new key before the overwrite below.
        cache.put(object, rowIndex);
        Table.nativeSetLong(tableNativePtr, columnInfo.explicitRiseTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$explicitRiseTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.explicitFallTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$explicitFallTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.riseRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$riseRampTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.fallRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$fallRampTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.morningRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningRampTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.daylightCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$daylightCCT(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.morningCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningCCT(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.eveningCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$eveningCCT(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.daylightColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$daylightColor(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.morningColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningColor(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.eveningColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$eveningColor(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.sunriseOffsetColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$sunriseOffset(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.sunsetOffsetColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$sunsetOffset(), false);
        return rowIndex;
    }

    /**
     * Bulk form of insertOrUpdate with the same skip rules as the bulk insert. Each remaining
     * object either creates a row or overwrites the one holding its uuid.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(CircadianTLV.class);
        long tableNativePtr = table.getNativePtr();
        CircadianTLVColumnInfo columnInfo = (CircadianTLVColumnInfo) realm.getSchema().getColumnInfo(CircadianTLV.class);
        long pkColumnKey = columnInfo.uuidColKey;
        CircadianTLV object = null;
        while (objects.hasNext()) {
            object = (CircadianTLV) objects.next();
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                final RealmObjectProxy proxy = (RealmObjectProxy) object;
                if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            long rowIndex = Table.NO_MATCH;
            String primaryKeyValue = ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) object).realmGet$uuid();
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
            }
            // No duplicate check here: a matching row is reused and overwritten by the writes that
            // follow.
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            }
            cache.put(object, rowIndex);
            Table.nativeSetLong(tableNativePtr, columnInfo.explicitRiseTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$explicitRiseTime(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.explicitFallTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$explicitFallTime(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.riseRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$riseRampTime(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.fallRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$fallRampTime(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.morningRampTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningRampTime(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.daylightCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$daylightCCT(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.morningCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningCCT(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.eveningCCTColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$eveningCCT(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.daylightColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$daylightColor(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.morningColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$morningColor(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.eveningColorColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$eveningColor(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.sunriseOffsetColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$sunriseOffset(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.sunsetOffsetColKey, rowIndex, ((me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface)object).realmGet$sunsetOffset(), false);
        }
    }

    /**
     * Copies a managed object into a new unmanaged CircadianTLV. Returns null for a null input or
     * when currentDepth exceeds maxDepth: with maxDepth 0, depth 0 is copied and depth 1 yields
     * null. The cache maps each source to its copy and to the shallowest depth at which the source
     * was seen.
     */
    public static CircadianTLV createDetachedCopy(CircadianTLV realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        CircadianTLV unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new CircadianTLV();
            // Cached before the fields are filled, so a later lookup for the same source reuses
            // this instance.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, (RealmModel) unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (CircadianTLV) cachedObject.object;
            }
            // Met at a shallower depth than before, so the same copy object is reused, its
            // recorded depth lowered, and its fields rewritten below. Example: a copy cached at
            // minDepth 2 and now met at depth 1 fails 1 >= 2, so minDepth becomes 1.
            unmanagedObject = (CircadianTLV) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface unmanagedCopy = (me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) unmanagedObject;
        me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface realmSource = (me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) realmObject;
        // When realmObject is a proxy, each getter on realmSource runs checkIfValid, so an invalid
        // realm throws partway through with some fields already copied. The setters on
        // unmanagedCopy are the model's own.
        unmanagedCopy.realmSet$uuid(realmSource.realmGet$uuid());
        unmanagedCopy.realmSet$explicitRiseTime(realmSource.realmGet$explicitRiseTime());
        unmanagedCopy.realmSet$explicitFallTime(realmSource.realmGet$explicitFallTime());
        unmanagedCopy.realmSet$riseRampTime(realmSource.realmGet$riseRampTime());
        unmanagedCopy.realmSet$fallRampTime(realmSource.realmGet$fallRampTime());
        unmanagedCopy.realmSet$morningRampTime(realmSource.realmGet$morningRampTime());
        unmanagedCopy.realmSet$daylightCCT(realmSource.realmGet$daylightCCT());
        unmanagedCopy.realmSet$morningCCT(realmSource.realmGet$morningCCT());
        unmanagedCopy.realmSet$eveningCCT(realmSource.realmGet$eveningCCT());
        unmanagedCopy.realmSet$daylightColor(realmSource.realmGet$daylightColor());
        unmanagedCopy.realmSet$morningColor(realmSource.realmGet$morningColor());
        unmanagedCopy.realmSet$eveningColor(realmSource.realmGet$eveningColor());
        unmanagedCopy.realmSet$sunriseOffset(realmSource.realmGet$sunriseOffset());
        unmanagedCopy.realmSet$sunsetOffset(realmSource.realmGet$sunsetOffset());

        // The same instance stored in the cache is returned, so repeated sources share one copy.
        return unmanagedObject;
    }

    /**
     * Overwrites the existing row with every value from newObject, uuid included, through one
     * builder and updateExistingObject. It then returns realmObject, the proxy that copyOrUpdate
     * already bound to that row.
     */
    static CircadianTLV update(Realm realm, CircadianTLVColumnInfo columnInfo, CircadianTLV realmObject, CircadianTLV newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface realmObjectTarget = (me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) realmObject;
        me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface realmObjectSource = (me_jalnerel_jalnerel_models_CircadianTLVRealmProxyInterface) newObject;
        Table table = realm.getTable(CircadianTLV.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        builder.addString(columnInfo.uuidColKey, realmObjectSource.realmGet$uuid());
        builder.addInteger(columnInfo.explicitRiseTimeColKey, realmObjectSource.realmGet$explicitRiseTime());
        builder.addInteger(columnInfo.explicitFallTimeColKey, realmObjectSource.realmGet$explicitFallTime());
        builder.addInteger(columnInfo.riseRampTimeColKey, realmObjectSource.realmGet$riseRampTime());
        builder.addInteger(columnInfo.fallRampTimeColKey, realmObjectSource.realmGet$fallRampTime());
        builder.addInteger(columnInfo.morningRampTimeColKey, realmObjectSource.realmGet$morningRampTime());
        builder.addInteger(columnInfo.daylightCCTColKey, realmObjectSource.realmGet$daylightCCT());
        builder.addInteger(columnInfo.morningCCTColKey, realmObjectSource.realmGet$morningCCT());
        builder.addInteger(columnInfo.eveningCCTColKey, realmObjectSource.realmGet$eveningCCT());
        builder.addInteger(columnInfo.daylightColorColKey, realmObjectSource.realmGet$daylightColor());
        builder.addInteger(columnInfo.morningColorColKey, realmObjectSource.realmGet$morningColor());
        builder.addInteger(columnInfo.eveningColorColKey, realmObjectSource.realmGet$eveningColor());
        builder.addInteger(columnInfo.sunriseOffsetColKey, realmObjectSource.realmGet$sunriseOffset());
        builder.addInteger(columnInfo.sunsetOffsetColKey, realmObjectSource.realmGet$sunsetOffset());

        // All values are applied in this single call; nothing before it changes the row.
        builder.updateExistingObject();
        return realmObject;
    }

    /**
     * Returns null on a proxy that has not been through realm$injectObjectContext.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hashes the realm path, table name and object key with the 17/31 scheme, leaving field values
     * out so the hash stays the same while fields change. Proxies that equals accepts share all
     * three inputs, so the extra checks in equals keep the contract intact.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        // A null path or table name contributes 0 instead of throwing.
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into 32 bits. For key 4294967299, key >>> 32 is 1, the xor gives
        // 4294967298, and the cast keeps 2.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only when they are of this exact class, live in realms with the same
     * path, frozen state and version, and point to the same table and object key. Field values are
     * not compared, so a proxy on the same row at a different version is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a plain CircadianTLV never equals a proxy, even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        me_jalnerel_jalnerel_models_CircadianTLVRealmProxy aCircadianTLV = (me_jalnerel_jalnerel_models_CircadianTLVRealmProxy)o;

        BaseRealm otherRealm = aCircadianTLV.proxyState.getRealm$realm();
        BaseRealm realm = proxyState.getRealm$realm();
        String path1 = realm.getPath();
        String path2 = otherRealm.getPath();
        // Null-safe path comparison in which two null paths count as equal.
        if (path1 == null ? path2 != null : !path1.equals(path2)) return false;
        if (realm.isFrozen() != otherRealm.isFrozen()) return false;
        // The version IDs must match as well, so two frozen snapshots of the same row taken at
        // different versions are not equal.
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aCircadianTLV.proxyState.getRow$realm().getTable().getName();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) return false;

        // The object key decides the final match once realm and table agree.
        if (proxyState.getRow$realm().getObjectKey() != aCircadianTLV.proxyState.getRow$realm().getObjectKey()) {
            return false;
        }

        return true;
    }
}
