/*
 * Maps the Animation model onto one Realm table row: each realmGet$ and realmSet$ pair reads or
 * writes a single column through the row held in proxyState, using column keys looked up once in
 * AnimationColumnInfo. Static helpers move whole objects in and out of the database: JSON objects
 * and JSON streams become rows, unmanaged objects are copied, inserted or merged by their uuid
 * primary key, and managed rows are copied back out as unmanaged objects down to a chosen depth.
 * Links to Palette, Plugin and a list of PluginSetting are handled by calling the matching helpers
 * of those models' proxies. One cache map is shared through each call tree, so an object reached
 * twice maps to one row or one copy. Setters take one path while the proxy is still being
 * constructed, where they write defaults or do nothing, and another afterwards, where they check
 * the Realm first and then write through the row.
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

import me.jalnerel.jalnerel.models.Animation;
import me.jalnerel.jalnerel.models.Palette;
import me.jalnerel.jalnerel.models.Plugin;
import me.jalnerel.jalnerel.models.PluginSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances stand for one managed Animation row, and every accessor is overridden so field access
 * reads and writes the database instead of the Java fields inherited from Animation. All
 * per-instance state comes from proxyState and columnInfo, which realm$injectObjectContext copies
 * out of a thread-local context. Callers must fill that context before constructing a proxy and
 * clear it afterwards, as newProxyInstance, copyOrUpdate and createOrUpdateUsingJsonObject do.
 */
