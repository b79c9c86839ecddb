/*
 * Binds the SimpleScene model to a Realm table of fourteen columns, with uuid as the primary key
 * and palette as a link to a Palette row. SimpleSceneColumnInfo resolves each field to a column
 * key from the opened schema, and the static schema description states which columns are the key,
 * nullable or required. Each proxy takes its Realm, row and column info from the thread's
 * BaseRealm object context while it is constructed, and its realmGet$/realmSet$ accessors then
 * read and write that row directly. Static helpers write into the table from JSON objects, JSON
 * streams or plain SimpleScene objects through copy, copyOrUpdate, insert and insertOrUpdate, and
 * createDetachedCopy reads rows back out into plain objects. Palette links are delegated to the
 * matching Palette proxy helpers with the same realm, cache and flags, so a palette reached twice
 * in one call maps to one row.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.jalnerel.jalnerel.models.Palette;
import me.jalnerel.jalnerel.models.SimpleScene;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the model so a managed object can be used wherever a SimpleScene is expected; every
 * accessor is overridden to go through proxyState instead of Java fields.
 */
public class me_jalnerel_jalnerel_models_SimpleSceneRealmProxy extends SimpleScene
        implements RealmObjectProxy, me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface {

    /**
     * Holds one column key per persisted field. The keys are looked up by name in the opened
     * schema instead of being constants, so every accessor and writer below goes through an
     * instance of this class.
     */
    static final class SimpleSceneColumnInfo extends ColumnInfo {
        long uuidColKey;
        long sceneIdColKey;
        long accessoryUuidColKey;
        long isFavoriteColKey;
        long nameColKey;
        long paletteColKey;
        long effectTypeColKey;
        long transitTimeColKey;
        long waitTimeColKey;
        long backgroundProbabilityColKey;
        long loopColKey;
        long directionColKey;
        long segmentColKey;
        long orderColKey;

        /**
         * super(14) sizes the base for the fourteen columns registered below. Each
         * addColumnDetails call records the mapping from the Java field name to the stored column
         * name, here always identical, and returns the key used by the accessors.
         */
        SimpleSceneColumnInfo(OsSchemaInfo schemaInfo) {
            super(14);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("SimpleScene");
            this.uuidColKey = addColumnDetails("uuid", "uuid", objectSchemaInfo);
            this.sceneIdColKey = addColumnDetails("sceneId", "sceneId", objectSchemaInfo);
            this.accessoryUuidColKey = addColumnDetails("accessoryUuid", "accessoryUuid", objectSchemaInfo);
            this.isFavoriteColKey = addColumnDetails("isFavorite", "isFavorite", objectSchemaInfo);
            this.nameColKey = addColumnDetails("name", "name", objectSchemaInfo);
            this.paletteColKey = addColumnDetails("palette", "palette", objectSchemaInfo);
            this.effectTypeColKey = addColumnDetails("effectType", "effectType", objectSchemaInfo);
            this.transitTimeColKey = addColumnDetails("transitTime", "transitTime", objectSchemaInfo);
            this.waitTimeColKey = addColumnDetails("waitTime", "waitTime", objectSchemaInfo);
            this.backgroundProbabilityColKey = addColumnDetails("backgroundProbability", "backgroundProbability", objectSchemaInfo);
            this.loopColKey = addColumnDetails("loop", "loop", objectSchemaInfo);
            this.directionColKey = addColumnDetails("direction", "direction", objectSchemaInfo);
            this.segmentColKey = addColumnDetails("segment", "segment", objectSchemaInfo);
            this.orderColKey = addColumnDetails("order", "order", objectSchemaInfo);
        }

        /**
         * The base constructor copies its own bookkeeping with the requested mutability; copy(src,
         * this) then fills in the fourteen keys, which the base class knows nothing about.
         */
        SimpleSceneColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new SimpleSceneColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final SimpleSceneColumnInfo src = (SimpleSceneColumnInfo) rawSrc;
            final SimpleSceneColumnInfo dst = (SimpleSceneColumnInfo) rawDst;
            dst.uuidColKey = src.uuidColKey;
            dst.sceneIdColKey = src.sceneIdColKey;
            dst.accessoryUuidColKey = src.accessoryUuidColKey;
            dst.isFavoriteColKey = src.isFavoriteColKey;
            dst.nameColKey = src.nameColKey;
            dst.paletteColKey = src.paletteColKey;
            dst.effectTypeColKey = src.effectTypeColKey;
            dst.transitTimeColKey = src.transitTimeColKey;
            dst.waitTimeColKey = src.waitTimeColKey;
            dst.backgroundProbabilityColKey = src.backgroundProbabilityColKey;
            dst.loopColKey = src.loopColKey;
            dst.directionColKey = src.directionColKey;
            dst.segmentColKey = src.segmentColKey;
            dst.orderColKey = src.orderColKey;
        }
    }

    /**
     * Built once when the class is loaded; getExpectedObjectSchemaInfo hands out this same
     * instance on every call.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    @SuppressWarnings("unused")
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The count 14 matches the fourteen properties added below. The three flags after the type
        // are primary key, indexed and required: uuid is the key and may be null, sceneId and the
        // string columns are nullable, while isFavorite, loop and the six int columns are
        // required, which is why the JSON readers reject null for exactly those.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("SimpleScene", 14, 0);
        builder.addPersistedProperty("uuid", RealmFieldType.STRING, true, false, false);
        builder.addPersistedProperty("sceneId", RealmFieldType.INTEGER, false, false, false);
        builder.addPersistedProperty("accessoryUuid", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("isFavorite", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("name", RealmFieldType.STRING, false, false, false);
        // The palette column is a single object link to the Palette class; the accessors and
        // writers treat an unset link as null.
        builder.addPersistedLinkProperty("palette", RealmFieldType.OBJECT, "Palette");
        builder.addPersistedProperty("effectType", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("transitTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("waitTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("backgroundProbability", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("loop", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("direction", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("segment", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("order", RealmFieldType.INTEGER, false, false, true);
        return builder.build();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Returns a fresh column-key table resolved against the given schema on each call; nothing
     * here caches it.
     */
    public static SimpleSceneColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new SimpleSceneColumnInfo(schemaInfo);
    }

    /**
     * Both fields stay null until realm$injectObjectContext runs, and every accessor dereferences
     * them without a check.
     */
    private SimpleSceneColumnInfo columnInfo;
    private ProxyState<SimpleScene> proxyState;

    /**
     * The body relies on proxyState having been set by realm$injectObjectContext during
     * construction. Any setter called before this line takes the construction branch; after it,
     * setters write through the normal validated path.
     */
    me_jalnerel_jalnerel_models_SimpleSceneRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        if (proxyState != null) {
            return;
        }

        // Reads the thread-local context; every construction site in this file fills it with
        // objectContext.set immediately before new and clears it afterward, so the values copied
        // here are those the caller chose for this one row.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        columnInfo = (SimpleSceneColumnInfo) context.getColumnInfo();
        proxyState = new ProxyState<SimpleScene>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // The acceptDefaultValue flag decides whether setters run during construction write to the
        // row; proxies for existing rows are built with false so their stored values are kept.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$uuid() {
        // Every getter validates the owning Realm first and only then reads the column. The
        // primary key is declared nullable, so this can return null.
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.uuidColKey);
    }

    @Override
    public void realmSet$uuid(String value) {
        // During construction the call is ignored in every case, whatever acceptDefaultValue says,
        // because the key was fixed when the row was created.
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key field must not be used here.
            return;
        }

        // This is the primary key of the object and can only be set when the RealmObject has not
        // been added to Realm yet. Use the Realm.copyToRealm/copyToRealmOrUpdate() methods to support
        // primary key fields being set to a specific value.
        proxyState.getRealm$realm().checkIfValid();
        // Reached for any call after construction, even when value equals the stored key; a
        // different uuid therefore requires creating a new object with that key.
        throw new RealmException("Primary key field 'uuid' cannot be changed after object was created.");
    }

    @Override
    @SuppressWarnings("cast")
    public Integer realmGet$sceneId() {
        proxyState.getRealm$realm().checkIfValid();
        // The column is nullable, so a stored null is reported as a Java null instead of being
        // read as a number.
        if (proxyState.getRow$realm().isNull(columnInfo.sceneIdColKey)) {
            return null;
        }
        // Values written by realmSet$sceneId come from an Integer, so narrowing the stored long
        // back to int returns them unchanged.
        return (int) proxyState.getRow$realm().getLong(columnInfo.sceneIdColKey);
    }

    @Override
    public void realmSet$sceneId(Integer value) {
        // Setters share this shape: during construction they either do nothing, when default
        // values are not accepted, or write through the Table with the final flag set to true,
        // marking the value as a default; after construction they validate the Realm and write
        // through the row.
        if (proxyState.isUnderConstruction()) {
            // Returning here keeps constructor-time assignments from overwriting the values of an
            // existing row that the proxy was built for.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            // A null Integer becomes a stored null; anything else is unboxed and stored as a long.
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.sceneIdColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setLong(columnInfo.sceneIdColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        // Outside construction the Realm is validated before each write, the same check the
        // getters perform before each read.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.sceneIdColKey);
        } else {
            proxyState.getRow$realm().setLong(columnInfo.sceneIdColKey, value);
        }
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$accessoryUuid() {
        proxyState.getRealm$realm().checkIfValid();
        // accessoryUuid is nullable, so the returned string may be null.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.accessoryUuidColKey);
    }

    @Override
    public void realmSet$accessoryUuid(String value) {
        // Same construction rule as sceneId: the write happens only when defaults are accepted,
        // and it is flagged as a default.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.accessoryUuidColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.accessoryUuidColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        // Null is mapped to an explicit stored null; a non-null string is written as is.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.accessoryUuidColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.accessoryUuidColKey, value);
        }
    }

    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$isFavorite() {
        proxyState.getRealm$realm().checkIfValid();
        // The column is required, so the stored value is always a boolean and needs no null check.
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isFavoriteColKey);
    }

    @Override
    public void realmSet$isFavorite(boolean value) {
        // A primitive argument cannot be null, so unlike the nullable setters there is no null
        // branch in either path.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setBoolean(columnInfo.isFavoriteColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isFavoriteColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$name() {
        proxyState.getRealm$realm().checkIfValid();
        // name is nullable; null is returned when nothing or null was stored.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.nameColKey);
    }

    @Override
    public void realmSet$name(String value) {
        // Follows the nullable-string pattern: skip without defaults during construction,
        // otherwise store null or the string.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.nameColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.nameColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.nameColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.nameColKey, value);
        }
    }

    @Override
    @SuppressWarnings("cast")
    public Palette realmGet$palette() {
        proxyState.getRealm$realm().checkIfValid();
        // An unset link is reported as null before any attempt to load the target row.
        if (proxyState.getRow$realm().isNullLink(columnInfo.paletteColKey)) {
            return null;
        }
        // The linked Palette is materialised from the link's object key through the Realm, with
        // default values refused and no excluded fields, so the Palette constructor cannot alter
        // the stored palette.
        return (Palette) proxyState.getRealm$realm().get(Palette.class, proxyState.getRow$realm().getLink(columnInfo.paletteColKey), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$palette(Palette value) {
        // The construction branch has two extra gates: defaults must be accepted and palette must
        // not be in the excluded fields.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // createOrUpdateUsingJsonObject lists palette here when its JSON carries one, so a
            // default palette is not stored and then replaced a moment later by the JSON value.
            if (proxyState.getExcludeFields$realm().contains("palette")) {
                return;
            }
            // A default palette that is not yet managed is first copied into this Realm, since a
            // link can only point at an existing row; the cast assumes a typed Realm.
            if (value != null && !RealmObject.isManaged(value)) {
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm(value);
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.nullifyLink(columnInfo.paletteColKey);
            } else {
                // The palette is checked before its row key is used; the link is then written with
                // the default flag set.
                proxyState.checkValidObject(value);
                row$realm.getTable().setLink(columnInfo.paletteColKey, row$realm.getObjectKey(), ((RealmObjectProxy)value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }

        // Unlike the construction branch, an unmanaged palette is not copied in here; it goes
        // straight to checkValidObject.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            // Null clears the link and returns, leaving any previously linked Palette row in place
            // in its own table.
            proxyState.getRow$realm().nullifyLink(columnInfo.paletteColKey);
            return;
        }
        proxyState.checkValidObject(value);
        // The link stores the object key of the palette's row, taken from that palette's own proxy
        // state.
        proxyState.getRow$realm().setLink(columnInfo.paletteColKey, ((RealmObjectProxy)value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$effectType() {
        proxyState.getRealm$realm().checkIfValid();
        // effectType is a nullable string column, so null passes through unchanged.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.effectTypeColKey);
    }

    @Override
    public void realmSet$effectType(String value) {
        // Same construction gate as the other nullable strings: nothing is written unless defaults
        // are accepted.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.effectTypeColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.effectTypeColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.effectTypeColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.effectTypeColKey, value);
        }
    }

    @Override
    @SuppressWarnings("cast")
    public int realmGet$transitTime() {
        proxyState.getRealm$realm().checkIfValid();
        // transitTime is required, so the stored long is always present; int values written by the
        // setter come back unchanged.
        return (int) proxyState.getRow$realm().getLong(columnInfo.transitTimeColKey);
    }

    @Override
    public void realmSet$transitTime(int value) {
        // During construction the write goes through the Table with the default flag; afterwards
        // through the validated row.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.transitTimeColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.transitTimeColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int realmGet$waitTime() {
        proxyState.getRealm$realm().checkIfValid();
        // Required int column read as a long and narrowed to int.
        return (int) proxyState.getRow$realm().getLong(columnInfo.waitTimeColKey);
    }

    @Override
    public void realmSet$waitTime(int value) {
        // Mirrors realmSet$transitTime, including skipping the write when defaults are refused
        // during construction.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.waitTimeColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.waitTimeColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int realmGet$backgroundProbability() {
        proxyState.getRealm$realm().checkIfValid();
        // Required int column; there is no null path in either the getter or the setter.
        return (int) proxyState.getRow$realm().getLong(columnInfo.backgroundProbabilityColKey);
    }

    @Override
    public void realmSet$backgroundProbability(int value) {
        // Under construction, written only when defaults are accepted, and then marked as a
        // default.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.backgroundProbabilityColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.backgroundProbabilityColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$loop() {
        proxyState.getRealm$realm().checkIfValid();
        // Required boolean column, read without a null check.
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.loopColKey);
    }

    @Override
    public void realmSet$loop(boolean value) {
        // Primitive boolean, so both paths write the value directly with no null branch.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setBoolean(columnInfo.loopColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.loopColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int realmGet$direction() {
        proxyState.getRealm$realm().checkIfValid();
        // Required int column read as a long and narrowed to int.
        return (int) proxyState.getRow$realm().getLong(columnInfo.directionColKey);
    }

    @Override
    public void realmSet$direction(int value) {
        // Same two-path write as the other required int fields.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.directionColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.directionColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int realmGet$segment() {
        proxyState.getRealm$realm().checkIfValid();
        // Required int column; a value set through realmSet$segment round-trips exactly.
        return (int) proxyState.getRow$realm().getLong(columnInfo.segmentColKey);
    }

    @Override
    public void realmSet$segment(int value) {
        // Construction writes happen only when defaults are accepted, flagged as defaults.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.segmentColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.segmentColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int realmGet$order() {
        proxyState.getRealm$realm().checkIfValid();
        // Required int column read as a long and narrowed to int.
        return (int) proxyState.getRow$realm().getLong(columnInfo.orderColKey);
    }

    @Override
    public void realmSet$order(int value) {
        // Same construction gate and default flag as the other required int setters.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.orderColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.orderColKey, value);
    }

    @SuppressWarnings("cast")
    public static SimpleScene createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Sized for one entry because palette is the only link field that can be excluded.
        final List<String> excludeFields = new ArrayList<String>(1);
        SimpleScene obj = null;
        if (update) {
            Table table = realm.getTable(SimpleScene.class);
            SimpleSceneColumnInfo columnInfo = (SimpleSceneColumnInfo) realm.getSchema().getColumnInfo(SimpleScene.class);
            long pkColumnKey = columnInfo.uuidColKey;
            long rowIndex = Table.NO_MATCH;
            // org.json's isNull is also true when the key is missing, so a JSON object without
            // uuid is looked up here as a null key.
            if (json.isNull("uuid")) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, json.getString("uuid"));
            }
            // A match yields a proxy bound to the existing row with defaults refused, so its
            // current values stay until the JSON overwrites them; finally clears the context even
            // if construction throws.
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(SimpleScene.class), false, Collections.<String> emptyList());
                    obj = new io.realm.me_jalnerel_jalnerel_models_SimpleSceneRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false or no row matched the key.
        if (obj == null) {
            if (json.has("palette")) {
                excludeFields.add("palette");
            }
            // Checked only here, so with update and no uuid key, a row whose key is null can still
            // be found and updated above without this exception.
            if (!json.has("uuid")) {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
            }
            if (json.isNull("uuid")) {
                // The object is created with default values accepted and with the excluded fields,
                // so model defaults for every field except an excluded palette are written into
                // the new row.
                obj = (io.realm.me_jalnerel_jalnerel_models_SimpleSceneRealmProxy) realm.createObjectInternal(SimpleScene.class, null, true, excludeFields);
            } else {
                obj = (io.realm.me_jalnerel_jalnerel_models_SimpleSceneRealmProxy) realm.createObjectInternal(SimpleScene.class, json.getString("uuid"), true, excludeFields);
            }
        }

        // From here the same steps run for a new or an existing row; each field is touched only
        // when its key is present, so absent keys keep the stored or default value.
        final me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) obj;
        if (json.has("sceneId")) {
            if (json.isNull("sceneId")) {
                objProxy.realmSet$sceneId(null);
            } else {
                // getInt throws JSONException when the value cannot be read as an int, after the
                // earlier fields have already been written.
                objProxy.realmSet$sceneId((int) json.getInt("sceneId"));
            }
        }
        if (json.has("accessoryUuid")) {
            if (json.isNull("accessoryUuid")) {
                objProxy.realmSet$accessoryUuid(null);
            } else {
                objProxy.realmSet$accessoryUuid((String) json.getString("accessoryUuid"));
            }
        }
        if (json.has("isFavorite")) {
            if (json.isNull("isFavorite")) {
                // Explicit null for a required field throws; fields applied before this point
                // remain written in the current write transaction.
                throw new IllegalArgumentException("Trying to set non-nullable field 'isFavorite' to null.");
            } else {
                objProxy.realmSet$isFavorite((boolean) json.getBoolean("isFavorite"));
            }
        }
        if (json.has("name")) {
            if (json.isNull("name")) {
                objProxy.realmSet$name(null);
            } else {
                objProxy.realmSet$name((String) json.getString("name"));
            }
        }
        if (json.has("palette")) {
            if (json.isNull("palette")) {
                objProxy.realmSet$palette(null);
            } else {
                // The nested palette is created or updated recursively with the same update flag,
                // and the managed result is linked through the normal setter because obj has
                // finished construction.
                Palette paletteObj = io.realm.me_jalnerel_jalnerel_models_PaletteRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("palette"), update);
                objProxy.realmSet$palette(paletteObj);
            }
        }
        if (json.has("effectType")) {
            if (json.isNull("effectType")) {
                objProxy.realmSet$effectType(null);
            } else {
                objProxy.realmSet$effectType((String) json.getString("effectType"));
            }
        }
        if (json.has("transitTime")) {
            if (json.isNull("transitTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'transitTime' to null.");
            } else {
                objProxy.realmSet$transitTime((int) json.getInt("transitTime"));
            }
        }
        if (json.has("waitTime")) {
            if (json.isNull("waitTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'waitTime' to null.");
            } else {
                objProxy.realmSet$waitTime((int) json.getInt("waitTime"));
            }
        }
        if (json.has("backgroundProbability")) {
            if (json.isNull("backgroundProbability")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'backgroundProbability' to null.");
            } else {
                objProxy.realmSet$backgroundProbability((int) json.getInt("backgroundProbability"));
            }
        }
        if (json.has("loop")) {
            if (json.isNull("loop")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'loop' to null.");
            } else {
                objProxy.realmSet$loop((boolean) json.getBoolean("loop"));
            }
        }
        if (json.has("direction")) {
            if (json.isNull("direction")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'direction' to null.");
            } else {
                objProxy.realmSet$direction((int) json.getInt("direction"));
            }
        }
        if (json.has("segment")) {
            if (json.isNull("segment")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'segment' to null.");
            } else {
                objProxy.realmSet$segment((int) json.getInt("segment"));
            }
        }
        if (json.has("order")) {
            if (json.isNull("order")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'order' to null.");
            } else {
                objProxy.realmSet$order((int) json.getInt("order"));
            }
        }
        // Returns the managed proxy, either the one bound to the existing row or the newly created
        // one.
        return obj;
    }

    @SuppressWarnings("cast")
    public static SimpleScene createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // Set when the uuid key appears at all, even with a null value, so an explicit null key
        // satisfies the check at the end.
        boolean jsonHasPrimaryKey = false;
        // obj is a plain SimpleScene rather than a proxy, so the row-writing logic of the setters
        // above does not apply to these calls.
        final SimpleScene obj = new SimpleScene();
        final me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("uuid")) {
                // Each nullable field peeks first: a null token is consumed with skipValue and
                // null is stored, anything else is read with the typed next* call.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$uuid((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$uuid(null);
                }
                jsonHasPrimaryKey = true;
            } else if (name.equals("sceneId")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$sceneId((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$sceneId(null);
                }
            } else if (name.equals("accessoryUuid")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$accessoryUuid((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$accessoryUuid(null);
                }
            } else if (name.equals("isFavorite")) {
                // For required fields the null token is consumed before throwing, and nothing is
                // written to the Realm since obj is still unmanaged.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'isFavorite' to null.");
                } else {
                    objProxy.realmSet$isFavorite((boolean) reader.nextBoolean());
                }
            } else if (name.equals("name")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$name((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$name(null);
                }
            } else if (name.equals("palette")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$palette(null);
                } else {
                    // The Palette helper consumes the nested object's tokens from the same reader,
                    // leaving the reader positioned at the next name of this object.
                    Palette paletteObj = io.realm.me_jalnerel_jalnerel_models_PaletteRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$palette(paletteObj);
                }
            } else if (name.equals("effectType")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$effectType((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$effectType(null);
                }
            } else if (name.equals("transitTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'transitTime' to null.");
                } else {
                    objProxy.realmSet$transitTime((int) reader.nextInt());
                }
            } else if (name.equals("waitTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'waitTime' to null.");
                } else {
                    objProxy.realmSet$waitTime((int) reader.nextInt());
                }
            } else if (name.equals("backgroundProbability")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'backgroundProbability' to null.");
                } else {
                    objProxy.realmSet$backgroundProbability((int) reader.nextInt());
                }
            } else if (name.equals("loop")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'loop' to null.");
                } else {
                    objProxy.realmSet$loop((boolean) reader.nextBoolean());
                }
            } else if (name.equals("direction")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'direction' to null.");
                } else {
                    objProxy.realmSet$direction((int) reader.nextInt());
                }
            } else if (name.equals("segment")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'segment' to null.");
                } else {
                    objProxy.realmSet$segment((int) reader.nextInt());
                }
            } else if (name.equals("order")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'order' to null.");
                } else {
                    objProxy.realmSet$order((int) reader.nextInt());
                }
            } else {
                // Unknown names are skipped along with their whole value, including nested objects
                // or arrays.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only after the full object has been read, so a missing key is reported even if
        // all other fields were valid.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
        }
        // Returns the managed copy created by copyToRealm, not the local obj that was filled
        // above.
        return realm.copyToRealm(obj);
    }

    private static me_jalnerel_jalnerel_models_SimpleSceneRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // Binds the new proxy to the given row with an empty exclusion list.
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(SimpleScene.class), false, Collections.<String>emptyList());
        io.realm.me_jalnerel_jalnerel_models_SimpleSceneRealmProxy obj = new io.realm.me_jalnerel_jalnerel_models_SimpleSceneRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed SimpleScene for object: a live object already in this Realm file is
     * returned as is, a repeat within the same call returns the cached copy, and otherwise the
     * object either updates the row with the same uuid or is copied in as a new row.
     */
    public static SimpleScene copyOrUpdate(Realm realm, SimpleSceneColumnInfo columnInfo, SimpleScene object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            // Only live managed objects enter this check; frozen or unmanaged objects fall through
            // to be copied.
            if (!RealmObject.isFrozen(object) && proxy.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
                // A live object owned by a Realm on another thread is rejected; one from another
                // Realm file on the same thread falls through and is copied.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other" +
                            " threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps each source object to its managed counterpart for the whole call, so
        // shared or circular references resolve to one row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (SimpleScene) cachedRealmObject;
        }

        SimpleScene realmObject = null;
        boolean canUpdate = update;
        // With update, the uuid of the source, null included, locates an existing row to
        // overwrite.
        if (canUpdate) {
            Table table = realm.getTable(SimpleScene.class);
            long pkColumnKey = columnInfo.uuidColKey;
            long rowIndex = Table.NO_MATCH;
            String value = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) object).realmGet$uuid();
            if (value == null) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, value);
            }
            // No matching row: fall back to copy, which still receives the caller's update flag
            // for nested palettes.
            if (rowIndex == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new io.realm.me_jalnerel_jalnerel_models_SimpleSceneRealmProxy();
                    // Cached before update runs so a palette that refers back to this scene reuses
                    // this proxy instead of recursing.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // Exactly one of the two paths runs, chosen by whether a row with this key was found.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row from a plain SimpleScene, filling scalar columns in one builder call and
     * setting the palette link afterwards.
     */
    public static SimpleScene copy(Realm realm, SimpleSceneColumnInfo columnInfo, SimpleScene newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Checked again because copy can also be called directly, not only from copyOrUpdate.
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (SimpleScene) cachedRealmObject;
        }

        me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface realmObjectSource = (me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) newObject;

        Table table = realm.getTable(SimpleScene.class);
        // The builder collects column values and applies the import flags when the row is created.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.uuidColKey, realmObjectSource.realmGet$uuid());
        // sceneId is passed as an Integer, so a null value is handed to the builder as null.
        builder.addInteger(columnInfo.sceneIdColKey, realmObjectSource.realmGet$sceneId());
        builder.addString(columnInfo.accessoryUuidColKey, realmObjectSource.realmGet$accessoryUuid());
        builder.addBoolean(columnInfo.isFavoriteColKey, realmObjectSource.realmGet$isFavorite());
        builder.addString(columnInfo.nameColKey, realmObjectSource.realmGet$name());
        builder.addString(columnInfo.effectTypeColKey, realmObjectSource.realmGet$effectType());
        builder.addInteger(columnInfo.transitTimeColKey, realmObjectSource.realmGet$transitTime());
        builder.addInteger(columnInfo.waitTimeColKey, realmObjectSource.realmGet$waitTime());
        builder.addInteger(columnInfo.backgroundProbabilityColKey, realmObjectSource.realmGet$backgroundProbability());
        builder.addBoolean(columnInfo.loopColKey, realmObjectSource.realmGet$loop());
        builder.addInteger(columnInfo.directionColKey, realmObjectSource.realmGet$direction());
        builder.addInteger(columnInfo.segmentColKey, realmObjectSource.realmGet$segment());
        builder.addInteger(columnInfo.orderColKey, realmObjectSource.realmGet$order());

        // Create the underlying object and cache it before setting any object/objectlist references
        // This will allow us to break any circular dependencies by using the object cache.
        Row row = builder.createNewObject();
        // The proxy is built with defaults refused, so it only wraps the row the builder just
        // created.
        io.realm.me_jalnerel_jalnerel_models_SimpleSceneRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        cache.put(newObject, realmObjectCopy);

        // Finally add all fields that reference other Realm Objects, either directly or through a list
        Palette palette = realmObjectSource.realmGet$palette();
        // A null palette clears the link; a palette already copied in this call is reused; any
        // other palette goes through the Palette copyOrUpdate with the same update flag.
        if (palette == null) {
            realmObjectCopy.realmSet$palette(null);
        } else {
            Palette cachepalette = (Palette) cache.get(palette);
            if (cachepalette != null) {
                // realmObjectCopy has finished construction, so this setter takes the validated
                // row path and requires a managed palette, which both branches supply.
                realmObjectCopy.realmSet$palette(cachepalette);
            } else {
                realmObjectCopy.realmSet$palette(io.realm.me_jalnerel_jalnerel_models_PaletteRealmProxy.copyOrUpdate(realm, (io.realm.me_jalnerel_jalnerel_models_PaletteRealmProxy.PaletteColumnInfo) realm.getSchema().getColumnInfo(Palette.class), palette, update, cache, flags));
            }
        }

        // Returns the new proxy, which is also recorded in the cache under the source object.
        return realmObjectCopy;
    }

    /**
     * Writes one object as a new row and returns its object key; a live object already in this
     * Realm file only yields its existing key, and an existing row with the same uuid throws.
     */
    public static long insert(Realm realm, SimpleScene object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(SimpleScene.class);
        long tableNativePtr = table.getNativePtr();
        SimpleSceneColumnInfo columnInfo = (SimpleSceneColumnInfo) realm.getSchema().getColumnInfo(SimpleScene.class);
        // The key column is looked up first because the row is created through its primary key
        // value.
        long pkColumnKey = columnInfo.uuidColKey;
        long rowIndex = Table.NO_MATCH;
        String primaryKeyValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) object).realmGet$uuid();
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            // A match means the uuid is taken, and this call throws instead of overwriting.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Recorded before the palette is inserted, so a reference that leads back to this object
        // finds its key.
        cache.put(object, rowIndex);
        Integer sceneIdValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$sceneId();
        // Nulls are not written here because this path only ever fills a row it has just created.
        if (sceneIdValue != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.sceneIdColKey, rowIndex, sceneIdValue, false);
        }
        String accessoryUuidValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$accessoryUuid();
        if (accessoryUuidValue != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, accessoryUuidValue, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isFavoriteColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$isFavorite(), false);
        String nameValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$name();
        if (nameValue != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, nameValue, false);
        }

        Palette palette = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$palette();
        if (palette != null) {
            // A palette already inserted in this call is linked by its cached key; otherwise it is
            // inserted first and its new key is used.
            Long cache_palette = cache.get(palette);
            if (cache_palette == null) {
                cache_palette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insert(realm, palette, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.paletteColKey, rowIndex, cache_palette, false);
        }

        String effectTypeValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$effectType();
        if (effectTypeValue != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.effectTypeColKey, rowIndex, effectTypeValue, false);
        }
        // Required primitive columns are always written, zeros and false included.
        Table.nativeSetLong(tableNativePtr, columnInfo.transitTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$transitTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.waitTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$waitTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.backgroundProbabilityColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$backgroundProbability(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.loopColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$loop(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.directionColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$direction(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.segmentColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$segment(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.orderColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$order(), false);
        return rowIndex;
    }

    /**
     * Batch form of insert: table pointer, column info and key column are resolved once, then each
     * object is written unless the cache already holds it.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(SimpleScene.class);
        long tableNativePtr = table.getNativePtr();
        SimpleSceneColumnInfo columnInfo = (SimpleSceneColumnInfo) realm.getSchema().getColumnInfo(SimpleScene.class);
        long pkColumnKey = columnInfo.uuidColKey;
        SimpleScene object = null;
        while (objects.hasNext()) {
            object = (SimpleScene) objects.next();
            // An object appearing twice in the iterator, or already inserted through another link,
            // is skipped.
            if(!cache.containsKey(object)) {
                // A live object from this Realm file is only recorded with its existing key,
                // without writing to it.
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
                long rowIndex = Table.NO_MATCH;
                String primaryKeyValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) object).realmGet$uuid();
                if (primaryKeyValue == null) {
                    rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
                } else {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                } else {
                    // A second distinct object with the same uuid in one batch also lands here,
                    // because the first one's row now exists.
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, rowIndex);
                Integer sceneIdValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$sceneId();
                if (sceneIdValue != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.sceneIdColKey, rowIndex, sceneIdValue, false);
                }
                String accessoryUuidValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$accessoryUuid();
                if (accessoryUuidValue != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, accessoryUuidValue, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isFavoriteColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$isFavorite(), false);
                String nameValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$name();
                if (nameValue != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, nameValue, false);
                }

                Palette palette = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$palette();
                if (palette != null) {
                    Long cache_palette = cache.get(palette);
                    if (cache_palette == null) {
                        cache_palette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insert(realm, palette, cache);
                    }
                    // The palette link is set through the Table object here, with the same key
                    // resolution as the single-object form.
                    table.setLink(columnInfo.paletteColKey, rowIndex, cache_palette, false);
                }

                String effectTypeValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$effectType();
                if (effectTypeValue != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.effectTypeColKey, rowIndex, effectTypeValue, false);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.transitTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$transitTime(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.waitTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$waitTime(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.backgroundProbabilityColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$backgroundProbability(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.loopColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$loop(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.directionColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$direction(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.segmentColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$segment(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.orderColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$order(), false);
            }
        }
    }

    /**
     * Like insert, but a matching uuid reuses the existing row and overwrites it; nothing throws
     * for a duplicate key.
     */
    public static long insertOrUpdate(Realm realm, SimpleScene object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(SimpleScene.class);
        long tableNativePtr = table.getNativePtr();
        SimpleSceneColumnInfo columnInfo = (SimpleSceneColumnInfo) realm.getSchema().getColumnInfo(SimpleScene.class);
        long pkColumnKey = columnInfo.uuidColKey;
        long rowIndex = Table.NO_MATCH;
        String primaryKeyValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) object).realmGet$uuid();
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        // Cached before any linked object is written, for the same reason as in insert.
        cache.put(object, rowIndex);
        Integer sceneIdValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$sceneId();
        if (sceneIdValue != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.sceneIdColKey, rowIndex, sceneIdValue, false);
        } else {
            // Nulls are written explicitly because the row may already exist and hold older values
            // that must be cleared.
            Table.nativeSetNull(tableNativePtr, columnInfo.sceneIdColKey, rowIndex, false);
        }
        String accessoryUuidValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$accessoryUuid();
        if (accessoryUuidValue != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, accessoryUuidValue, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isFavoriteColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$isFavorite(), false);
        String nameValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$name();
        if (nameValue != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, nameValue, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.nameColKey, rowIndex, false);
        }

        Palette palette = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$palette();
        if (palette != null) {
            Long cache_palette = cache.get(palette);
            if (cache_palette == null) {
                // A palette not yet seen in this call is inserted or updated by its own helper,
                // which returns the key to link.
                cache_palette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insertOrUpdate(realm, palette, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.paletteColKey, rowIndex, cache_palette, false);
        } else {
            // A null palette clears any link the existing row had.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.paletteColKey, rowIndex);
        }

        String effectTypeValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$effectType();
        if (effectTypeValue != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.effectTypeColKey, rowIndex, effectTypeValue, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.effectTypeColKey, rowIndex, false);
        }
        // Required columns are always overwritten with the source values.
        Table.nativeSetLong(tableNativePtr, columnInfo.transitTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$transitTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.waitTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$waitTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.backgroundProbabilityColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$backgroundProbability(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.loopColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$loop(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.directionColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$direction(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.segmentColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$segment(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.orderColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$order(), false);
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate: shared lookups are done once, and each object not yet in the
     * cache is written into a new or matching row.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(SimpleScene.class);
        long tableNativePtr = table.getNativePtr();
        SimpleSceneColumnInfo columnInfo = (SimpleSceneColumnInfo) realm.getSchema().getColumnInfo(SimpleScene.class);
        long pkColumnKey = columnInfo.uuidColKey;
        SimpleScene object = null;
        while (objects.hasNext()) {
            object = (SimpleScene) objects.next();
            if(!cache.containsKey(object)) {
                // Live objects from this Realm file are recorded with their key and not rewritten.
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
                long rowIndex = Table.NO_MATCH;
                String primaryKeyValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) object).realmGet$uuid();
                if (primaryKeyValue == null) {
                    rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
                } else {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
                }
                if (rowIndex == Table.NO_MATCH) {
                    // Only a missing uuid creates a row; otherwise the matched row's values are
                    // all replaced below.
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                }
                cache.put(object, rowIndex);
                Integer sceneIdValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$sceneId();
                if (sceneIdValue != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.sceneIdColKey, rowIndex, sceneIdValue, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.sceneIdColKey, rowIndex, false);
                }
                String accessoryUuidValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$accessoryUuid();
                if (accessoryUuidValue != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, accessoryUuidValue, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isFavoriteColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$isFavorite(), false);
                String nameValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$name();
                if (nameValue != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, nameValue, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.nameColKey, rowIndex, false);
                }

                Palette palette = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$palette();
                if (palette != null) {
                    Long cache_palette = cache.get(palette);
                    if (cache_palette == null) {
                        cache_palette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insertOrUpdate(realm, palette, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.paletteColKey, rowIndex, cache_palette, false);
                } else {
                    // Clears the link when the source has no palette, so the row does not keep a
                    // stale reference.
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.paletteColKey, rowIndex);
                }

                String effectTypeValue = ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$effectType();
                if (effectTypeValue != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.effectTypeColKey, rowIndex, effectTypeValue, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.effectTypeColKey, rowIndex, false);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.transitTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$transitTime(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.waitTimeColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$waitTime(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.backgroundProbabilityColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$backgroundProbability(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.loopColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$loop(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.directionColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$direction(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.segmentColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$segment(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.orderColKey, rowIndex, ((me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface)object).realmGet$order(), false);
            }
        }
    }

    /**
     * Builds an unmanaged copy of a managed SimpleScene, following links until currentDepth
     * exceeds maxDepth. With maxDepth 0, the scene at depth 0 is copied while the palette call at
     * depth 1 returns null, so the copy has no palette.
     */
    public static SimpleScene createDetachedCopy(SimpleScene realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // A null source or a depth past the limit yields null, which becomes a null link in the
        // parent copy.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        SimpleScene unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new SimpleScene();
            // The cache records the depth at which each object was first copied, so later visits
            // can tell whether they have a larger remaining budget.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (SimpleScene) cachedObject.object;
            }
            // Example: first reached at depth 2, now reached at depth 1; the same unmanaged
            // instance is refilled and minDepth drops to 1, letting its palette be followed one
            // level further.
            unmanagedObject = (SimpleScene) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface unmanagedCopy = (me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) unmanagedObject;
        me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface realmSource = (me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) realmObject;
        // Copies every field with getter and setter pairs; unmanagedCopy is a plain object, so the
        // setters store into its fields.
        unmanagedCopy.realmSet$uuid(realmSource.realmGet$uuid());
        unmanagedCopy.realmSet$sceneId(realmSource.realmGet$sceneId());
        unmanagedCopy.realmSet$accessoryUuid(realmSource.realmGet$accessoryUuid());
        unmanagedCopy.realmSet$isFavorite(realmSource.realmGet$isFavorite());
        unmanagedCopy.realmSet$name(realmSource.realmGet$name());

        // Deep copy of palette
        unmanagedCopy.realmSet$palette(io.realm.me_jalnerel_jalnerel_models_PaletteRealmProxy.createDetachedCopy(realmSource.realmGet$palette(), currentDepth + 1, maxDepth, cache));
        unmanagedCopy.realmSet$effectType(realmSource.realmGet$effectType());
        unmanagedCopy.realmSet$transitTime(realmSource.realmGet$transitTime());
        unmanagedCopy.realmSet$waitTime(realmSource.realmGet$waitTime());
        unmanagedCopy.realmSet$backgroundProbability(realmSource.realmGet$backgroundProbability());
        unmanagedCopy.realmSet$loop(realmSource.realmGet$loop());
        unmanagedCopy.realmSet$direction(realmSource.realmGet$direction());
        unmanagedCopy.realmSet$segment(realmSource.realmGet$segment());
        unmanagedCopy.realmSet$order(realmSource.realmGet$order());

        // Returns the plain copy, which the cache also holds for reuse by other references in the
        // same call.
        return unmanagedObject;
    }

    /**
     * Overwrites the managed realmObject with every field of newObject, including the palette
     * link, and returns realmObject.
     */
    static SimpleScene update(Realm realm, SimpleSceneColumnInfo columnInfo, SimpleScene realmObject, SimpleScene newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface realmObjectTarget = (me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) realmObject;
        me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface realmObjectSource = (me_jalnerel_jalnerel_models_SimpleSceneRealmProxyInterface) newObject;
        Table table = realm.getTable(SimpleScene.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // The uuid is written too; copyOrUpdate found realmObject by this same value, so it does
        // not change.
        builder.addString(columnInfo.uuidColKey, realmObjectSource.realmGet$uuid());
        builder.addInteger(columnInfo.sceneIdColKey, realmObjectSource.realmGet$sceneId());
        builder.addString(columnInfo.accessoryUuidColKey, realmObjectSource.realmGet$accessoryUuid());
        builder.addBoolean(columnInfo.isFavoriteColKey, realmObjectSource.realmGet$isFavorite());
        builder.addString(columnInfo.nameColKey, realmObjectSource.realmGet$name());

        Palette palette = realmObjectSource.realmGet$palette();
        if (palette == null) {
            // A null palette clears the link on the existing row.
            builder.addNull(columnInfo.paletteColKey);
        } else {
            Palette cachepalette = (Palette) cache.get(palette);
            if (cachepalette != null) {
                builder.addObject(columnInfo.paletteColKey, cachepalette);
            } else {
                // A palette not yet seen in this call is copied or updated with update forced to
                // true, regardless of how this call was reached.
                builder.addObject(columnInfo.paletteColKey, io.realm.me_jalnerel_jalnerel_models_PaletteRealmProxy.copyOrUpdate(realm, (io.realm.me_jalnerel_jalnerel_models_PaletteRealmProxy.PaletteColumnInfo) realm.getSchema().getColumnInfo(Palette.class), palette, true, cache, flags));
            }
        }

        builder.addString(columnInfo.effectTypeColKey, realmObjectSource.realmGet$effectType());
        builder.addInteger(columnInfo.transitTimeColKey, realmObjectSource.realmGet$transitTime());
        builder.addInteger(columnInfo.waitTimeColKey, realmObjectSource.realmGet$waitTime());
        builder.addInteger(columnInfo.backgroundProbabilityColKey, realmObjectSource.realmGet$backgroundProbability());
        builder.addBoolean(columnInfo.loopColKey, realmObjectSource.realmGet$loop());
        builder.addInteger(columnInfo.directionColKey, realmObjectSource.realmGet$direction());
        builder.addInteger(columnInfo.segmentColKey, realmObjectSource.realmGet$segment());
        builder.addInteger(columnInfo.orderColKey, realmObjectSource.realmGet$order());

        // Applies all collected values to the existing object in one step.
        builder.updateExistingObject();
        return realmObject;
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison means a proxy never equals a plain SimpleScene, even with identical
        // field values.
        if (o == null || getClass() != o.getClass()) return false;

        me_jalnerel_jalnerel_models_SimpleSceneRealmProxy aSimpleScene = (me_jalnerel_jalnerel_models_SimpleSceneRealmProxy)o;

        BaseRealm otherRealm = proxyState.getRealm$realm();
        BaseRealm thisRealm = aSimpleScene.proxyState.getRealm$realm();
        String path1 = otherRealm.getPath();
        String path2 = thisRealm.getPath();
        if (path1 == null ? path2 != null : !path1.equals(path2)) return false;
        if (otherRealm.isFrozen() != thisRealm.isFrozen()) return false;
        // Proxies of the same row read at different Realm versions compare unequal.
        if (!otherRealm.sharedRealm.getVersionID().equals(thisRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aSimpleScene.proxyState.getRow$realm().getTable().getName();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) return false;

        // Within the same table and version, the object key alone decides identity.
        if (proxyState.getRow$realm().getObjectKey() != aSimpleScene.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }

    /**
     * Returns the same name used for the schema lookup and the schema builder above.
     */
    public static String getSimpleClassName() {
        return "SimpleScene";
    }

    public static final class ClassNameHelper {
        /**
         * Holds the stored class name as a constant, matching getSimpleClassName.
         */
        public static final String INTERNAL_CLASS_NAME = "SimpleScene";
    }

}