public class me_jalnerel_jalnerel_models_AnimationRealmProxy extends Animation
    implements io.realm.internal.RealmObjectProxy, me_jalnerel_jalnerel_models_AnimationRealmProxyInterface {

    /**
     * Holds the table's column key for each of the 30 persisted properties, resolved by name from
     * the live schema so accessors never look columns up by string. Instances are duplicated
     * through copy rather than shared when a mutable or immutable variant is needed, so any key
     * field added here must also be added to copy(ColumnInfo, ColumnInfo), or the duplicate keeps
     * a stale value.
     */
    static final class AnimationColumnInfo extends ColumnInfo {
        /**
         * Key of the primary-key column; the JSON, copy and insert helpers search it with
         * findFirstString, or findFirstNull for a null key, to choose between creating a row and
         * reusing one.
         */
        long uuidColKey;
        long nameColKey;
        long descriptionColKey;
        long isFavColKey;
        long orderColKey;
        long loopColKey;
        long windowSizeColKey;
        long maxDelayTimeColKey;
        long minDelayTimeColKey;
        long maxBrightnessColKey;
        long minBrightnessColKey;
        long maxTransitTimeColKey;
        long minTransitTimeColKey;
        long flowFactorColKey;
        long explodeFactorColKey;
        long animationTypeColKey;
        long accessoryUuidColKey;
        long versionColKey;
        long directionColKey;
        long colorTypeColKey;
        long animationDataColKey;
        /**
         * Link column holding the key of one Palette row, or nothing; realmGet$palette turns that
         * key back into a Palette object.
         */
        long paletteColKey;
        long pluginColKey;
        long pluginUuidColKey;
        long pluginTypeColKey;
        long categoryColKey;
        /**
         * List column holding an ordered list of PluginSetting row keys rather than a single key;
         * it is read through getModelList or OsList, never through getLink.
         */
        long pluginSettingsColKey;
        long hasOverlayColKey;
        /**
         * Second link column that also targets Palette, so palette and secondaryPalette can point
         * at the same row or at different rows.
         */
        long secondaryPaletteColKey;
        long isInteractiveColKey;

        /**
         * Resolves every key from the live schema's Animation class. The capacity 30 passed to
         * super matches the number of addColumnDetails calls below, one per persisted property.
         * The Java name and the column name are the same string in every call, so no field is
         * stored under a different name in the database.
         */
        AnimationColumnInfo(OsSchemaInfo schemaInfo) {
            super(30);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("Animation");
            this.uuidColKey = addColumnDetails("uuid", "uuid", objectSchemaInfo);
            this.nameColKey = addColumnDetails("name", "name", objectSchemaInfo);
            this.descriptionColKey = addColumnDetails("description", "description", objectSchemaInfo);
            this.isFavColKey = addColumnDetails("isFav", "isFav", objectSchemaInfo);
            this.orderColKey = addColumnDetails("order", "order", objectSchemaInfo);
            this.loopColKey = addColumnDetails("loop", "loop", objectSchemaInfo);
            this.windowSizeColKey = addColumnDetails("windowSize", "windowSize", objectSchemaInfo);
            this.maxDelayTimeColKey = addColumnDetails("maxDelayTime", "maxDelayTime", objectSchemaInfo);
            this.minDelayTimeColKey = addColumnDetails("minDelayTime", "minDelayTime", objectSchemaInfo);
            this.maxBrightnessColKey = addColumnDetails("maxBrightness", "maxBrightness", objectSchemaInfo);
            this.minBrightnessColKey = addColumnDetails("minBrightness", "minBrightness", objectSchemaInfo);
            this.maxTransitTimeColKey = addColumnDetails("maxTransitTime", "maxTransitTime", objectSchemaInfo);
            this.minTransitTimeColKey = addColumnDetails("minTransitTime", "minTransitTime", objectSchemaInfo);
            this.flowFactorColKey = addColumnDetails("flowFactor", "flowFactor", objectSchemaInfo);
            this.explodeFactorColKey = addColumnDetails("explodeFactor", "explodeFactor", objectSchemaInfo);
            this.animationTypeColKey = addColumnDetails("animationType", "animationType", objectSchemaInfo);
            this.accessoryUuidColKey = addColumnDetails("accessoryUuid", "accessoryUuid", objectSchemaInfo);
            this.versionColKey = addColumnDetails("version", "version", objectSchemaInfo);
            this.directionColKey = addColumnDetails("direction", "direction", objectSchemaInfo);
            this.colorTypeColKey = addColumnDetails("colorType", "colorType", objectSchemaInfo);
            this.animationDataColKey = addColumnDetails("animationData", "animationData", objectSchemaInfo);
            this.paletteColKey = addColumnDetails("palette", "palette", objectSchemaInfo);
            this.pluginColKey = addColumnDetails("plugin", "plugin", objectSchemaInfo);
            this.pluginUuidColKey = addColumnDetails("pluginUuid", "pluginUuid", objectSchemaInfo);
            this.pluginTypeColKey = addColumnDetails("pluginType", "pluginType", objectSchemaInfo);
            this.categoryColKey = addColumnDetails("category", "category", objectSchemaInfo);
            this.pluginSettingsColKey = addColumnDetails("pluginSettings", "pluginSettings", objectSchemaInfo);
            this.hasOverlayColKey = addColumnDetails("hasOverlay", "hasOverlay", objectSchemaInfo);
            this.secondaryPaletteColKey = addColumnDetails("secondaryPalette", "secondaryPalette", objectSchemaInfo);
            this.isInteractiveColKey = addColumnDetails("isInteractive", "isInteractive", objectSchemaInfo);
        }

        /**
         * Builds a duplicate of src: the base constructor takes the mutable flag and the copy(src,
         * this) call fills all 30 keys, which would otherwise stay at 0.
         */
        AnimationColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Produces a mutable or immutable duplicate by way of the copy constructor above.
         */
        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new AnimationColumnInfo(this, mutable);
        }

        /**
         * Copies each key field from one instance to another; both arguments must really be
         * AnimationColumnInfo or the casts throw ClassCastException. The order of assignments does
         * not matter because each field is independent.
         */
        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final AnimationColumnInfo src = (AnimationColumnInfo) rawSrc;
            final AnimationColumnInfo dst = (AnimationColumnInfo) rawDst;
            dst.uuidColKey = src.uuidColKey;
            dst.nameColKey = src.nameColKey;
            dst.descriptionColKey = src.descriptionColKey;
            dst.isFavColKey = src.isFavColKey;
            dst.orderColKey = src.orderColKey;
            dst.loopColKey = src.loopColKey;
            dst.windowSizeColKey = src.windowSizeColKey;
            dst.maxDelayTimeColKey = src.maxDelayTimeColKey;
            dst.minDelayTimeColKey = src.minDelayTimeColKey;
            dst.maxBrightnessColKey = src.maxBrightnessColKey;
            dst.minBrightnessColKey = src.minBrightnessColKey;
            dst.maxTransitTimeColKey = src.maxTransitTimeColKey;
            dst.minTransitTimeColKey = src.minTransitTimeColKey;
            dst.flowFactorColKey = src.flowFactorColKey;
            dst.explodeFactorColKey = src.explodeFactorColKey;
            dst.animationTypeColKey = src.animationTypeColKey;
            dst.accessoryUuidColKey = src.accessoryUuidColKey;
            dst.versionColKey = src.versionColKey;
            dst.directionColKey = src.directionColKey;
            dst.colorTypeColKey = src.colorTypeColKey;
            dst.animationDataColKey = src.animationDataColKey;
            dst.paletteColKey = src.paletteColKey;
            dst.pluginColKey = src.pluginColKey;
            dst.pluginUuidColKey = src.pluginUuidColKey;
            dst.pluginTypeColKey = src.pluginTypeColKey;
            dst.categoryColKey = src.categoryColKey;
            dst.pluginSettingsColKey = src.pluginSettingsColKey;
            dst.hasOverlayColKey = src.hasOverlayColKey;
            dst.secondaryPaletteColKey = src.secondaryPaletteColKey;
            dst.isInteractiveColKey = src.isInteractiveColKey;
        }
    }

    /**
     * Built once when the class loads and handed out by getExpectedObjectSchemaInfo, so every
     * caller gets the same description instead of a rebuilt one.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Set only by realm$injectObjectContext; every accessor reads its column key from here, so an
     * accessor used before injection would fail with NullPointerException.
     */
    private AnimationColumnInfo columnInfo;
    /**
     * Bundles the Realm, the row, the default-value flag and the excluded field names for this
     * instance; it stays null until realm$injectObjectContext runs.
     */
    private ProxyState<Animation> proxyState;
    /**
     * Lazily created wrapper over the native list column, kept so that repeated
     * realmGet$pluginSettings calls return one and the same RealmList object.
     */
    private RealmList<PluginSetting> pluginSettingsRealmList;

    /**
     * The body calls setConstructionFinished on proxyState, so realm$injectObjectContext must
     * already have filled proxyState before this body runs, or the call throws
     * NullPointerException. Before that call isUnderConstruction reports true and the setters take
     * their construction branch; after it every setter checks the Realm and writes through the
     * row.
     */
    me_jalnerel_jalnerel_models_AnimationRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Copies the Realm, row, column info, default-value flag and exclude list out of the
     * thread-local BaseRealm.objectContext that the caller filled with set(...). The early return
     * makes any second call a no-op, so state injected once is never replaced by whatever context
     * a later call would find.
     */
    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }

        // The context is per thread, so the caller must set it and construct the proxy on the same
        // thread; the helpers in this class clear it straight after construction.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The cast assumes the context was filled with Animation's column info; every caller in
        // this class passes either realm.getSchema().getColumnInfo(Animation.class) or the
        // columnInfo argument it was given.
        this.columnInfo = (AnimationColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<Animation>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // Decides whether setters called during construction write to the row; every context set
        // in this class passes false, so those writes are dropped.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        // Names of link fields the construction-time link setters must leave alone;
        // createOrUpdateUsingJsonObject hands in the link keys present in its JSON through
        // createObjectInternal.
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Reads the primary key after checkIfValid; the schema declares uuid as not required, so null
     * is a possible result.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$uuid() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.uuidColKey);
    }

    /**
     * The key can only be supplied when the row is created, so a call during construction is
     * dropped without writing, and any call afterwards fails once the validity check has passed.
     */
    @Override
    public void realmSet$uuid(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key is always ignored.
            return;
        }

        // Primary Key.
        proxyState.getRealm$realm().checkIfValid();
        // Thrown for every value, including one equal to the stored key, because the value is
        // never compared with the row.
        throw new RealmException("Primary key field 'uuid' cannot be changed after object was created.");
    }

    /**
     * Returns the stored string or null; checkIfValid runs first so an unusable Realm is reported
     * before the row is touched.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$name() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.nameColKey);
    }

    /**
     * Has two write paths: during construction the value goes straight to the table, only if the
     * context accepted defaults; afterwards the row is written with setNull or setString after a
     * validity check.
     */
    @Override
    public void realmSet$name(String value) {
        if (proxyState.isUnderConstruction()) {
            // With acceptDefaultValue false, as in every context this class sets, values assigned
            // by the model while the object is being constructed never reach the row.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                // The table-level setters take the object key explicitly; the trailing true marks
                // the write as a default value rather than an ordinary change.
                row$realm.getTable().setNull(columnInfo.nameColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.nameColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        // Outside construction each write is checked first, so a setter on an unusable Realm fails
        // before any column changes.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            // A null name clears the column; the schema declares name nullable, so null is a legal
            // value here rather than an error.
            proxyState.getRow$realm().setNull(columnInfo.nameColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.nameColKey, value);
        }
    }

    /**
     * Same read path as realmGet$name, on the description column; null comes back when nothing was
     * stored.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$description() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.descriptionColKey);
    }

    /**
     * Same branches as realmSet$name: null always goes through setNull, so setString is never
     * handed a null value.
     */
    @Override
    public void realmSet$description(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.descriptionColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.descriptionColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.descriptionColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.descriptionColKey, value);
        }
    }

    /**
     * isFav is declared required in the schema, so the column always holds true or false and the
     * getter needs no null handling.
     */
    @Override
    public boolean realmGet$isFav() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isFavColKey);
    }

    /**
     * The argument is primitive, so there is no null branch; construction writes go through the
     * table with the default flag, later writes through the row.
     */
    @Override
    public void realmSet$isFav(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setBoolean(columnInfo.isFavColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isFavColKey, value);
    }

    /**
     * The column stores a long and the value is narrowed to int. Values written through this class
     * come from int fields, so 7 reads back as 7; a long such as 4294967303, which is 2^32 plus 7,
     * would also read back as 7 because only the low 32 bits survive the cast.
     */
    @Override
    public int realmGet$order() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.orderColKey);
    }

    /**
     * The int widens to long for setLong, so every int, negative ones included, round-trips
     * unchanged through realmGet$order.
     */
    @Override
    public void realmSet$order(int value) {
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

    /**
     * Required boolean column, read after the usual validity check.
     */
    @Override
    public boolean realmGet$loop() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.loopColKey);
    }

    /**
     * Writes the loop flag; during construction the write only happens when defaults are accepted,
     * and then it carries the default flag.
     */
    @Override
    public void realmSet$loop(boolean value) {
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

    /**
     * Same narrowing as realmGet$order: the long read from the row is cast to int.
     */
    @Override
    public int realmGet$windowSize() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.windowSizeColKey);
    }

    /**
     * No range is enforced: zero, negative or very large window sizes are stored exactly as given.
     */
    @Override
    public void realmSet$windowSize(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.windowSizeColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.windowSizeColKey, value);
    }

    /**
     * Narrowed from the stored long to int like the other integer getters.
     */
    @Override
    public int realmGet$maxDelayTime() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.maxDelayTimeColKey);
    }

    /**
     * No ordering against minDelayTime is checked here; each setter of the pair writes only its
     * own column.
     */
    @Override
    public void realmSet$maxDelayTime(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.maxDelayTimeColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.maxDelayTimeColKey, value);
    }

    /**
     * Read from its own column; nothing relates it to maxDelayTime when reading.
     */
    @Override
    public int realmGet$minDelayTime() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.minDelayTimeColKey);
    }

    /**
     * Written independently of maxDelayTime, so the pair can be set in either order without an
     * intermediate failure.
     */
    @Override
    public void realmSet$minDelayTime(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.minDelayTimeColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.minDelayTimeColKey, value);
    }

    /**
     * Narrowed from long to int like the other integer getters.
     */
    @Override
    public int realmGet$maxBrightness() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.maxBrightnessColKey);
    }

    /**
     * Any int, such as -1 or 1000, is stored as given; no brightness range is applied here.
     */
    @Override
    public void realmSet$maxBrightness(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.maxBrightnessColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.maxBrightnessColKey, value);
    }

    /**
     * Narrowed from long to int like the other integer getters.
     */
    @Override
    public int realmGet$minBrightness() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.minBrightnessColKey);
    }

    /**
     * Written independently of maxBrightness; no check keeps the minimum below the maximum.
     */
    @Override
    public void realmSet$minBrightness(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.minBrightnessColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.minBrightnessColKey, value);
    }

    /**
     * Narrowed from long to int like the other integer getters.
     */
    @Override
    public int realmGet$maxTransitTime() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.maxTransitTimeColKey);
    }

    /**
     * Stored as a long column even though the Java value is an int; no unit conversion happens
     * here.
     */
    @Override
    public void realmSet$maxTransitTime(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.maxTransitTimeColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.maxTransitTimeColKey, value);
    }

    /**
     * Narrowed from long to int like the other integer getters.
     */
    @Override
    public int realmGet$minTransitTime() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.minTransitTimeColKey);
    }

    /**
     * Written independently of maxTransitTime, with the same construction and default rules as the
     * other integer setters.
     */
    @Override
    public void realmSet$minTransitTime(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.minTransitTimeColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.minTransitTimeColKey, value);
    }

    /**
     * Reads a float column; the cast only restates the type getFloat already returns.
     */
    @Override
    public float realmGet$flowFactor() {
        proxyState.getRealm$realm().checkIfValid();
        return (float) proxyState.getRow$realm().getFloat(columnInfo.flowFactorColKey);
    }

    /**
     * Stored as a 32-bit float, so a value like 0.1f reads back bit for bit; the JSON importers
     * narrow from double before reaching this setter.
     */
    @Override
    public void realmSet$flowFactor(float value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setFloat(columnInfo.flowFactorColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setFloat(columnInfo.flowFactorColKey, value);
    }

    /**
     * Float column read like flowFactor, after the validity check.
     */
    @Override
    public float realmGet$explodeFactor() {
        proxyState.getRealm$realm().checkIfValid();
        return (float) proxyState.getRow$realm().getFloat(columnInfo.explodeFactorColKey);
    }

    /**
     * Same float handling as realmSet$flowFactor; no range is enforced.
     */
    @Override
    public void realmSet$explodeFactor(float value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setFloat(columnInfo.explodeFactorColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setFloat(columnInfo.explodeFactorColKey, value);
    }

    /**
     * Nullable string column; a stored null comes back as null.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$animationType() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.animationTypeColKey);
    }

    /**
     * Null goes to setNull and any other string to setString, on the construction path as well as
     * afterwards.
     */
    @Override
    public void realmSet$animationType(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.animationTypeColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.animationTypeColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.animationTypeColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.animationTypeColKey, value);
        }
    }

    /**
     * A plain string column, not a link; nothing here checks that the text matches any other row.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$accessoryUuid() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.accessoryUuidColKey);
    }

    /**
     * Null clears the column; otherwise the string is stored as given.
     */
    @Override
    public void realmSet$accessoryUuid(String value) {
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
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.accessoryUuidColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.accessoryUuidColKey, value);
        }
    }

    /**
     * Nullable string read straight from the row.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$version() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.versionColKey);
    }

    /**
     * Stored as free text; nothing here parses or compares versions.
     */
    @Override
    public void realmSet$version(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.versionColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.versionColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.versionColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.versionColKey, value);
        }
    }

    /**
     * Nullable string read straight from the row.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$direction() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.directionColKey);
    }

    /**
     * Stored as free text; the setter does not restrict it to any set of values.
     */
    @Override
    public void realmSet$direction(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.directionColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.directionColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.directionColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.directionColKey, value);
        }
    }

    /**
     * Nullable string read straight from the row.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$colorType() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.colorTypeColKey);
    }

    /**
     * Stored as free text with the usual null and construction handling.
     */
    @Override
    public void realmSet$colorType(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.colorTypeColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.colorTypeColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.colorTypeColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.colorTypeColKey, value);
        }
    }

    /**
     * Nullable string read straight from the row, returned whole.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$animationData() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.animationDataColKey);
    }

    /**
     * The whole string is written in one call; nothing here parses its content.
     */
    @Override
    public void realmSet$animationData(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.animationDataColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.animationDataColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.animationDataColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.animationDataColKey, value);
        }
    }

    /**
     * Returns null when the link column is empty; otherwise asks the Realm for a Palette object
     * over the linked row's key. The false and the empty list passed to get mean the returned
     * object accepts no default values and excludes no fields.
     */
    @Override
    @SuppressWarnings("cast")
    public Palette realmGet$palette() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.paletteColKey)) {
            return null;
        }
        // getLink supplies the linked row's key, which is only read after isNullLink ruled out an
        // empty link.
        return (Palette) proxyState.getRealm$realm().get(Palette.class, proxyState.getRow$realm().getLink(columnInfo.paletteColKey), false, Collections.<String>emptyList());
    }

    /**
     * During construction the link is written only if defaults are accepted and palette is not in
     * the exclude list, and an unmanaged Palette is first copied into the Realm so the link can
     * point at a real row. After construction the value must already be a managed object, since it
     * is cast to RealmObjectProxy to read its row key.
     */
    @Override
    public void realmSet$palette(Palette value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // createOrUpdateUsingJsonObject lists palette here when its JSON carries the key, so
            // the value from the JSON is set later instead of a default now.
            if (proxyState.getExcludeFields$realm().contains("palette")) {
                return;
            }
            // copyToRealm belongs to Realm, so the BaseRealm is cast; only unmanaged values take
            // this step.
            if (value != null && !RealmObject.isManaged(value)) {
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm(value);
            }

            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                // Null clears the link instead of pointing it at any row.
                row$realm.nullifyLink(columnInfo.paletteColKey);
            } else {
                // The value is checked before its row key is read for the link.
                proxyState.checkValidObject(value);
                row$realm.getTable().setLink(columnInfo.paletteColKey, row$realm.getObjectKey(), ((RealmObjectProxy)value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        // Null empties the link and returns before the object check, which is never handed null.
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.paletteColKey);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.paletteColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    /**
     * Same lookup as realmGet$palette on the plugin column: null for an empty link, otherwise a
     * Plugin over the linked row.
     */
    @Override
    @SuppressWarnings("cast")
    public Plugin realmGet$plugin() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.pluginColKey)) {
            return null;
        }
        return (Plugin) proxyState.getRealm$realm().get(Plugin.class, proxyState.getRow$realm().getLink(columnInfo.pluginColKey), false, Collections.<String>emptyList());
    }

    /**
     * Mirrors realmSet$palette for the plugin column, including the exclude-list check during
     * construction and the copyToRealm step for an unmanaged value.
     */
    @Override
    public void realmSet$plugin(Plugin value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // The JSON importer adds plugin here whenever the key is present, including when its
            // value is JSON null.
            if (proxyState.getExcludeFields$realm().contains("plugin")) {
                return;
            }
            // Only an unmanaged Plugin is copied; an already managed one is linked directly.
            if (value != null && !RealmObject.isManaged(value)) {
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm(value);
            }

            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.nullifyLink(columnInfo.pluginColKey);
            } else {
                proxyState.checkValidObject(value);
                row$realm.getTable().setLink(columnInfo.pluginColKey, row$realm.getObjectKey(), ((RealmObjectProxy)value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.pluginColKey);
            return;
        }
        proxyState.checkValidObject(value);
        // The row key of the managed Plugin becomes the link target; an unmanaged value would fail
        // the cast or the check above.
        proxyState.getRow$realm().setLink(columnInfo.pluginColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    /**
     * Stored separately from the plugin link; reading it does not consult the linked Plugin.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$pluginUuid() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.pluginUuidColKey);
    }

    /**
     * Setting this string never changes the plugin link, and setting the link never changes this
     * string.
     */
    @Override
    public void realmSet$pluginUuid(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.pluginUuidColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.pluginUuidColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.pluginUuidColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.pluginUuidColKey, value);
        }
    }

    /**
     * Nullable string read straight from the row.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$pluginType() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.pluginTypeColKey);
    }

    /**
     * Free text with the usual null and construction handling.
     */
    @Override
    public void realmSet$pluginType(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.pluginTypeColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.pluginTypeColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.pluginTypeColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.pluginTypeColKey, value);
        }
    }

    /**
     * Nullable string read straight from the row.
     */
    @Override
    @SuppressWarnings("cast")
    public String realmGet$category() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.categoryColKey);
    }

    /**
     * Free text with the usual null and construction handling.
     */
    @Override
    public void realmSet$category(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.categoryColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.categoryColKey, row$realm.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.categoryColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.categoryColKey, value);
        }
    }

    /**
     * The first call wraps the native list column in a RealmList and keeps it in
     * pluginSettingsRealmList; later calls return that same object. Because it wraps the stored
     * list, changes made through it go to the row and other writes to the list show through it.
     */
    @Override
    @SuppressWarnings("cast")
    public RealmList<PluginSetting> realmGet$pluginSettings() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (pluginSettingsRealmList != null) {
            return pluginSettingsRealmList;
        } else {
            // getModelList opens the list column of this row by its key; the wrapper is built on
            // the current Realm so item lookups use it.
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.pluginSettingsColKey);
            pluginSettingsRealmList = new RealmList<PluginSetting>(PluginSetting.class, osList, proxyState.getRealm$realm());
            return pluginSettingsRealmList;
        }
    }

    /**
     * Replaces the stored list with the items of value. If value has the same size as the stored
     * list, each slot is overwritten in place with setRow; otherwise the list is emptied and
     * refilled in order. Example: stored [a,b,c] with value [x,y,z] becomes x,y,z through three
     * setRow calls, while value [x,y] triggers removeAll and two addRow calls.
     */
    @Override
    public void realmSet$pluginSettings(RealmList<PluginSetting> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // Excluded when the JSON importer fills the list itself, so defaults must not add
            // items now.
            if (proxyState.getExcludeFields$realm().contains("pluginSettings")) {
                return;
            }
            // An unmanaged list is rebuilt so that each unmanaged item is copied into the Realm
            // first, while null items and items already managed are kept as they are. Unlike the
            // other construction branches this one does not return, so the rebuilt list is then
            // written through the general path below.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<PluginSetting> original = value;
                value = new RealmList<PluginSetting>();
                for (PluginSetting item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        // Reached after construction and, for this field alone, also from the construction branch
        // above.
        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.pluginSettingsColKey);
        // objects is 0 for a null value, so the loops below need no separate null guard.
        int objects = (value == null) ? 0 : value.size();
        // The size comparison picks between overwriting in place and a full rebuild; a null value
        // always takes the else branch.
        if (value != null && value.size() == osList.size()) {
            for (int i = 0; i < objects; i++) {
                PluginSetting linkedObject = value.get(i);
                // Each item is checked before its row key is read; a null or invalid item fails
                // here, possibly after earlier slots were already written.
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            // Clearing first makes the stored order equal to value's order once the appends
            // finish; for a null value the list is left empty.
            osList.removeAll();
            if (value == null) {
                return;
            }
            for (int i = 0; i < objects; i++) {
                PluginSetting linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    /**
     * Required boolean column, read after the validity check.
     */
    @Override
    public boolean realmGet$hasOverlay() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.hasOverlayColKey);
    }

    /**
     * Primitive argument, so no null branch; the construction path writes only when defaults are
     * accepted.
     */
    @Override
    public void realmSet$hasOverlay(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setBoolean(columnInfo.hasOverlayColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.hasOverlayColKey, value);
    }

    /**
     * Same link logic as realmGet$palette, on the second column that targets Palette.
     */
    @Override
    @SuppressWarnings("cast")
    public Palette realmGet$secondaryPalette() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.secondaryPaletteColKey)) {
            return null;
        }
        return (Palette) proxyState.getRealm$realm().get(Palette.class, proxyState.getRow$realm().getLink(columnInfo.secondaryPaletteColKey), false, Collections.<String>emptyList());
    }

    /**
     * Mirrors realmSet$palette for the secondaryPalette column, with its own exclude-list name.
     */
    @Override
    public void realmSet$secondaryPalette(Palette value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // Checked by its own field name, so the importer can exclude this link while still
            // letting palette take defaults, or the reverse.
            if (proxyState.getExcludeFields$realm().contains("secondaryPalette")) {
                return;
            }
            if (value != null && !RealmObject.isManaged(value)) {
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm(value);
            }

            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.nullifyLink(columnInfo.secondaryPaletteColKey);
            } else {
                proxyState.checkValidObject(value);
                row$realm.getTable().setLink(columnInfo.secondaryPaletteColKey, row$realm.getObjectKey(), ((RealmObjectProxy)value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.secondaryPaletteColKey);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.secondaryPaletteColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    /**
     * Required boolean column, read after the validity check.
     */
    @Override
    public boolean realmGet$isInteractive() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isInteractiveColKey);
    }

    /**
     * Same shape as the other boolean setters: default-flagged table write during construction,
     * row write after.
     */
    @Override
    public void realmSet$isInteractive(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setBoolean(columnInfo.isInteractiveColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isInteractiveColKey, value);
    }

    /**
     * Describes the Animation class this code expects: 30 persisted properties and 0 computed
     * ones, in the order below. For addPersistedProperty the three flags are primary key, indexed
     * and required. Every string is nullable, every boolean, integer and float is required, and
     * link properties name their target class, with palette and secondaryPalette both pointing at
     * Palette.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("Animation", 30, 0);
        // uuid is the only primary key and is not required, which is why the lookup code searches
        // it with findFirstNull when the key is null.
        builder.addPersistedProperty("uuid", RealmFieldType.STRING, true, false, false);
        builder.addPersistedProperty("name", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("description", RealmFieldType.STRING, false, false, false);
        // Required primitives match the JSON importers, which throw IllegalArgumentException when
        // these keys hold null.
        builder.addPersistedProperty("isFav", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("order", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("loop", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("windowSize", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("maxDelayTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("minDelayTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("maxBrightness", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("minBrightness", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("maxTransitTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("minTransitTime", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("flowFactor", RealmFieldType.FLOAT, false, false, true);
        builder.addPersistedProperty("explodeFactor", RealmFieldType.FLOAT, false, false, true);
        builder.addPersistedProperty("animationType", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("accessoryUuid", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("version", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("direction", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("colorType", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("animationData", RealmFieldType.STRING, false, false, false);
        // An OBJECT link stores at most one target row key, so a missing Palette is an empty link
        // rather than a null column.
        builder.addPersistedLinkProperty("palette", RealmFieldType.OBJECT, "Palette");
        builder.addPersistedLinkProperty("plugin", RealmFieldType.OBJECT, "Plugin");
        builder.addPersistedProperty("pluginUuid", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("pluginType", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("category", RealmFieldType.STRING, false, false, false);
        // A LIST link: the row holds an ordered, possibly repeating list of PluginSetting keys.
        builder.addPersistedLinkProperty("pluginSettings", RealmFieldType.LIST, "PluginSetting");
        builder.addPersistedProperty("hasOverlay", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedLinkProperty("secondaryPalette", RealmFieldType.OBJECT, "Palette");
        builder.addPersistedProperty("isInteractive", RealmFieldType.BOOLEAN, false, false, true);
        return builder.build();
    }

    /**
     * Returns the description built once at class load, not a fresh one per call.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Creates column info from the given live schema; the keys come from that schema, not from the
     * expected description above.
     */
    public static AnimationColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new AnimationColumnInfo(schemaInfo);
    }

    /**
     * Model name used where the Java class name is not wanted; it matches the class name passed to
     * the schema builder.
     */
    public static String getSimpleClassName() {
        return "Animation";
    }

    /**
     * Exposes the same model name as a compile-time constant.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "Animation";
    }

    /**
     * Creates a managed Animation from a JSON object or, when update is true and a row with the
     * same uuid exists, writes onto that row. Only keys present in the JSON are set: absent keys
     * leave an updated row as it was and a created row with the table's defaults. Links recurse
     * into the Palette, Plugin and PluginSetting proxies with the same update flag, and a JSON
     * null for a required primitive throws IllegalArgumentException after the earlier fields have
     * already been written.
     */
    @SuppressWarnings("cast")
    public static Animation createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Link keys present in the JSON are excluded from default handling during creation, so
        // construction does not set links that the code below sets anyway. The initial capacity of
        // 4 fits the four link fields.
        final List<String> excludeFields = new ArrayList<String>(4);
        if (json.has("palette")) {
            excludeFields.add("palette");
        }
        if (json.has("plugin")) {
            excludeFields.add("plugin");
        }
        if (json.has("pluginSettings")) {
            excludeFields.add("pluginSettings");
        }
        if (json.has("secondaryPalette")) {
            excludeFields.add("secondaryPalette");
        }
        // Stays null unless the update lookup finds a row; a null here makes the code below create
        // one.
        Animation obj = null;
        if (update) {
            Table table = realm.getTable(Animation.class);
            AnimationColumnInfo columnInfo = (AnimationColumnInfo) realm.getSchema().getColumnInfo(Animation.class);
            long pkColumnKey = columnInfo.uuidColKey;
            long objKey = Table.NO_MATCH;
            // org.json's isNull is also true for a missing key, so an object without uuid is
            // looked up as a null key; if nothing matches, the has check below still rejects it.
            if (json.isNull("uuid")) {
                objKey = table.findFirstNull(pkColumnKey);
            } else {
                objKey = table.findFirstString(pkColumnKey, json.getString("uuid"));
            }
            // A match is wrapped in a proxy by filling the thread-local context, constructing, and
            // clearing in finally, so even a failed construction leaves no context behind for the
            // next object.
            if (objKey != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // false means defaults are not accepted, so existing column values are not
                    // overwritten during construction.
                    objectContext.set(realm, table.getUncheckedRow(objKey), realm.getSchema().getColumnInfo(Animation.class), false, Collections.<String> emptyList());
                    obj = new io.realm.me_jalnerel_jalnerel_models_AnimationRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        // Reached on create, or on update when no row matched the key.
        if (obj == null) {
            if (!json.has("uuid")) {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
            }
            // A JSON null key creates the row with a null primary key; the true argument accepts
            // defaults, with the excluded link fields left out.
            if (json.isNull("uuid")) {
                obj = (io.realm.me_jalnerel_jalnerel_models_AnimationRealmProxy) realm.createObjectInternal(Animation.class, null, true, excludeFields);
            } else {
                obj = (io.realm.me_jalnerel_jalnerel_models_AnimationRealmProxy) realm.createObjectInternal(Animation.class, json.getString("uuid"), true, excludeFields);
            }
        }

        // Every write below goes through the interface, so it reaches the proxy's setters, which
        // by now are past construction.
        final me_jalnerel_jalnerel_models_AnimationRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) obj;
        // Present-but-null clears the column, while an absent key leaves it unchanged; the same
        // pattern holds for every nullable string below.
        if (json.has("name")) {
            if (json.isNull("name")) {
                objProxy.realmSet$name(null);
            } else {
                objProxy.realmSet$name((String) json.getString("name"));
            }
        }
        if (json.has("description")) {
            if (json.isNull("description")) {
                objProxy.realmSet$description(null);
            } else {
                objProxy.realmSet$description((String) json.getString("description"));
            }
        }
        // Required fields are either set from the JSON or rejected on null; there is no way to
        // clear them.
        if (json.has("isFav")) {
            if (json.isNull("isFav")) {
                // Thrown after the fields above may already have been written to the row.
                throw new IllegalArgumentException("Trying to set non-nullable field 'isFav' to null.");
            } else {
                objProxy.realmSet$isFav((boolean) json.getBoolean("isFav"));
            }
        }
        if (json.has("order")) {
            if (json.isNull("order")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'order' to null.");
            } else {
                // The int from getInt is widened back to long inside realmSet$order.
                objProxy.realmSet$order((int) json.getInt("order"));
            }
        }
        if (json.has("loop")) {
            if (json.isNull("loop")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'loop' to null.");
            } else {
                objProxy.realmSet$loop((boolean) json.getBoolean("loop"));
            }
        }
        if (json.has("windowSize")) {
            if (json.isNull("windowSize")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'windowSize' to null.");
            } else {
                objProxy.realmSet$windowSize((int) json.getInt("windowSize"));
            }
        }
        if (json.has("maxDelayTime")) {
            if (json.isNull("maxDelayTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'maxDelayTime' to null.");
            } else {
                objProxy.realmSet$maxDelayTime((int) json.getInt("maxDelayTime"));
            }
        }
        if (json.has("minDelayTime")) {
            if (json.isNull("minDelayTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'minDelayTime' to null.");
            } else {
                objProxy.realmSet$minDelayTime((int) json.getInt("minDelayTime"));
            }
        }
        if (json.has("maxBrightness")) {
            if (json.isNull("maxBrightness")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'maxBrightness' to null.");
            } else {
                objProxy.realmSet$maxBrightness((int) json.getInt("maxBrightness"));
            }
        }
        if (json.has("minBrightness")) {
            if (json.isNull("minBrightness")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'minBrightness' to null.");
            } else {
                objProxy.realmSet$minBrightness((int) json.getInt("minBrightness"));
            }
        }
        if (json.has("maxTransitTime")) {
            if (json.isNull("maxTransitTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'maxTransitTime' to null.");
            } else {
                objProxy.realmSet$maxTransitTime((int) json.getInt("maxTransitTime"));
            }
        }
        if (json.has("minTransitTime")) {
            if (json.isNull("minTransitTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'minTransitTime' to null.");
            } else {
                objProxy.realmSet$minTransitTime((int) json.getInt("minTransitTime"));
            }
        }
        if (json.has("flowFactor")) {
            if (json.isNull("flowFactor")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'flowFactor' to null.");
            } else {
                // getDouble is narrowed to float, so a JSON value such as 0.1 is stored as the
                // nearest float, 0.1f.
                objProxy.realmSet$flowFactor((float) json.getDouble("flowFactor"));
            }
        }
        if (json.has("explodeFactor")) {
            if (json.isNull("explodeFactor")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'explodeFactor' to null.");
            } else {
                objProxy.realmSet$explodeFactor((float) json.getDouble("explodeFactor"));
            }
        }
        if (json.has("animationType")) {
            if (json.isNull("animationType")) {
                objProxy.realmSet$animationType(null);
            } else {
                objProxy.realmSet$animationType((String) json.getString("animationType"));
            }
        }
        if (json.has("accessoryUuid")) {
            if (json.isNull("accessoryUuid")) {
                objProxy.realmSet$accessoryUuid(null);
            } else {
                objProxy.realmSet$accessoryUuid((String) json.getString("accessoryUuid"));
            }
        }
        if (json.has("version")) {
            if (json.isNull("version")) {
                objProxy.realmSet$version(null);
            } else {
                objProxy.realmSet$version((String) json.getString("version"));
            }
        }
        if (json.has("direction")) {
            if (json.isNull("direction")) {
                objProxy.realmSet$direction(null);
            } else {
                objProxy.realmSet$direction((String) json.getString("direction"));
            }
        }
        if (json.has("colorType")) {
            if (json.isNull("colorType")) {
                objProxy.realmSet$colorType(null);
            } else {
                objProxy.realmSet$colorType((String) json.getString("colorType"));
            }
        }
        if (json.has("animationData")) {
            if (json.isNull("animationData")) {
                objProxy.realmSet$animationData(null);
            } else {
                objProxy.realmSet$animationData((String) json.getString("animationData"));
            }
        }
        // On update, a present palette key replaces the link even when the row already had one; an
        // absent key keeps the old link.
        if (json.has("palette")) {
            if (json.isNull("palette")) {
                objProxy.realmSet$palette(null);
            } else {
                // The nested object goes through the Palette proxy with the same update flag, so
                // that proxy's own create-or-update rule applies to it before it is linked here.
                Palette paletteObj = me_jalnerel_jalnerel_models_PaletteRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("palette"), update);
                objProxy.realmSet$palette(paletteObj);
            }
        }
        if (json.has("plugin")) {
            if (json.isNull("plugin")) {
                objProxy.realmSet$plugin(null);
            } else {
                Plugin pluginObj = me_jalnerel_jalnerel_models_PluginRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("plugin"), update);
                objProxy.realmSet$plugin(pluginObj);
            }
        }
        // Stored as text only; setting pluginUuid here does not touch the plugin link set just
        // above.
        if (json.has("pluginUuid")) {
            if (json.isNull("pluginUuid")) {
                objProxy.realmSet$pluginUuid(null);
            } else {
                objProxy.realmSet$pluginUuid((String) json.getString("pluginUuid"));
            }
        }
        if (json.has("pluginType")) {
            if (json.isNull("pluginType")) {
                objProxy.realmSet$pluginType(null);
            } else {
                objProxy.realmSet$pluginType((String) json.getString("pluginType"));
            }
        }
        if (json.has("category")) {
            if (json.isNull("category")) {
                objProxy.realmSet$category(null);
            } else {
                objProxy.realmSet$category((String) json.getString("category"));
            }
        }
        if (json.has("pluginSettings")) {
            if (json.isNull("pluginSettings")) {
                // JSON null empties the list through realmSet$pluginSettings's removeAll branch.
                objProxy.realmSet$pluginSettings(null);
            } else {
                // The current list is emptied first, so the JSON array replaces it completely; an
                // empty array leaves the list empty.
                objProxy.realmGet$pluginSettings().clear();
                JSONArray array = json.getJSONArray("pluginSettings");
                for (int i = 0; i < array.length(); i++) {
                    // Each element is created or updated through the PluginSetting proxy before it
                    // is appended, so element i of the array becomes position i in the list.
                    PluginSetting item = me_jalnerel_jalnerel_models_PluginSettingRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$pluginSettings().add(item);
                }
            }
        }
        if (json.has("hasOverlay")) {
            if (json.isNull("hasOverlay")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'hasOverlay' to null.");
            } else {
                objProxy.realmSet$hasOverlay((boolean) json.getBoolean("hasOverlay"));
            }
        }
        if (json.has("secondaryPalette")) {
            if (json.isNull("secondaryPalette")) {
                objProxy.realmSet$secondaryPalette(null);
            } else {
                Palette secondaryPaletteObj = me_jalnerel_jalnerel_models_PaletteRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("secondaryPalette"), update);
                objProxy.realmSet$secondaryPalette(secondaryPaletteObj);
            }
        }
        if (json.has("isInteractive")) {
            if (json.isNull("isInteractive")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'isInteractive' to null.");
            } else {
                objProxy.realmSet$isInteractive((boolean) json.getBoolean("isInteractive"));
            }
        }
        // Returns the managed proxy, whether it was found by key or newly created.
        return obj;
    }

    /**
     * Reads one JSON object from the stream into an unmanaged Animation and only then copies it
     * into the Realm with copyToRealm, so no Animation row exists until the whole object has been
     * read. Keys may come in any order and unknown keys are skipped. The uuid key must appear,
     * even with a null value, or the method throws once the object is consumed.
     */
    @SuppressWarnings("cast")
    public static Animation createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // A plain Animation, not a proxy, so the setters below only fill Java fields.
        final Animation obj = new Animation();
        final me_jalnerel_jalnerel_models_AnimationRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) obj;
        reader.beginObject();
        // Tracks whether uuid was seen; a null value still counts as present.
        boolean hasUuid = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("uuid")) {
                // peek inspects the next token without consuming it, so the null case can be told
                // apart before reading a string.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$uuid((String) reader.nextString());
                } else {
                    // skipValue consumes the JSON null token so the reader stays aligned on the
                    // next name.
                    reader.skipValue();
                    objProxy.realmSet$uuid(null);
                }
                hasUuid = true;
            } else if (name.equals("name")) {
                // Each nullable string key follows this pattern: read the string, or consume the
                // null and store null.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$name((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$name(null);
                }
            } else if (name.equals("description")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$description((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$description(null);
                }
            } else if (name.equals("isFav")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$isFav((boolean) reader.nextBoolean());
                } else {
                    // The null is consumed before throwing, but the reader is then left inside the
                    // unfinished object.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'isFav' to null.");
                }
            } else if (name.equals("order")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$order((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'order' to null.");
                }
            } else if (name.equals("loop")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$loop((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'loop' to null.");
                }
            } else if (name.equals("windowSize")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$windowSize((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'windowSize' to null.");
                }
            } else if (name.equals("maxDelayTime")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$maxDelayTime((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'maxDelayTime' to null.");
                }
            } else if (name.equals("minDelayTime")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$minDelayTime((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'minDelayTime' to null.");
                }
            } else if (name.equals("maxBrightness")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$maxBrightness((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'maxBrightness' to null.");
                }
            } else if (name.equals("minBrightness")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$minBrightness((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'minBrightness' to null.");
                }
            } else if (name.equals("maxTransitTime")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$maxTransitTime((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'maxTransitTime' to null.");
                }
            } else if (name.equals("minTransitTime")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$minTransitTime((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'minTransitTime' to null.");
                }
            } else if (name.equals("flowFactor")) {
                if (reader.peek() != JsonToken.NULL) {
                    // nextDouble is narrowed to float, as in the JSONObject path.
                    objProxy.realmSet$flowFactor((float) reader.nextDouble());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'flowFactor' to null.");
                }
            } else if (name.equals("explodeFactor")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$explodeFactor((float) reader.nextDouble());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'explodeFactor' to null.");
                }
            } else if (name.equals("animationType")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$animationType((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$animationType(null);
                }
            } else if (name.equals("accessoryUuid")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$accessoryUuid((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$accessoryUuid(null);
                }
            } else if (name.equals("version")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$version((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$version(null);
                }
            } else if (name.equals("direction")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$direction((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$direction(null);
                }
            } else if (name.equals("colorType")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$colorType((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$colorType(null);
                }
            } else if (name.equals("animationData")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$animationData((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$animationData(null);
                }
            } else if (name.equals("palette")) {
                // For links the null test comes first, because a non-null value is an object the
                // nested proxy must read itself.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$palette(null);
                } else {
                    // The Palette proxy reads the nested object from the same reader, leaving it
                    // at the next key of this object.
                    Palette paletteObj = me_jalnerel_jalnerel_models_PaletteRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$palette(paletteObj);
                }
            } else if (name.equals("plugin")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$plugin(null);
                } else {
                    Plugin pluginObj = me_jalnerel_jalnerel_models_PluginRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$plugin(pluginObj);
                }
            } else if (name.equals("pluginUuid")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$pluginUuid((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$pluginUuid(null);
                }
            } else if (name.equals("pluginType")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$pluginType((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$pluginType(null);
                }
            } else if (name.equals("category")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$category((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$category(null);
                }
            } else if (name.equals("pluginSettings")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$pluginSettings(null);
                } else {
                    // A fresh unmanaged list is set first so that realmGet$pluginSettings has a
                    // list to append to.
                    objProxy.realmSet$pluginSettings(new RealmList<PluginSetting>());
                    // Each array element is read in order by the PluginSetting proxy, and endArray
                    // then consumes the closing bracket.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        PluginSetting item = me_jalnerel_jalnerel_models_PluginSettingRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$pluginSettings().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("hasOverlay")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$hasOverlay((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'hasOverlay' to null.");
                }
            } else if (name.equals("secondaryPalette")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$secondaryPalette(null);
                } else {
                    Palette secondaryPaletteObj = me_jalnerel_jalnerel_models_PaletteRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$secondaryPalette(secondaryPaletteObj);
                }
            } else if (name.equals("isInteractive")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$isInteractive((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'isInteractive' to null.");
                }
            } else {
                // Unknown keys are skipped together with their whole value, nested objects and
                // arrays included.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only after endObject, so a missing key is reported once the object has been
        // fully read.
        if (!hasUuid) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
        }
        // copyToRealm turns the unmanaged object and its links into rows; the managed result is
        // returned, not obj.
        return realm.copyToRealm(obj);
    }

    /**
     * Wraps an existing row in a proxy by filling the thread-local context, running the
     * constructor, which picks the context up through realm$injectObjectContext, and clearing it
     * again. The exclude list is empty, and the row must belong to Animation's table since
     * Animation's column info is used.
     */
    private static me_jalnerel_jalnerel_models_AnimationRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(Animation.class), false, Collections.<String>emptyList());
        me_jalnerel_jalnerel_models_AnimationRealmProxy obj = new me_jalnerel_jalnerel_models_AnimationRealmProxy();
        // Clearing keeps a later proxy construction on this thread from reusing this row.
        objectContext.clear();
        return obj;
    }

    /**
     * Turns an Animation into a managed one. An object already managed by a Realm with the same
     * path is returned as is, and one managed on another thread is rejected. Otherwise, with
     * update true and a row whose uuid matches, that row is overwritten through update; in every
     * other case a new row is made by copy. The cache maps each source object to its managed
     * result across the whole call tree, so shared or cyclic references end up as one row.
     */
    public static Animation copyOrUpdate(Realm realm, AnimationColumnInfo columnInfo, Animation object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Frozen objects skip this check and are always copied or merged, even when they come from
        // this same file.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final BaseRealm otherRealm = ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm();
            if (otherRealm != null) {
                // Managed objects are bound to their thread, so one from another thread's Realm
                // cannot be read here.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // Same path means same database file, so the object is already stored where it
                // needs to be.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // An object already converted in this call tree comes straight from the cache, which stops
        // endless recursion on cycles.
        Object cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (Animation) cachedRealmObject;
        }

        Animation realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Animation.class);
            long pkColumnKey = columnInfo.uuidColKey;
            String value = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$uuid();
            long objKey = Table.NO_MATCH;
            // A null uuid is allowed by the schema and is looked up with findFirstNull.
            if (value == null) {
                objKey = table.findFirstNull(pkColumnKey);
            } else {
                objKey = table.findFirstString(pkColumnKey, value);
            }
            if (objKey == Table.NO_MATCH) {
                // No matching row: fall back to copy, which still passes update on to linked
                // objects.
                canUpdate = false;
            } else {
                try {
                    // The proxy for the matched row is cached before update runs, so links that
                    // lead back to this object during the update resolve to it.
                    objectContext.set(realm, table.getUncheckedRow(objKey), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new me_jalnerel_jalnerel_models_AnimationRealmProxy();
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // Example: update true and uuid a present in the table leads to update on that row; update
        // true with a absent, or update false, leads to copy.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row from a source object: scalar fields go in one OsObjectBuilder call, then
     * links are set on the new proxy. The row is cached against the source before any link is
     * followed, which lets a cycle back to this object resolve to the new row instead of
     * recursing. No uuid lookup happens here; copyOrUpdate has already decided to create.
     */
    public static Animation copy(Realm realm, AnimationColumnInfo columnInfo, Animation newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A second call for the same source in one call tree returns the first result instead of
        // making another row.
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (Animation) cachedRealmObject;
        }

        me_jalnerel_jalnerel_models_AnimationRealmProxyInterface unmanagedSource = (me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) newObject;

        Table table = realm.getTable(Animation.class);
        // flags are the caller's ImportFlag set and are passed to the builder and to every nested
        // copyOrUpdate.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.uuidColKey, unmanagedSource.realmGet$uuid());
        // Scalar and string fields are collected here; the row is only written when
        // createNewObject runs.
        builder.addString(columnInfo.nameColKey, unmanagedSource.realmGet$name());
        builder.addString(columnInfo.descriptionColKey, unmanagedSource.realmGet$description());
        builder.addBoolean(columnInfo.isFavColKey, unmanagedSource.realmGet$isFav());
        builder.addInteger(columnInfo.orderColKey, unmanagedSource.realmGet$order());
        builder.addBoolean(columnInfo.loopColKey, unmanagedSource.realmGet$loop());
        builder.addInteger(columnInfo.windowSizeColKey, unmanagedSource.realmGet$windowSize());
        builder.addInteger(columnInfo.maxDelayTimeColKey, unmanagedSource.realmGet$maxDelayTime());
        builder.addInteger(columnInfo.minDelayTimeColKey, unmanagedSource.realmGet$minDelayTime());
        builder.addInteger(columnInfo.maxBrightnessColKey, unmanagedSource.realmGet$maxBrightness());
        builder.addInteger(columnInfo.minBrightnessColKey, unmanagedSource.realmGet$minBrightness());
        builder.addInteger(columnInfo.maxTransitTimeColKey, unmanagedSource.realmGet$maxTransitTime());
        builder.addInteger(columnInfo.minTransitTimeColKey, unmanagedSource.realmGet$minTransitTime());
        builder.addFloat(columnInfo.flowFactorColKey, unmanagedSource.realmGet$flowFactor());
        builder.addFloat(columnInfo.explodeFactorColKey, unmanagedSource.realmGet$explodeFactor());
        builder.addString(columnInfo.animationTypeColKey, unmanagedSource.realmGet$animationType());
        builder.addString(columnInfo.accessoryUuidColKey, unmanagedSource.realmGet$accessoryUuid());
        builder.addString(columnInfo.versionColKey, unmanagedSource.realmGet$version());
        builder.addString(columnInfo.directionColKey, unmanagedSource.realmGet$direction());
        builder.addString(columnInfo.colorTypeColKey, unmanagedSource.realmGet$colorType());
        builder.addString(columnInfo.animationDataColKey, unmanagedSource.realmGet$animationData());
        builder.addString(columnInfo.pluginUuidColKey, unmanagedSource.realmGet$pluginUuid());
        builder.addString(columnInfo.pluginTypeColKey, unmanagedSource.realmGet$pluginType());
        builder.addString(columnInfo.categoryColKey, unmanagedSource.realmGet$category());
        builder.addBoolean(columnInfo.hasOverlayColKey, unmanagedSource.realmGet$hasOverlay());
        builder.addBoolean(columnInfo.isInteractiveColKey, unmanagedSource.realmGet$isInteractive());

        // Create the underlying object and cache it before setting any object/objectlist references
        // This will allow us to break any circular dependencies by using the object cache.
        Row row = builder.createNewObject();
        // newProxyInstance wraps the new row; its link setters below therefore run after
        // construction and write through the row.
        me_jalnerel_jalnerel_models_AnimationRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        cache.put(newObject, realmObjectCopy);

        // Finally add all fields that reference other Realm Objects, either directly or through a list
        Palette paletteObj = unmanagedSource.realmGet$palette();
        // A null source link explicitly clears the link on the new row.
        if (paletteObj == null) {
            realmObjectCopy.realmSet$palette(null);
        } else {
            // Cache hit: this Palette was already converted in this call tree, possibly as the
            // secondaryPalette of this same object.
            Palette cachepalette = (Palette) cache.get(paletteObj);
            if (cachepalette != null) {
                realmObjectCopy.realmSet$palette(cachepalette);
            } else {
                // Otherwise the Palette proxy converts it with the same update flag and the shared
                // cache.
                Palette proxypalette = me_jalnerel_jalnerel_models_PaletteRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_PaletteRealmProxy.PaletteColumnInfo) realm.getSchema().getColumnInfo(Palette.class), paletteObj, update, cache, flags);
                realmObjectCopy.realmSet$palette(proxypalette);
            }
        }

        Plugin pluginObj = unmanagedSource.realmGet$plugin();
        if (pluginObj == null) {
            realmObjectCopy.realmSet$plugin(null);
        } else {
            Plugin cacheplugin = (Plugin) cache.get(pluginObj);
            if (cacheplugin != null) {
                realmObjectCopy.realmSet$plugin(cacheplugin);
            } else {
                Plugin proxyplugin = me_jalnerel_jalnerel_models_PluginRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_PluginRealmProxy.PluginColumnInfo) realm.getSchema().getColumnInfo(Plugin.class), pluginObj, update, cache, flags);
                realmObjectCopy.realmSet$plugin(proxyplugin);
            }
        }

        // A null source list leaves the list as the builder created it.
        RealmList<PluginSetting> pluginSettingsList = unmanagedSource.realmGet$pluginSettings();
        if (pluginSettingsList != null) {
            RealmList<PluginSetting> pluginSettingsRealmList = realmObjectCopy.realmGet$pluginSettings();
            // Cleared before appending so the managed list ends with the same order and length as
            // the source.
            pluginSettingsRealmList.clear();
            for (int i = 0; i < pluginSettingsList.size(); i++) {
                PluginSetting pluginSettingsItem = pluginSettingsList.get(i);
                // The cache is tried per item, so an item appearing twice in the source maps to
                // one PluginSetting row listed twice.
                PluginSetting cachepluginSettings = (PluginSetting) cache.get(pluginSettingsItem);
                if (cachepluginSettings != null) {
                    pluginSettingsRealmList.add(cachepluginSettings);
                } else {
                    pluginSettingsRealmList.add(me_jalnerel_jalnerel_models_PluginSettingRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_PluginSettingRealmProxy.PluginSettingColumnInfo) realm.getSchema().getColumnInfo(PluginSetting.class), pluginSettingsItem, update, cache, flags));
                }
            }
        }

        // Handled like palette; when both links refer to the same source Palette, the cache makes
        // them point at one row.
        Palette secondaryPaletteObj = unmanagedSource.realmGet$secondaryPalette();
        if (secondaryPaletteObj == null) {
            realmObjectCopy.realmSet$secondaryPalette(null);
        } else {
            Palette cachesecondaryPalette = (Palette) cache.get(secondaryPaletteObj);
            if (cachesecondaryPalette != null) {
                realmObjectCopy.realmSet$secondaryPalette(cachesecondaryPalette);
            } else {
                Palette proxysecondaryPalette = me_jalnerel_jalnerel_models_PaletteRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_PaletteRealmProxy.PaletteColumnInfo) realm.getSchema().getColumnInfo(Palette.class), secondaryPaletteObj, update, cache, flags);
                realmObjectCopy.realmSet$secondaryPalette(proxysecondaryPalette);
            }
        }

        // Returns the new managed proxy, not the source object.
        return realmObjectCopy;
    }

    /**
     * Writes one object straight into the table through native setters without building a managed
     * proxy, and returns the row key. An existing uuid makes it throw, unlike insertOrUpdate. Null
     * strings and null links are skipped, leaving the new row's defaults in place. The cache maps
     * every inserted model to its row key so linked objects met again reuse the same row.
     */
    public static long insert(Realm realm, Animation object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            // Already managed in this same file: nothing is inserted and its existing key is
            // returned.
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(Animation.class);
        // The native table pointer is fetched once and passed to every static native setter below.
        long tableNativePtr = table.getNativePtr();
        AnimationColumnInfo columnInfo = (AnimationColumnInfo) realm.getSchema().getColumnInfo(Animation.class);
        long pkColumnKey = columnInfo.uuidColKey;
        long objKey = Table.NO_MATCH;
        String primaryKeyValue = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$uuid();
        if (primaryKeyValue == null) {
            objKey = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            objKey = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        if (objKey == Table.NO_MATCH) {
            // createRowWithPrimaryKey makes the row with uuid already set, null included.
            objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            // A row with the same key already exists, so this throws; insert never merges into
            // existing rows.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Cached before links are followed so a cycle back to this object resolves to objKey
        // instead of inserting again.
        cache.put(object, objKey);
        String realmGet$name = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$name();
        if (realmGet$name != null) {
            // The final false marks the write as an ordinary value, not a default.
            Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, objKey, realmGet$name, false);
        }
        String realmGet$description = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$description();
        if (realmGet$description != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.descriptionColKey, objKey, realmGet$description, false);
        }
        // Required primitives are always written, since the new row must hold the source's values.
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isFavColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$isFav(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.orderColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$order(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.loopColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$loop(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.windowSizeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$windowSize(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.maxDelayTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$maxDelayTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.minDelayTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$minDelayTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.maxBrightnessColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$maxBrightness(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.minBrightnessColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$minBrightness(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.maxTransitTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$maxTransitTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.minTransitTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$minTransitTime(), false);
        Table.nativeSetFloat(tableNativePtr, columnInfo.flowFactorColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$flowFactor(), false);
        Table.nativeSetFloat(tableNativePtr, columnInfo.explodeFactorColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$explodeFactor(), false);
        String realmGet$animationType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$animationType();
        if (realmGet$animationType != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.animationTypeColKey, objKey, realmGet$animationType, false);
        }
        String realmGet$accessoryUuid = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$accessoryUuid();
        if (realmGet$accessoryUuid != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, objKey, realmGet$accessoryUuid, false);
        }
        String realmGet$version = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$version();
        if (realmGet$version != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.versionColKey, objKey, realmGet$version, false);
        }
        String realmGet$direction = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$direction();
        if (realmGet$direction != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.directionColKey, objKey, realmGet$direction, false);
        }
        String realmGet$colorType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$colorType();
        if (realmGet$colorType != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.colorTypeColKey, objKey, realmGet$colorType, false);
        }
        String realmGet$animationData = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$animationData();
        if (realmGet$animationData != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.animationDataColKey, objKey, realmGet$animationData, false);
        }

        Palette palette = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$palette();
        if (palette != null) {
            // Cached keys stop the same Palette being inserted twice, for example when palette and
            // secondaryPalette hold one object.
            Long cachepalette = cache.get(palette);
            if (cachepalette == null) {
                // Not inserted yet: the Palette proxy inserts it, records it in the same cache and
                // returns its key.
                cachepalette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insert(realm, palette, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.paletteColKey, objKey, cachepalette, false);
        }

        Plugin plugin = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$plugin();
        if (plugin != null) {
            Long cacheplugin = cache.get(plugin);
            if (cacheplugin == null) {
                cacheplugin = me_jalnerel_jalnerel_models_PluginRealmProxy.insert(realm, plugin, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.pluginColKey, objKey, cacheplugin, false);
        }
        String realmGet$pluginUuid = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$pluginUuid();
        if (realmGet$pluginUuid != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.pluginUuidColKey, objKey, realmGet$pluginUuid, false);
        }
        String realmGet$pluginType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$pluginType();
        if (realmGet$pluginType != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.pluginTypeColKey, objKey, realmGet$pluginType, false);
        }
        String realmGet$category = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$category();
        if (realmGet$category != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.categoryColKey, objKey, realmGet$category, false);
        }

        RealmList<PluginSetting> pluginSettingsList = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$pluginSettings();
        if (pluginSettingsList != null) {
            // Opens the list column of the new row; items are appended in source order.
            OsList pluginSettingsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.pluginSettingsColKey);
            for (PluginSetting pluginSettingsItem : pluginSettingsList) {
                Long cacheItemIndexpluginSettings = cache.get(pluginSettingsItem);
                if (cacheItemIndexpluginSettings == null) {
                    cacheItemIndexpluginSettings = me_jalnerel_jalnerel_models_PluginSettingRealmProxy.insert(realm, pluginSettingsItem, cache);
                }
                // addRow appends, so a source list of 3 items gives a stored list of 3 keys in the
                // same order.
                pluginSettingsOsList.addRow(cacheItemIndexpluginSettings);
            }
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.hasOverlayColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$hasOverlay(), false);

        Palette secondaryPalette = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$secondaryPalette();
        if (secondaryPalette != null) {
            Long cachesecondaryPalette = cache.get(secondaryPalette);
            if (cachesecondaryPalette == null) {
                cachesecondaryPalette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insert(realm, secondaryPalette, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.secondaryPaletteColKey, objKey, cachesecondaryPalette, false);
        }
        // The last required field is written before the key is returned.
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isInteractiveColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$isInteractive(), false);
        return objKey;
    }

    /**
     * Inserts each object of the iterator with the same field steps as the single-object insert,
     * but returns nothing; callers read keys from the cache. Objects already in the cache, such as
     * those inserted earlier as links, are skipped, and managed objects of this file are just
     * recorded with their existing key. A duplicate uuid still throws, possibly after earlier
     * elements were written.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(Animation.class);
        long tableNativePtr = table.getNativePtr();
        AnimationColumnInfo columnInfo = (AnimationColumnInfo) realm.getSchema().getColumnInfo(Animation.class);
        long pkColumnKey = columnInfo.uuidColKey;
        RealmModel object = null;
        while (objects.hasNext()) {
            object = (RealmModel) objects.next();
            // An object reached earlier in this call, directly or as a link, is not inserted a
            // second time.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy proxy = (RealmObjectProxy) object;
                    if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        // Recorded so that later links to it resolve to its existing row.
                        cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        // Skips the insert for this element only; the loop continues with the next
                        // one.
                        continue;
                    }
                }
                long objKey = Table.NO_MATCH;
                String primaryKeyValue = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$uuid();
                if (primaryKeyValue == null) {
                    objKey = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
                } else {
                    objKey = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
                }
                if (objKey == Table.NO_MATCH) {
                    objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                } else {
                    // A duplicate key stops the whole batch here; rows written for earlier
                    // elements stay as they are in this call.
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, objKey);
                String realmGet$name = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$name();
                if (realmGet$name != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, objKey, realmGet$name, false);
                }
                String realmGet$description = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$description();
                if (realmGet$description != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.descriptionColKey, objKey, realmGet$description, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isFavColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$isFav(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.orderColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$order(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.loopColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$loop(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.windowSizeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$windowSize(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.maxDelayTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$maxDelayTime(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.minDelayTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$minDelayTime(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.maxBrightnessColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$maxBrightness(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.minBrightnessColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$minBrightness(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.maxTransitTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$maxTransitTime(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.minTransitTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$minTransitTime(), false);
                Table.nativeSetFloat(tableNativePtr, columnInfo.flowFactorColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$flowFactor(), false);
                Table.nativeSetFloat(tableNativePtr, columnInfo.explodeFactorColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$explodeFactor(), false);
                String realmGet$animationType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$animationType();
                if (realmGet$animationType != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.animationTypeColKey, objKey, realmGet$animationType, false);
                }
                String realmGet$accessoryUuid = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$accessoryUuid();
                if (realmGet$accessoryUuid != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, objKey, realmGet$accessoryUuid, false);
                }
                String realmGet$version = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$version();
                if (realmGet$version != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.versionColKey, objKey, realmGet$version, false);
                }
                String realmGet$direction = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$direction();
                if (realmGet$direction != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.directionColKey, objKey, realmGet$direction, false);
                }
                String realmGet$colorType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$colorType();
                if (realmGet$colorType != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.colorTypeColKey, objKey, realmGet$colorType, false);
                }
                String realmGet$animationData = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$animationData();
                if (realmGet$animationData != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.animationDataColKey, objKey, realmGet$animationData, false);
                }

                Palette palette = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$palette();
                if (palette != null) {
                    Long cachepalette = cache.get(palette);
                    if (cachepalette == null) {
                        cachepalette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insert(realm, palette, cache);
                    }
                    // Links here are set through the Table wrapper instead of the static native
                    // call of the single insert; the key arguments are the same.
                    table.setLink(columnInfo.paletteColKey, objKey, cachepalette, false);
                }

                Plugin plugin = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$plugin();
                if (plugin != null) {
                    Long cacheplugin = cache.get(plugin);
                    if (cacheplugin == null) {
                        cacheplugin = me_jalnerel_jalnerel_models_PluginRealmProxy.insert(realm, plugin, cache);
                    }
                    table.setLink(columnInfo.pluginColKey, objKey, cacheplugin, false);
                }
                String realmGet$pluginUuid = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$pluginUuid();
                if (realmGet$pluginUuid != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.pluginUuidColKey, objKey, realmGet$pluginUuid, false);
                }
                String realmGet$pluginType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$pluginType();
                if (realmGet$pluginType != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.pluginTypeColKey, objKey, realmGet$pluginType, false);
                }
                String realmGet$category = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$category();
                if (realmGet$category != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.categoryColKey, objKey, realmGet$category, false);
                }

                RealmList<PluginSetting> pluginSettingsList = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$pluginSettings();
                if (pluginSettingsList != null) {
                    OsList pluginSettingsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.pluginSettingsColKey);
                    for (PluginSetting pluginSettingsItem : pluginSettingsList) {
                        Long cacheItemIndexpluginSettings = cache.get(pluginSettingsItem);
                        if (cacheItemIndexpluginSettings == null) {
                            cacheItemIndexpluginSettings = me_jalnerel_jalnerel_models_PluginSettingRealmProxy.insert(realm, pluginSettingsItem, cache);
                        }
                        pluginSettingsOsList.addRow(cacheItemIndexpluginSettings);
                    }
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.hasOverlayColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$hasOverlay(), false);

                Palette secondaryPalette = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$secondaryPalette();
                if (secondaryPalette != null) {
                    Long cachesecondaryPalette = cache.get(secondaryPalette);
                    if (cachesecondaryPalette == null) {
                        cachesecondaryPalette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insert(realm, secondaryPalette, cache);
                    }
                    table.setLink(columnInfo.secondaryPaletteColKey, objKey, cachesecondaryPalette, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isInteractiveColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$isInteractive(), false);
            }
        }
    }

    /**
     * Like insert but merges: a row with the same uuid is reused and every field is overwritten,
     * so null strings are written as null and null links are cleared instead of skipped. Linked
     * objects go through the linked proxies' insertOrUpdate with the shared cache. Returns the key
     * of the created or updated row.
     */
    public static long insertOrUpdate(Realm realm, Animation object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(Animation.class);
        long tableNativePtr = table.getNativePtr();
        AnimationColumnInfo columnInfo = (AnimationColumnInfo) realm.getSchema().getColumnInfo(Animation.class);
        long pkColumnKey = columnInfo.uuidColKey;
        long objKey = Table.NO_MATCH;
        String primaryKeyValue = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$uuid();
        if (primaryKeyValue == null) {
            objKey = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            objKey = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // A row is only created when none matches; a matching row is overwritten in place without
        // an exception.
        if (objKey == Table.NO_MATCH) {
            objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        cache.put(object, objKey);
        String realmGet$name = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$name();
        if (realmGet$name != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, objKey, realmGet$name, false);
        } else {
            // Explicit null, so an update clears a value stored earlier instead of keeping it.
            Table.nativeSetNull(tableNativePtr, columnInfo.nameColKey, objKey, false);
        }
        String realmGet$description = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$description();
        if (realmGet$description != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.descriptionColKey, objKey, realmGet$description, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.descriptionColKey, objKey, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isFavColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$isFav(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.orderColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$order(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.loopColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$loop(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.windowSizeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$windowSize(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.maxDelayTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$maxDelayTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.minDelayTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$minDelayTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.maxBrightnessColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$maxBrightness(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.minBrightnessColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$minBrightness(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.maxTransitTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$maxTransitTime(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.minTransitTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$minTransitTime(), false);
        Table.nativeSetFloat(tableNativePtr, columnInfo.flowFactorColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$flowFactor(), false);
        Table.nativeSetFloat(tableNativePtr, columnInfo.explodeFactorColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$explodeFactor(), false);
        String realmGet$animationType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$animationType();
        if (realmGet$animationType != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.animationTypeColKey, objKey, realmGet$animationType, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.animationTypeColKey, objKey, false);
        }
        String realmGet$accessoryUuid = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$accessoryUuid();
        if (realmGet$accessoryUuid != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, objKey, realmGet$accessoryUuid, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.accessoryUuidColKey, objKey, false);
        }
        String realmGet$version = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$version();
        if (realmGet$version != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.versionColKey, objKey, realmGet$version, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.versionColKey, objKey, false);
        }
        String realmGet$direction = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$direction();
        if (realmGet$direction != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.directionColKey, objKey, realmGet$direction, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.directionColKey, objKey, false);
        }
        String realmGet$colorType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$colorType();
        if (realmGet$colorType != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.colorTypeColKey, objKey, realmGet$colorType, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.colorTypeColKey, objKey, false);
        }
        String realmGet$animationData = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$animationData();
        if (realmGet$animationData != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.animationDataColKey, objKey, realmGet$animationData, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.animationDataColKey, objKey, false);
        }

        Palette palette = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$palette();
        if (palette != null) {
            Long cachepalette = cache.get(palette);
            if (cachepalette == null) {
                cachepalette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insertOrUpdate(realm, palette, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.paletteColKey, objKey, cachepalette, false);
        } else {
            // Clears an existing link when the source has none.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.paletteColKey, objKey);
        }

        Plugin plugin = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$plugin();
        if (plugin != null) {
            Long cacheplugin = cache.get(plugin);
            if (cacheplugin == null) {
                cacheplugin = me_jalnerel_jalnerel_models_PluginRealmProxy.insertOrUpdate(realm, plugin, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.pluginColKey, objKey, cacheplugin, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.pluginColKey, objKey);
        }
        String realmGet$pluginUuid = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$pluginUuid();
        if (realmGet$pluginUuid != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.pluginUuidColKey, objKey, realmGet$pluginUuid, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.pluginUuidColKey, objKey, false);
        }
        String realmGet$pluginType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$pluginType();
        if (realmGet$pluginType != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.pluginTypeColKey, objKey, realmGet$pluginType, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.pluginTypeColKey, objKey, false);
        }
        String realmGet$category = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$category();
        if (realmGet$category != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.categoryColKey, objKey, realmGet$category, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.categoryColKey, objKey, false);
        }

        // The stored list is opened before the choice below, because its current size decides the
        // strategy.
        OsList pluginSettingsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.pluginSettingsColKey);
        RealmList<PluginSetting> pluginSettingsList = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$pluginSettings();
        // Equal sizes overwrite each position with setRow. Example: stored 2 keys and a source of
        // 2 items give two setRow calls and no removal; stored 2 and a source of 3 give removeAll
        // and three addRow calls.
        if (pluginSettingsList != null && pluginSettingsList.size() == pluginSettingsOsList.size()) {
            int objects = pluginSettingsList.size();
            for (int i = 0; i < objects; i++) {
                PluginSetting pluginSettingsItem = pluginSettingsList.get(i);
                Long cacheItemIndexpluginSettings = cache.get(pluginSettingsItem);
                if (cacheItemIndexpluginSettings == null) {
                    cacheItemIndexpluginSettings = me_jalnerel_jalnerel_models_PluginSettingRealmProxy.insertOrUpdate(realm, pluginSettingsItem, cache);
                }
                pluginSettingsOsList.setRow(i, cacheItemIndexpluginSettings);
            }
        } else {
            // A null source list ends as an empty stored list, since removeAll runs and nothing is
            // added.
            pluginSettingsOsList.removeAll();
            if (pluginSettingsList != null) {
                for (PluginSetting pluginSettingsItem : pluginSettingsList) {
                    Long cacheItemIndexpluginSettings = cache.get(pluginSettingsItem);
                    if (cacheItemIndexpluginSettings == null) {
                        cacheItemIndexpluginSettings = me_jalnerel_jalnerel_models_PluginSettingRealmProxy.insertOrUpdate(realm, pluginSettingsItem, cache);
                    }
                    pluginSettingsOsList.addRow(cacheItemIndexpluginSettings);
                }
            }
        }

        Table.nativeSetBoolean(tableNativePtr, columnInfo.hasOverlayColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$hasOverlay(), false);

        Palette secondaryPalette = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$secondaryPalette();
        if (secondaryPalette != null) {
            Long cachesecondaryPalette = cache.get(secondaryPalette);
            if (cachesecondaryPalette == null) {
                cachesecondaryPalette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insertOrUpdate(realm, secondaryPalette, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.secondaryPaletteColKey, objKey, cachesecondaryPalette, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.secondaryPaletteColKey, objKey);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isInteractiveColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$isInteractive(), false);
        return objKey;
    }

    /**
     * Batch form of insertOrUpdate: each element not already in the cache is merged by uuid with
     * the same field steps, and managed objects of this file are just recorded with their existing
     * key. No value is returned; callers read keys from the cache.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(Animation.class);
        long tableNativePtr = table.getNativePtr();
        AnimationColumnInfo columnInfo = (AnimationColumnInfo) realm.getSchema().getColumnInfo(Animation.class);
        long pkColumnKey = columnInfo.uuidColKey;
        RealmModel object = null;
        while (objects.hasNext()) {
            object = (RealmModel) objects.next();
            // Elements handled earlier in this call, as items or as links, are not written again.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy proxy = (RealmObjectProxy) object;
                    if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                long objKey = Table.NO_MATCH;
                String primaryKeyValue = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$uuid();
                if (primaryKeyValue == null) {
                    objKey = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
                } else {
                    objKey = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
                }
                if (objKey == Table.NO_MATCH) {
                    // A new key creates a row; an existing key is reused without error.
                    objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                }
                cache.put(object, objKey);
                String realmGet$name = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$name();
                if (realmGet$name != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, objKey, realmGet$name, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.nameColKey, objKey, false);
                }
                String realmGet$description = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$description();
                if (realmGet$description != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.descriptionColKey, objKey, realmGet$description, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.descriptionColKey, objKey, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isFavColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$isFav(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.orderColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$order(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.loopColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$loop(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.windowSizeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$windowSize(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.maxDelayTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$maxDelayTime(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.minDelayTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$minDelayTime(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.maxBrightnessColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$maxBrightness(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.minBrightnessColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$minBrightness(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.maxTransitTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$maxTransitTime(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.minTransitTimeColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$minTransitTime(), false);
                Table.nativeSetFloat(tableNativePtr, columnInfo.flowFactorColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$flowFactor(), false);
                Table.nativeSetFloat(tableNativePtr, columnInfo.explodeFactorColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$explodeFactor(), false);
                String realmGet$animationType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$animationType();
                if (realmGet$animationType != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.animationTypeColKey, objKey, realmGet$animationType, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.animationTypeColKey, objKey, false);
                }
                String realmGet$accessoryUuid = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$accessoryUuid();
                if (realmGet$accessoryUuid != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, objKey, realmGet$accessoryUuid, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.accessoryUuidColKey, objKey, false);
                }
                String realmGet$version = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$version();
                if (realmGet$version != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.versionColKey, objKey, realmGet$version, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.versionColKey, objKey, false);
                }
                String realmGet$direction = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$direction();
                if (realmGet$direction != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.directionColKey, objKey, realmGet$direction, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.directionColKey, objKey, false);
                }
                String realmGet$colorType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$colorType();
                if (realmGet$colorType != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.colorTypeColKey, objKey, realmGet$colorType, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.colorTypeColKey, objKey, false);
                }
                String realmGet$animationData = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$animationData();
                if (realmGet$animationData != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.animationDataColKey, objKey, realmGet$animationData, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.animationDataColKey, objKey, false);
                }

                Palette palette = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$palette();
                if (palette != null) {
                    Long cachepalette = cache.get(palette);
                    if (cachepalette == null) {
                        cachepalette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insertOrUpdate(realm, palette, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.paletteColKey, objKey, cachepalette, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.paletteColKey, objKey);
                }

                Plugin plugin = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$plugin();
                if (plugin != null) {
                    Long cacheplugin = cache.get(plugin);
                    if (cacheplugin == null) {
                        cacheplugin = me_jalnerel_jalnerel_models_PluginRealmProxy.insertOrUpdate(realm, plugin, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.pluginColKey, objKey, cacheplugin, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.pluginColKey, objKey);
                }
                String realmGet$pluginUuid = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$pluginUuid();
                if (realmGet$pluginUuid != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.pluginUuidColKey, objKey, realmGet$pluginUuid, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.pluginUuidColKey, objKey, false);
                }
                String realmGet$pluginType = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$pluginType();
                if (realmGet$pluginType != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.pluginTypeColKey, objKey, realmGet$pluginType, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.pluginTypeColKey, objKey, false);
                }
                String realmGet$category = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$category();
                if (realmGet$category != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.categoryColKey, objKey, realmGet$category, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.categoryColKey, objKey, false);
                }

                // Same list strategy as the single-object form: equal sizes overwrite positions,
                // otherwise clear and append.
                OsList pluginSettingsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.pluginSettingsColKey);
                RealmList<PluginSetting> pluginSettingsList = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$pluginSettings();
                if (pluginSettingsList != null && pluginSettingsList.size() == pluginSettingsOsList.size()) {
                    int objectCount = pluginSettingsList.size();
                    for (int i = 0; i < objectCount; i++) {
                        PluginSetting pluginSettingsItem = pluginSettingsList.get(i);
                        Long cacheItemIndexpluginSettings = cache.get(pluginSettingsItem);
                        if (cacheItemIndexpluginSettings == null) {
                            cacheItemIndexpluginSettings = me_jalnerel_jalnerel_models_PluginSettingRealmProxy.insertOrUpdate(realm, pluginSettingsItem, cache);
                        }
                        pluginSettingsOsList.setRow(i, cacheItemIndexpluginSettings);
                    }
                } else {
                    pluginSettingsOsList.removeAll();
                    if (pluginSettingsList != null) {
                        for (PluginSetting pluginSettingsItem : pluginSettingsList) {
                            Long cacheItemIndexpluginSettings = cache.get(pluginSettingsItem);
                            if (cacheItemIndexpluginSettings == null) {
                                cacheItemIndexpluginSettings = me_jalnerel_jalnerel_models_PluginSettingRealmProxy.insertOrUpdate(realm, pluginSettingsItem, cache);
                            }
                            pluginSettingsOsList.addRow(cacheItemIndexpluginSettings);
                        }
                    }
                }

                Table.nativeSetBoolean(tableNativePtr, columnInfo.hasOverlayColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$hasOverlay(), false);

                Palette secondaryPalette = ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) object).realmGet$secondaryPalette();
                if (secondaryPalette != null) {
                    Long cachesecondaryPalette = cache.get(secondaryPalette);
                    if (cachesecondaryPalette == null) {
                        cachesecondaryPalette = me_jalnerel_jalnerel_models_PaletteRealmProxy.insertOrUpdate(realm, secondaryPalette, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.secondaryPaletteColKey, objKey, cachesecondaryPalette, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.secondaryPaletteColKey, objKey);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isInteractiveColKey, objKey, ((me_jalnerel_jalnerel_models_AnimationRealmProxyInterface)object).realmGet$isInteractive(), false);
            }
        }
    }

    /**
     * Builds an unmanaged copy of a managed Animation, following links down to maxDepth.
     * currentDepth grows by one for each link level, and anything past maxDepth becomes null. The
     * cache maps each managed object to its copy and the smallest depth it was copied at, so an
     * object reached twice shares one copy and is refilled only when reached at a shallower depth,
     * where more of its links fit.
     */
    public static Animation createDetachedCopy(Animation realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // Past the depth limit, or no object: the caller stores null in the link.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        Animation unmanagedObject;
        // First visit: a new Animation is cached with this depth before its fields are filled, so
        // a cycle back to it returns this copy.
        if (cachedObject == null) {
            unmanagedObject = new Animation();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // Already copied at this depth or shallower, so its links already reach at least
                // as far; it is returned unchanged.
                return (Animation) cachedObject.object;
            }
            unmanagedObject = (Animation) cachedObject.object;
            // Reached shallower than before: the same copy is refilled below and its recorded
            // depth lowered. Example: first copied at depth 2 with maxDepth 2, its links were
            // null; met again at depth 1, its links are now copied down to depth 2.
            cachedObject.minDepth = currentDepth;
        }
        me_jalnerel_jalnerel_models_AnimationRealmProxyInterface unmanagedCopy = (me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) unmanagedObject;
        me_jalnerel_jalnerel_models_AnimationRealmProxyInterface realmSource = (me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) realmObject;
        // The copy is a plain Animation, so setting uuid here only fills a Java field and does not
        // hit the primary-key rule of the proxy setter.
        unmanagedCopy.realmSet$uuid(realmSource.realmGet$uuid());
        unmanagedCopy.realmSet$name(realmSource.realmGet$name());
        unmanagedCopy.realmSet$description(realmSource.realmGet$description());
        unmanagedCopy.realmSet$isFav(realmSource.realmGet$isFav());
        unmanagedCopy.realmSet$order(realmSource.realmGet$order());
        unmanagedCopy.realmSet$loop(realmSource.realmGet$loop());
        unmanagedCopy.realmSet$windowSize(realmSource.realmGet$windowSize());
        unmanagedCopy.realmSet$maxDelayTime(realmSource.realmGet$maxDelayTime());
        unmanagedCopy.realmSet$minDelayTime(realmSource.realmGet$minDelayTime());
        unmanagedCopy.realmSet$maxBrightness(realmSource.realmGet$maxBrightness());
        unmanagedCopy.realmSet$minBrightness(realmSource.realmGet$minBrightness());
        unmanagedCopy.realmSet$maxTransitTime(realmSource.realmGet$maxTransitTime());
        unmanagedCopy.realmSet$minTransitTime(realmSource.realmGet$minTransitTime());
        unmanagedCopy.realmSet$flowFactor(realmSource.realmGet$flowFactor());
        unmanagedCopy.realmSet$explodeFactor(realmSource.realmGet$explodeFactor());
        unmanagedCopy.realmSet$animationType(realmSource.realmGet$animationType());
        unmanagedCopy.realmSet$accessoryUuid(realmSource.realmGet$accessoryUuid());
        unmanagedCopy.realmSet$version(realmSource.realmGet$version());
        unmanagedCopy.realmSet$direction(realmSource.realmGet$direction());
        unmanagedCopy.realmSet$colorType(realmSource.realmGet$colorType());
        unmanagedCopy.realmSet$animationData(realmSource.realmGet$animationData());

        // Deep copy of palette
        unmanagedCopy.realmSet$palette(me_jalnerel_jalnerel_models_PaletteRealmProxy.createDetachedCopy(realmSource.realmGet$palette(), currentDepth + 1, maxDepth, cache));

        // Deep copy of plugin
        unmanagedCopy.realmSet$plugin(me_jalnerel_jalnerel_models_PluginRealmProxy.createDetachedCopy(realmSource.realmGet$plugin(), currentDepth + 1, maxDepth, cache));
        // Strings are copied by reference; no further depth applies to them.
        unmanagedCopy.realmSet$pluginUuid(realmSource.realmGet$pluginUuid());
        unmanagedCopy.realmSet$pluginType(realmSource.realmGet$pluginType());
        unmanagedCopy.realmSet$category(realmSource.realmGet$category());

        // Deep copy of pluginSettings
        if (currentDepth == maxDepth) {
            // At the last allowed depth the list is set to null rather than empty, since its items
            // would lie past maxDepth.
            unmanagedCopy.realmSet$pluginSettings(null);
        } else {
            RealmList<PluginSetting> managedpluginSettingsList = realmSource.realmGet$pluginSettings();
            RealmList<PluginSetting> unmanagedpluginSettingsList = new RealmList<PluginSetting>();
            // The empty list is attached before filling, so the copy already holds it if an item's
            // copy leads back to this object.
            unmanagedCopy.realmSet$pluginSettings(unmanagedpluginSettingsList);
            int nextDepth = currentDepth + 1;
            int size = managedpluginSettingsList.size();
            for (int i = 0; i < size; i++) {
                // Since currentDepth is below maxDepth here, nextDepth is at most maxDepth, so
                // items are copied rather than cut off.
                PluginSetting item = me_jalnerel_jalnerel_models_PluginSettingRealmProxy.createDetachedCopy(managedpluginSettingsList.get(i), nextDepth, maxDepth, cache);
                unmanagedpluginSettingsList.add(item);
            }
        }
        unmanagedCopy.realmSet$hasOverlay(realmSource.realmGet$hasOverlay());

        // Deep copy of secondaryPalette
        unmanagedCopy.realmSet$secondaryPalette(me_jalnerel_jalnerel_models_PaletteRealmProxy.createDetachedCopy(realmSource.realmGet$secondaryPalette(), currentDepth + 1, maxDepth, cache));
        unmanagedCopy.realmSet$isInteractive(realmSource.realmGet$isInteractive());
        // Returns the unmanaged copy, which the cache shares with any other path that reached the
        // same object.
        return unmanagedObject;
    }

    /**
     * Overwrites an existing managed row with every field of newObject in one OsObjectBuilder
     * pass, ending with updateExistingObject. Unlike copy, links also go into the builder: null
     * links are written as null, and linked objects are converted with update forced to true
     * through the shared cache. Returns realmObject, the managed proxy that copyOrUpdate cached
     * for the row.
     */
    static Animation update(Realm realm, AnimationColumnInfo columnInfo, Animation realmObject, Animation newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        me_jalnerel_jalnerel_models_AnimationRealmProxyInterface realmObjectTarget = (me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) realmObject;
        me_jalnerel_jalnerel_models_AnimationRealmProxyInterface realmObjectSource = (me_jalnerel_jalnerel_models_AnimationRealmProxyInterface) newObject;
        Table table = realm.getTable(Animation.class);
        // flags come from the caller and go to the builder and to every nested call.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.uuidColKey, realmObjectSource.realmGet$uuid());
        // The uuid added just above equals the stored key, since copyOrUpdate found this row by
        // it.
        builder.addString(columnInfo.nameColKey, realmObjectSource.realmGet$name());
        builder.addString(columnInfo.descriptionColKey, realmObjectSource.realmGet$description());
        builder.addBoolean(columnInfo.isFavColKey, realmObjectSource.realmGet$isFav());
        builder.addInteger(columnInfo.orderColKey, realmObjectSource.realmGet$order());
        builder.addBoolean(columnInfo.loopColKey, realmObjectSource.realmGet$loop());
        builder.addInteger(columnInfo.windowSizeColKey, realmObjectSource.realmGet$windowSize());
        builder.addInteger(columnInfo.maxDelayTimeColKey, realmObjectSource.realmGet$maxDelayTime());
        builder.addInteger(columnInfo.minDelayTimeColKey, realmObjectSource.realmGet$minDelayTime());
        builder.addInteger(columnInfo.maxBrightnessColKey, realmObjectSource.realmGet$maxBrightness());
        builder.addInteger(columnInfo.minBrightnessColKey, realmObjectSource.realmGet$minBrightness());
        builder.addInteger(columnInfo.maxTransitTimeColKey, realmObjectSource.realmGet$maxTransitTime());
        builder.addInteger(columnInfo.minTransitTimeColKey, realmObjectSource.realmGet$minTransitTime());
        builder.addFloat(columnInfo.flowFactorColKey, realmObjectSource.realmGet$flowFactor());
        builder.addFloat(columnInfo.explodeFactorColKey, realmObjectSource.realmGet$explodeFactor());
        builder.addString(columnInfo.animationTypeColKey, realmObjectSource.realmGet$animationType());
        builder.addString(columnInfo.accessoryUuidColKey, realmObjectSource.realmGet$accessoryUuid());
        builder.addString(columnInfo.versionColKey, realmObjectSource.realmGet$version());
        builder.addString(columnInfo.directionColKey, realmObjectSource.realmGet$direction());
        builder.addString(columnInfo.colorTypeColKey, realmObjectSource.realmGet$colorType());
        builder.addString(columnInfo.animationDataColKey, realmObjectSource.realmGet$animationData());

        Palette paletteObj = realmObjectSource.realmGet$palette();
        if (paletteObj == null) {
            // A null source link clears the stored link.
            builder.addNull(columnInfo.paletteColKey);
        } else {
            Palette cachepalette = (Palette) cache.get(paletteObj);
            if (cachepalette != null) {
                builder.addObject(columnInfo.paletteColKey, cachepalette);
            } else {
                // The linked Palette is merged with update true whatever the original request was,
                // because this object is being updated.
                builder.addObject(columnInfo.paletteColKey, me_jalnerel_jalnerel_models_PaletteRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_PaletteRealmProxy.PaletteColumnInfo) realm.getSchema().getColumnInfo(Palette.class), paletteObj, true, cache, flags));
            }
        }

        Plugin pluginObj = realmObjectSource.realmGet$plugin();
        if (pluginObj == null) {
            builder.addNull(columnInfo.pluginColKey);
        } else {
            Plugin cacheplugin = (Plugin) cache.get(pluginObj);
            if (cacheplugin != null) {
                builder.addObject(columnInfo.pluginColKey, cacheplugin);
            } else {
                builder.addObject(columnInfo.pluginColKey, me_jalnerel_jalnerel_models_PluginRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_PluginRealmProxy.PluginColumnInfo) realm.getSchema().getColumnInfo(Plugin.class), pluginObj, true, cache, flags));
            }
        }
        builder.addString(columnInfo.pluginUuidColKey, realmObjectSource.realmGet$pluginUuid());
        builder.addString(columnInfo.pluginTypeColKey, realmObjectSource.realmGet$pluginType());
        builder.addString(columnInfo.categoryColKey, realmObjectSource.realmGet$category());

        RealmList<PluginSetting> pluginSettingsList = realmObjectSource.realmGet$pluginSettings();
        if (pluginSettingsList != null) {
            // A new list of managed items is built and handed to the builder, which writes it over
            // the stored list.
            RealmList<PluginSetting> pluginSettingsManagedCopy = new RealmList<PluginSetting>();
            for (int i = 0; i < pluginSettingsList.size(); i++) {
                PluginSetting pluginSettingsItem = pluginSettingsList.get(i);
                PluginSetting cachepluginSettings = (PluginSetting) cache.get(pluginSettingsItem);
                if (cachepluginSettings != null) {
                    pluginSettingsManagedCopy.add(cachepluginSettings);
                } else {
                    pluginSettingsManagedCopy.add(me_jalnerel_jalnerel_models_PluginSettingRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_PluginSettingRealmProxy.PluginSettingColumnInfo) realm.getSchema().getColumnInfo(PluginSetting.class), pluginSettingsItem, true, cache, flags));
                }
            }
            builder.addObjectList(columnInfo.pluginSettingsColKey, pluginSettingsManagedCopy);
        } else {
            // A null source list is written as an empty list, which removes every stored item.
            builder.addObjectList(columnInfo.pluginSettingsColKey, new RealmList<PluginSetting>());
        }

        builder.addBoolean(columnInfo.hasOverlayColKey, realmObjectSource.realmGet$hasOverlay());

        Palette secondaryPaletteObj = realmObjectSource.realmGet$secondaryPalette();
        if (secondaryPaletteObj == null) {
            builder.addNull(columnInfo.secondaryPaletteColKey);
        } else {
            Palette cachesecondaryPalette = (Palette) cache.get(secondaryPaletteObj);
            if (cachesecondaryPalette != null) {
                builder.addObject(columnInfo.secondaryPaletteColKey, cachesecondaryPalette);
            } else {
                builder.addObject(columnInfo.secondaryPaletteColKey, me_jalnerel_jalnerel_models_PaletteRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_PaletteRealmProxy.PaletteColumnInfo) realm.getSchema().getColumnInfo(Palette.class), secondaryPaletteObj, true, cache, flags));
            }
        }
        builder.addBoolean(columnInfo.isInteractiveColKey, realmObjectSource.realmGet$isInteractive());

        // The Animation columns collected above are written to the existing row here; none of them
        // change before this call.
        builder.updateExistingObject();
        // Returns the target proxy, which now reads the new values.
        return realmObject;
    }

    /**
     * Builds a one-line text of every field, or Invalid object when the proxy is no longer valid.
     * Strings and numbers print as values, nulls as null, links only as their class name and the
     * list as its size. Example: a row with name Wave and 2 settings gives text containing
     * {name:Wave} and {pluginSettings:RealmList<PluginSetting>[2]}.
     */
    @Override
    public String toString() {
        // Checked first because every getter below would otherwise throw on an invalid object.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Animation = proxy[");
        stringBuilder.append("{uuid:");
        stringBuilder.append(realmGet$uuid() != null ? realmGet$uuid() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(realmGet$name() != null ? realmGet$name() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{description:");
        stringBuilder.append(realmGet$description() != null ? realmGet$description() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isFav:");
        stringBuilder.append(realmGet$isFav());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{order:");
        stringBuilder.append(realmGet$order());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{loop:");
        stringBuilder.append(realmGet$loop());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{windowSize:");
        stringBuilder.append(realmGet$windowSize());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{maxDelayTime:");
        stringBuilder.append(realmGet$maxDelayTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{minDelayTime:");
        stringBuilder.append(realmGet$minDelayTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{maxBrightness:");
        stringBuilder.append(realmGet$maxBrightness());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{minBrightness:");
        stringBuilder.append(realmGet$minBrightness());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{maxTransitTime:");
        stringBuilder.append(realmGet$maxTransitTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{minTransitTime:");
        stringBuilder.append(realmGet$minTransitTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{flowFactor:");
        stringBuilder.append(realmGet$flowFactor());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{explodeFactor:");
        stringBuilder.append(realmGet$explodeFactor());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{animationType:");
        stringBuilder.append(realmGet$animationType() != null ? realmGet$animationType() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{accessoryUuid:");
        stringBuilder.append(realmGet$accessoryUuid() != null ? realmGet$accessoryUuid() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{version:");
        stringBuilder.append(realmGet$version() != null ? realmGet$version() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{direction:");
        stringBuilder.append(realmGet$direction() != null ? realmGet$direction() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{colorType:");
        stringBuilder.append(realmGet$colorType() != null ? realmGet$colorType() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{animationData:");
        stringBuilder.append(realmGet$animationData() != null ? realmGet$animationData() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{palette:");
        // Only the type name is printed, so printing never walks into linked objects and cannot
        // loop on cycles.
        stringBuilder.append(realmGet$palette() != null ? "Palette" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{plugin:");
        stringBuilder.append(realmGet$plugin() != null ? "Plugin" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pluginUuid:");
        stringBuilder.append(realmGet$pluginUuid() != null ? realmGet$pluginUuid() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pluginType:");
        stringBuilder.append(realmGet$pluginType() != null ? realmGet$pluginType() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{category:");
        stringBuilder.append(realmGet$category() != null ? realmGet$category() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pluginSettings:");
        // Prints the list length, not its items; the getter creates and caches the list wrapper if
        // it did not exist yet.
        stringBuilder.append("RealmList<PluginSetting>[").append(realmGet$pluginSettings().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{hasOverlay:");
        stringBuilder.append(realmGet$hasOverlay());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{secondaryPalette:");
        stringBuilder.append(realmGet$secondaryPalette() != null ? "Palette" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isInteractive:");
        stringBuilder.append(realmGet$isInteractive());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Gives library code access to this proxy's Realm and row; the static helpers use it to test
     * whether an object is already managed and where.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Combines the Realm file path, table name and object key with the usual 17 and 31
     * multipliers, so objects that equals treats as equal get the same hash. The key is folded
     * from 64 to 32 bits by XOR of its halves: a key of 4294967297, which is 2^32 plus 1, becomes
     * 2^32 after the XOR and 0 after the int cast.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long objectKey = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (objectKey ^ (objectKey >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they point at the same object key in the same table of the same
     * file, with the same frozen state and the same Realm version. Different Java objects for one
     * row are therefore equal, while a frozen proxy and a live proxy of that row are not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only this exact proxy class compares; a plain unmanaged Animation is never equal to a
        // proxy.
        if (o == null || getClass() != o.getClass()) return false;

        me_jalnerel_jalnerel_models_AnimationRealmProxy aAnimation = (me_jalnerel_jalnerel_models_AnimationRealmProxy)o;

        BaseRealm otherRealm = aAnimation.proxyState.getRealm$realm();
        BaseRealm thisRealm = proxyState.getRealm$realm();

        String path1 = thisRealm.getPath();
        String path2 = otherRealm.getPath();
        if (path1 == null ? path2 != null : !path1.equals(path2)) return false;
        if (thisRealm.isFrozen() != otherRealm.isFrozen()) return false;
        // Version IDs must match, so two frozen proxies of one row taken at different versions are
        // unequal even with the same key.
        if (!thisRealm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aAnimation.proxyState.getRow$realm().getTable().getName();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) return false;

        // The object key is the last test; reaching the return means every earlier comparison
        // matched.
        if (proxyState.getRow$realm().getObjectKey() != aAnimation.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
