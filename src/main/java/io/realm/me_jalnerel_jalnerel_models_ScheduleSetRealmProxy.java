/*
 * Maps the ScheduleSet model onto a Realm table. A proxy subclass routes every realmGet$ and
 * realmSet$ accessor to a backing Row, using the column keys held in ScheduleSetColumnInfo. Static
 * helpers build rows from JSON, copy unmanaged graphs into a Realm, insert or upsert rows keyed by
 * the uuid primary key, and make detached unmanaged copies. Proxies are built by filling the
 * thread-local BaseRealm.objectContext with realm, row and column info, constructing, and then
 * clearing it, since realm$injectObjectContext reads that context. Linked Schedule, Accessory and
 * Home values are handed to their own proxy classes' static methods, and one identity cache is
 * threaded through the recursion so that each source object maps to a single row and cyclic graphs
 * terminate.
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

import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Home;
import me.jalnerel.jalnerel.models.Schedule;
import me.jalnerel.jalnerel.models.ScheduleSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy that stands in for a managed ScheduleSet. Its state is the ProxyState, which holds realm,
 * row and construction flags, plus the resolved column keys. Setters branch on whether the object
 * is still under construction: during construction they honour acceptDefaultValue and
 * excludeFields and write through the Table with the default flag, and afterwards they validate
 * the Realm and write through the Row.
 */
@SuppressWarnings("all")
public class me_jalnerel_jalnerel_models_ScheduleSetRealmProxy extends ScheduleSet
    implements RealmObjectProxy, me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface {

    /**
     * Fills columnInfo and proxyState from the thread-local object context, so a caller must have
     * set that context (realm, row, column info, acceptDefaultValue, excludeFields) before this
     * runs. The cast assumes the context's column info is a ScheduleSetColumnInfo.
     */
    @Override
    @SuppressWarnings("cast")
    public void realm$injectObjectContext() {
        // A non-null proxyState means the context was already injected, so a second call leaves
        // the existing realm and row binding untouched instead of rebinding to whatever the
        // context now holds.
        if (this.proxyState != null) {
            return;
        }

        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (ScheduleSetColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<ScheduleSet>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Built once when the class loads, and returned unchanged by getExpectedObjectSchemaInfo for
     * every caller.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    @SuppressWarnings("cast")
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The 11 is the count of persisted properties added below (uuid through home), and the 0
        // is the number of computed properties. A property added or removed here must change this
        // count and the matching super(11) in ScheduleSetColumnInfo.
        final OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("ScheduleSet", 11, 0);
        // The flags are primary key, indexed, required. uuid is the primary key but is not
        // required, which is why every lookup below has a findFirstNull branch for a null uuid.
        builder.addPersistedProperty("uuid", RealmFieldType.STRING, true, false, false);
        // Both list links hold object keys of rows in the Schedule and Accessory tables, and the
        // setters and insert methods fill them by object key.
        builder.addPersistedLinkProperty("schedules", RealmFieldType.LIST, "Schedule");
        builder.addPersistedLinkProperty("accessories", RealmFieldType.LIST, "Accessory");
        // The five string properties are neither key, indexed nor required, so they accept null
        // and the setters and insertOrUpdate write an explicit null for them.
        builder.addPersistedProperty("time", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("name", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("effectsName", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("repeatLabel", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("deviceCountLabel", RealmFieldType.STRING, false, false, false);
        // enabled and repeatIntervalType are the only required properties, matching the JSON
        // readers that reject a null value for them with IllegalArgumentException.
        builder.addPersistedProperty("enabled", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("repeatIntervalType", RealmFieldType.INTEGER, false, false, true);
        // A single nullable link to a Home row; realmGet$home tests isNullLink before resolving
        // it.
        builder.addPersistedLinkProperty("home", RealmFieldType.OBJECT, "Home");
        return builder.build();
    }

    /**
     * Resolved column keys for this table, taken from the object context; every accessor reads its
     * column key from here.
     */
    private ScheduleSetColumnInfo columnInfo;
    /**
     * Binds this proxy to its realm and row and records whether construction has finished; it is
     * null only until realm$injectObjectContext runs.
     */
    private ProxyState<ScheduleSet> proxyState;
    /**
     * Lazily created wrapper around the row's schedules OsList, reused on later reads so that
     * callers share one live list object.
     */
    private RealmList<Schedule> schedulesRealmList;
    private RealmList<Accessory> accessoriesRealmList;

    /**
     * proxyState must already be non-null when this body runs, or setConstructionFinished throws
     * NullPointerException; the only assignment shown is in realm$injectObjectContext. Marking
     * construction finished switches every setter from the default-value path to the validated
     * row-write path.
     */
    me_jalnerel_jalnerel_models_ScheduleSetRealmProxy() {
        proxyState.setConstructionFinished();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Resolves the column keys for the "ScheduleSet" table from the given schema; see the
     * ScheduleSetColumnInfo constructor.
     */
    public static ScheduleSetColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ScheduleSetColumnInfo(schemaInfo);
    }

    @Override
    public String realmGet$uuid() {
        // checkIfValid runs before every row read in this class, so reading from a closed Realm or
        // from the wrong thread fails before the row is touched.
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.uuidColKey);
    }

    /**
     * The primary key can only be given at row creation, through createObjectInternal,
     * createRowWithPrimaryKey or OsObjectBuilder. During construction the value is ignored in both
     * branches (the acceptDefaultValue check returns early, and otherwise nothing happens), and
     * after construction any call throws, even when the value is unchanged.
     */
    @Override
    public void realmSet$uuid(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
        } else {
            proxyState.getRealm$realm().checkIfValid();
            throw new RealmException("Primary key field 'uuid' cannot be changed after object was created.");
        }
    }

    /**
     * Returns the cached wrapper when one exists. Otherwise it wraps the row's model list for
     * schedulesColKey once; the wrapper reads the OsList live, so later changes to the row show
     * through the cached instance.
     */
    @Override
    public RealmList<Schedule> realmGet$schedules() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (schedulesRealmList != null) {
            return schedulesRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.schedulesColKey);
            schedulesRealmList = new RealmList<Schedule>(Schedule.class, osList, proxyState.getRealm$realm());
            return schedulesRealmList;
        }
    }

    /**
     * Replaces the contents of the schedules link list. During construction the call does nothing
     * when defaults are refused or the field is in excludeFields. The JSON object reader adds
     * "schedules" there when its input carries the key, so it can fill the list itself.
     */
    @Override
    public void realmSet$schedules(RealmList<Schedule> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("schedules")) {
                return;
            }
            // An unmanaged input list is rebuilt into a new list whose unmanaged elements are
            // first copied into this Realm with copyToRealm. Null and already managed elements are
            // kept as they are, because the loops below need a managed row for each element to
            // read its object key.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<Schedule> original = value;
                value = new RealmList<Schedule>();
                for (Schedule item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        // Both the construction path and ordinary calls end up here, so the Realm is validated
        // before the row's list is opened.
        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.schedulesColKey);
        // Example: the stored list holds 3 links and the new value has 3 elements, so positions 0
        // to 2 are overwritten in place with setRow. If the new value has 2 elements, the sizes
        // differ, so the list is emptied and the 2 keys are appended.
        if (value != null && value.size() == osList.size()) {
            // For lists of equal size, overwrite the existing elements.
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                Schedule linkedObject = value.get(i);
                // Each element is checked before its object key is read; the cast to
                // RealmObjectProxy requires a managed proxy, which the unmanaged-copy step above
                // provides during construction.
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            // On a size mismatch or a null value the stored list is cleared first, so a null
            // argument leaves the list empty rather than unchanged.
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                Schedule linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    /**
     * Same lazy caching as realmGet$schedules, applied to the accessories link list.
     */
    @Override
    public RealmList<Accessory> realmGet$accessories() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (accessoriesRealmList != null) {
            return accessoriesRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.accessoriesColKey);
            accessoriesRealmList = new RealmList<Accessory>(Accessory.class, osList, proxyState.getRealm$realm());
            return accessoriesRealmList;
        }
    }

    /**
     * Same contract as realmSet$schedules for the accessories column: it is skipped during
     * construction when defaults are refused or "accessories" is excluded, and unmanaged elements
     * are copied into the Realm before their keys are used.
     */
    @Override
    public void realmSet$accessories(RealmList<Accessory> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("accessories")) {
                return;
            }
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<Accessory> original = value;
                value = new RealmList<Accessory>();
                for (Accessory item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.accessoriesColKey);
        // Equal sizes overwrite link by link; otherwise the list is cleared and rebuilt, and a
        // null value leaves it empty.
        if (value != null && value.size() == osList.size()) {
            // For lists of equal size, overwrite the existing elements.
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                Accessory linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                Accessory linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    /**
     * Returns null when the nullable time column holds no value; the same holds for the other four
     * string getters.
     */
    @Override
    public String realmGet$time() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.timeColKey);
    }

    /**
     * During construction the write goes through the Table with a final true flag, which marks it
     * as a default value set while the object is created. After construction it is a plain row
     * write preceded by a validity check. The other four string setters follow the same two paths.
     */
    @Override
    public void realmSet$time(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // The column is nullable, so null is stored with setNull rather than being passed to
            // setString.
            if (value == null) {
                row.getTable().setNull(columnInfo.timeColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.timeColKey, row.getObjectKey(), value, true);
        } else {
            // Post-construction path: the Realm is validated before the row is changed, so writing
            // on a closed or wrong-thread Realm fails before the row is touched.
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.timeColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.timeColKey, value);
        }
    }

    @Override
    public String realmGet$name() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.nameColKey);
    }

    /**
     * Same two-path write as realmSet$time, applied to the name column.
     */
    @Override
    public void realmSet$name(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.nameColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.nameColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.nameColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.nameColKey, value);
        }
    }

    @Override
    public String realmGet$effectsName() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.effectsNameColKey);
    }

    /**
     * Same two-path write as realmSet$time, applied to the effectsName column.
     */
    @Override
    public void realmSet$effectsName(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.effectsNameColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.effectsNameColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.effectsNameColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.effectsNameColKey, value);
        }
    }

    @Override
    public String realmGet$repeatLabel() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.repeatLabelColKey);
    }

    /**
     * Same two-path write as realmSet$time, applied to the repeatLabel column.
     */
    @Override
    public void realmSet$repeatLabel(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.repeatLabelColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.repeatLabelColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.repeatLabelColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.repeatLabelColKey, value);
        }
    }

    @Override
    public String realmGet$deviceCountLabel() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.deviceCountLabelColKey);
    }

    /**
     * Same two-path write as realmSet$time, applied to the deviceCountLabel column.
     */
    @Override
    public void realmSet$deviceCountLabel(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.deviceCountLabelColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.deviceCountLabelColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.deviceCountLabelColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.deviceCountLabelColKey, value);
        }
    }

    @Override
    public boolean realmGet$enabled() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.enabledColKey);
    }

    /**
     * The enabled column is required and the parameter is a primitive, so there is no null branch;
     * construction writes carry the default flag, just as the string setters do.
     */
    @Override
    public void realmSet$enabled(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.enabledColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setBoolean(columnInfo.enabledColKey, value);
        }
    }

    @Override
    public int realmGet$repeatIntervalType() {
        proxyState.getRealm$realm().checkIfValid();
        // The column is read as a long and narrowed to int, so only values that fit in an int come
        // back unchanged. Writes from realmSet$repeatIntervalType take an int, so they round-trip.
        return (int) proxyState.getRow$realm().getLong(columnInfo.repeatIntervalTypeColKey);
    }

    /**
     * The int is stored in a 64-bit integer column, using the same construction and
     * post-construction branching as the other setters.
     */
    @Override
    public void realmSet$repeatIntervalType(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.repeatIntervalTypeColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.repeatIntervalTypeColKey, value);
        }
    }

    /**
     * An empty link returns null. Otherwise the Home proxy is looked up by the linked object key,
     * with default values refused and no excluded fields.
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

    /**
     * Sets or clears the single Home link. During construction it does nothing when defaults are
     * refused or "home" is excluded, and an unmanaged Home is first copied into this Realm so that
     * a row key exists to link to.
     */
    @Override
    public void realmSet$home(Home value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("home")) {
                return;
            }
            if (value != null && !RealmObject.isManaged(value)) {
                Realm realm = (Realm) proxyState.getRealm$realm();
                value = realm.copyToRealm(value);
            }
            final Row row = proxyState.getRow$realm();
            // A null value clears the link with nullifyLink instead of writing a key.
            if (value == null) {
                row.nullifyLink(columnInfo.homeColKey);
                return;
            }
            proxyState.checkValidObject(value);
            // The construction-time link write goes through the Table with the default flag and
            // then returns, so the post-construction validation below does not run for it.
            row.getTable().setLink(columnInfo.homeColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            return;
        }

        // Post-construction path: validate the Realm, then either clear the link or check the
        // target and store its object key.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.homeColKey);
            return;
        }

        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.homeColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    /**
     * Builds or updates a managed ScheduleSet from a JSONObject. With update set, an existing row
     * whose uuid matches is reused; otherwise a new row is created with the JSON uuid as its
     * primary key. Only keys present in the JSON are written, so absent keys keep their current or
     * default values. Nested schedules, accessories and home objects are created or updated
     * through their own proxies with the same update flag.
     */
    @SuppressWarnings("cast")
    public static ScheduleSet createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        // Capacity 3 matches the three link fields that can be excluded below.
        final List<String> excludeFields = new ArrayList<String>(3);
        me_jalnerel_jalnerel_models_ScheduleSetRealmProxy obj = null;
        if (update) {
            Table table = realm.getTable(ScheduleSet.class);
            ScheduleSetColumnInfo columnInfo = (ScheduleSetColumnInfo) realm.getSchema().getColumnInfo(ScheduleSet.class);
            long pkColumnKey = columnInfo.uuidColKey;
            long rowIndex;
            // A JSON null uuid is matched against a null primary key; a missing uuid key makes
            // getString throw JSONException here, before the explicit check further down.
            if (json.isNull("uuid")) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, json.getString("uuid"));
            }
            // -1 means no row with that key. In that case obj stays null and the creation branch
            // below runs even though update was requested.
            if (rowIndex != -1L) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // The context is set only for the proxy constructor and is cleared in finally,
                    // so a failing constructor does not leave a stale row binding on this thread.
                    // Passing false refuses default values on an existing row.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(ScheduleSet.class), false, Collections.<String> emptyList());
                    obj = new me_jalnerel_jalnerel_models_ScheduleSetRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        // Link fields present in the JSON are excluded from construction-time defaults because
        // they are written explicitly below; skipping them avoids creating linked objects that the
        // JSON then replaces.
        if (obj == null) {
            if (json.has("schedules")) {
                excludeFields.add("schedules");
            }
            if (json.has("accessories")) {
                excludeFields.add("accessories");
            }
            if (json.has("home")) {
                excludeFields.add("home");
            }
            // createObjectInternal makes the row with the given primary key (null or the uuid
            // string), and acceptDefaultValue is true, so non-excluded setters may write defaults
            // during construction.
            if (json.has("uuid")) {
                if (json.isNull("uuid")) {
                    obj = (me_jalnerel_jalnerel_models_ScheduleSetRealmProxy) realm.createObjectInternal(ScheduleSet.class, null, true, excludeFields);
                } else {
                    obj = (me_jalnerel_jalnerel_models_ScheduleSetRealmProxy) realm.createObjectInternal(ScheduleSet.class, json.getString("uuid"), true, excludeFields);
                }
            } else {
                // Without a uuid key there is no primary key to create the row with, so the import
                // fails before any field is written.
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
            }
        }

        final me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) obj;
        if (json.has("schedules")) {
            if (json.isNull("schedules")) {
                objProxy.realmSet$schedules(null);
            } else {
                // A non-null array replaces the list: the current links are cleared, then each
                // element is created or updated and appended in array order. Example: a stored
                // list of 5 and an array of 2 leaves exactly those 2.
                objProxy.realmGet$schedules().clear();
                JSONArray array = json.getJSONArray("schedules");
                for (int i = 0; i < array.length(); i++) {
                    Schedule item = me_jalnerel_jalnerel_models_ScheduleRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$schedules().add(item);
                }
            }
        }
        if (json.has("accessories")) {
            if (json.isNull("accessories")) {
                objProxy.realmSet$accessories(null);
            } else {
                objProxy.realmGet$accessories().clear();
                JSONArray array = json.getJSONArray("accessories");
                for (int i = 0; i < array.length(); i++) {
                    Accessory item = me_jalnerel_jalnerel_models_AccessoryRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$accessories().add(item);
                }
            }
        }
        if (json.has("time")) {
            if (json.isNull("time")) {
                objProxy.realmSet$time(null);
            } else {
                // The String casts on JSON getters here and below are no-ops on an already typed
                // result.
                objProxy.realmSet$time((String) json.getString("time"));
            }
        }
        if (json.has("name")) {
            if (json.isNull("name")) {
                objProxy.realmSet$name(null);
            } else {
                objProxy.realmSet$name((String) json.getString("name"));
            }
        }
        if (json.has("effectsName")) {
            if (json.isNull("effectsName")) {
                objProxy.realmSet$effectsName(null);
            } else {
                objProxy.realmSet$effectsName((String) json.getString("effectsName"));
            }
        }
        if (json.has("repeatLabel")) {
            if (json.isNull("repeatLabel")) {
                objProxy.realmSet$repeatLabel(null);
            } else {
                objProxy.realmSet$repeatLabel((String) json.getString("repeatLabel"));
            }
        }
        if (json.has("deviceCountLabel")) {
            if (json.isNull("deviceCountLabel")) {
                objProxy.realmSet$deviceCountLabel(null);
            } else {
                objProxy.realmSet$deviceCountLabel((String) json.getString("deviceCountLabel"));
            }
        }
        // enabled is required in the schema, so a JSON null is rejected here instead of being
        // written; an absent key leaves the column as it is.
        if (json.has("enabled")) {
            if (json.isNull("enabled")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'enabled' to null.");
            } else {
                objProxy.realmSet$enabled((boolean) json.getBoolean("enabled"));
            }
        }
        // repeatIntervalType is likewise required; getInt accepts any JSON number and coerces it
        // to int, and a value that cannot be read as a number throws JSONException.
        if (json.has("repeatIntervalType")) {
            if (json.isNull("repeatIntervalType")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'repeatIntervalType' to null.");
            } else {
                objProxy.realmSet$repeatIntervalType((int) json.getInt("repeatIntervalType"));
            }
        }
        if (json.has("home")) {
            if (json.isNull("home")) {
                objProxy.realmSet$home(null);
            } else {
                // The nested Home object goes through Home's own JSON import with the same update
                // flag, and the resulting managed object is linked.
                Home homeObj = me_jalnerel_jalnerel_models_HomeRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("home"), update);
                objProxy.realmSet$home(homeObj);
            }
        }
        return obj;
    }

    /**
     * Parses one JSON object from a streaming reader into an unmanaged ScheduleSet, then copies it
     * into the Realm in one step at the end. Unlike the JSONObject path, nothing is looked up or
     * updated: copyToRealm creates the object. Keys that are not model fields are skipped, and
     * required fields given as null throw.
     */
    @SuppressWarnings("cast")
    public static ScheduleSet createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        ScheduleSet obj = new ScheduleSet();
        final me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) obj;
        reader.beginObject();
        // Records whether the uuid key appeared at all, so an explicit JSON null still counts as
        // present and becomes a null primary key.
        boolean hasUuid = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("uuid")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$uuid((String) reader.nextString());
                } else {
                    // A null token must be consumed with skipValue before the next nextName call,
                    // or the reader would be left positioned on the value.
                    reader.skipValue();
                    objProxy.realmSet$uuid((String) null);
                }
                hasUuid = true;
            } else if (name.equals("schedules")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$schedules(null);
                } else {
                    // A fresh list is installed first, and elements are then appended through the
                    // getter, so the elements appear in the order they are read from the array.
                    objProxy.realmSet$schedules(new RealmList<Schedule>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each array element is parsed by the Schedule proxy from the same reader
                        // position, so it consumes exactly one nested object before the loop
                        // checks hasNext again.
                        Schedule item = me_jalnerel_jalnerel_models_ScheduleRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$schedules().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("accessories")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$accessories(null);
                } else {
                    objProxy.realmSet$accessories(new RealmList<Accessory>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Accessory item = me_jalnerel_jalnerel_models_AccessoryRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$accessories().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("time")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$time((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$time((String) null);
                }
            } else if (name.equals("name")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$name((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$name((String) null);
                }
            } else if (name.equals("effectsName")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$effectsName((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$effectsName((String) null);
                }
            } else if (name.equals("repeatLabel")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$repeatLabel((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$repeatLabel((String) null);
                }
            } else if (name.equals("deviceCountLabel")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$deviceCountLabel((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$deviceCountLabel((String) null);
                }
            } else if (name.equals("enabled")) {
                // The null token is consumed before throwing, but the exception still aborts the
                // whole parse; nothing has been written to the Realm at that point because the
                // copy happens only at the end.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'enabled' to null.");
                } else {
                    objProxy.realmSet$enabled((boolean) reader.nextBoolean());
                }
            } else if (name.equals("repeatIntervalType")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'repeatIntervalType' to null.");
                } else {
                    objProxy.realmSet$repeatIntervalType((int) reader.nextInt());
                }
            } else if (name.equals("home")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$home(null);
                } else {
                    Home homeObj = me_jalnerel_jalnerel_models_HomeRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$home(homeObj);
                }
            } else {
                // Unknown keys are skipped together with their whole value, including nested
                // objects or arrays.
                reader.skipValue();
            }
        }
        reader.endObject();
        // The check happens after the whole object is read, so a missing uuid is reported only
        // once parsing is complete.
        if (!hasUuid) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
        }
        // copyToRealm turns the unmanaged graph into managed rows and returns the managed object,
        // not obj.
        return realm.copyToRealm(obj);
    }

    /**
     * Wraps an existing row in a new proxy. The context carries false for acceptDefaultValue and
     * an empty exclude list, so construction writes nothing to the row, and it is cleared right
     * after the constructor returns.
     */
    private static me_jalnerel_jalnerel_models_ScheduleSetRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(ScheduleSet.class), false, Collections.<String>emptyList());
        me_jalnerel_jalnerel_models_ScheduleSetRealmProxy obj = new me_jalnerel_jalnerel_models_ScheduleSetRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed ScheduleSet for the given object. A proxy already managed by a Realm at
     * the same path is returned as is, unless it is frozen. Otherwise, when update is set and a
     * row with the same uuid exists, that row is overwritten through update(); in every other case
     * copy() creates a new row. The cache maps source objects to their managed proxies across the
     * recursive call.
     */
    public static ScheduleSet copyOrUpdate(Realm realm, ScheduleSetColumnInfo columnInfo, ScheduleSet object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objProxy = (RealmObjectProxy) object;
            if (objProxy.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm otherRealm = objProxy.realmGet$proxyState().getRealm$realm();
                // A live proxy from a Realm on another thread is rejected before any path
                // comparison. Frozen objects skip this whole block and are copied like unmanaged
                // ones.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }

        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // A source object already handled earlier in the same copy returns its managed
        // counterpart, which is how shared references and cycles resolve to a single row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (ScheduleSet) cachedRealmObject;
        }

        me_jalnerel_jalnerel_models_ScheduleSetRealmProxy realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(ScheduleSet.class);
            long pkColumnKey = columnInfo.uuidColKey;
            long rowIndex;
            String value = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$uuid();
            if (value == null) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, value);
            }
            // Example: update is true and uuid "a" already has a row, so a proxy for that row is
            // cached and update() runs. If no row has "a", canUpdate becomes false and copy()
            // runs, still passing the original update flag on to nested objects.
            if (rowIndex != -1L) {
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new me_jalnerel_jalnerel_models_ScheduleSetRealmProxy();
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            } else {
                canUpdate = false;
            }
        }

        if (canUpdate) {
            return update(realm, columnInfo, realmObject, object, cache, flags);
        } else {
            return copy(realm, columnInfo, object, update, cache, flags);
        }
    }

    /**
     * Creates a new row from an unmanaged ScheduleSet. Scalar columns go through one
     * OsObjectBuilder, then the row is created and cached, and then the links are filled by
     * copying or reusing each referenced object. A uuid that already exists is left for the
     * builder's create call to handle, since no lookup is done here.
     */
    public static ScheduleSet copy(Realm realm, ScheduleSetColumnInfo columnInfo, ScheduleSet newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (ScheduleSet) cachedRealmObject;
        }

        final me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface realmSource = (me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) newObject;

        Table table = realm.getTable(ScheduleSet.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.uuidColKey, realmSource.realmGet$uuid());
        builder.addString(columnInfo.timeColKey, realmSource.realmGet$time());
        builder.addString(columnInfo.nameColKey, realmSource.realmGet$name());
        builder.addString(columnInfo.effectsNameColKey, realmSource.realmGet$effectsName());
        builder.addString(columnInfo.repeatLabelColKey, realmSource.realmGet$repeatLabel());
        builder.addString(columnInfo.deviceCountLabelColKey, realmSource.realmGet$deviceCountLabel());
        builder.addBoolean(columnInfo.enabledColKey, realmSource.realmGet$enabled());
        builder.addInteger(columnInfo.repeatIntervalTypeColKey, ((int) realmSource.realmGet$repeatIntervalType()));

        // Create the underlying object and cache it before setting any object/objectlist references
        // This will allow us to break any circular dependencies by using the object cache.
        Row row = builder.createNewObject();
        // The proxy is created with construction already finished, so the realmSet$home calls
        // below take the validated post-construction path and need the managed value that
        // copyOrUpdate returns.
        me_jalnerel_jalnerel_models_ScheduleSetRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        cache.put(newObject, realmObjectCopy);

        // Finally add all fields that reference other Realm Objects, either directly or through a list
        RealmList<Schedule> schedulesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) newObject).realmGet$schedules();
        // A null source list leaves the new row's list untouched; a non-null one replaces it
        // entirely after clear, element by element in source order.
        if (schedulesList != null) {
            RealmList<Schedule> schedulesRealmList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) realmObjectCopy).realmGet$schedules();
            schedulesRealmList.clear();
            for (int i = 0; i < schedulesList.size(); i++) {
                Schedule schedulesItem = schedulesList.get(i);
                // A cache hit means this Schedule was already copied in the current operation, so
                // the same managed object is linked instead of copying it a second time.
                Schedule cachedschedules = (Schedule) cache.get(schedulesItem);
                if (cachedschedules != null) {
                    schedulesRealmList.add(cachedschedules);
                } else {
                    schedulesRealmList.add(me_jalnerel_jalnerel_models_ScheduleRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_ScheduleRealmProxy.ScheduleColumnInfo) realm.getSchema().getColumnInfo(Schedule.class), schedulesItem, update, cache, flags));
                }
            }
        }

        RealmList<Accessory> accessoriesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) newObject).realmGet$accessories();
        if (accessoriesList != null) {
            RealmList<Accessory> accessoriesRealmList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) realmObjectCopy).realmGet$accessories();
            accessoriesRealmList.clear();
            for (int i = 0; i < accessoriesList.size(); i++) {
                Accessory accessoriesItem = accessoriesList.get(i);
                Accessory cachedaccessories = (Accessory) cache.get(accessoriesItem);
                if (cachedaccessories != null) {
                    accessoriesRealmList.add(cachedaccessories);
                } else {
                    accessoriesRealmList.add(me_jalnerel_jalnerel_models_AccessoryRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_AccessoryRealmProxy.AccessoryColumnInfo) realm.getSchema().getColumnInfo(Accessory.class), accessoriesItem, update, cache, flags));
                }
            }
        }

        // The Home link is set through the proxy setter in every case, so a null source explicitly
        // clears it.
        Home homeObj = realmSource.realmGet$home();
        if (homeObj == null) {
            realmObjectCopy.realmSet$home(null);
        } else {
            Home cachehome = (Home) cache.get(homeObj);
            if (cachehome != null) {
                realmObjectCopy.realmSet$home(cachehome);
            } else {
                realmObjectCopy.realmSet$home(me_jalnerel_jalnerel_models_HomeRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_HomeRealmProxy.HomeColumnInfo) realm.getSchema().getColumnInfo(Home.class), homeObj, update, cache, flags));
            }
        }

        return realmObjectCopy;
    }

    /**
     * Inserts one object as a new row and returns its object key, without creating a proxy. A
     * managed object from a Realm at the same path returns its existing key. An existing row with
     * the same uuid is an error: throwDuplicatePrimaryKeyException runs and rowIndex is not
     * replaced. The key is cached before links are written, so a cycle back to this object reuses
     * it.
     */
    public static long insert(Realm realm, ScheduleSet object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objProxy = (RealmObjectProxy) object;
            if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(ScheduleSet.class);
        long tableNativePtr = table.getNativePtr();
        ScheduleSetColumnInfo columnInfo = (ScheduleSetColumnInfo) realm.getSchema().getColumnInfo(ScheduleSet.class);
        long pkColumnKey = columnInfo.uuidColKey;
        long rowIndex;
        Object primaryKeyValue = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$uuid();
        if (primaryKeyValue == null) {
            // The lookup goes through the native table pointer, and a null uuid is searched with
            // the null variant, because the key column is nullable.
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
        }
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        cache.put(object, rowIndex);
        RealmList<Schedule> schedulesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$schedules();
        if (schedulesList != null) {
            // The row is freshly created, so its lists start out and are only appended to; each
            // element resolves to a cached key or is inserted recursively first.
            OsList schedulesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.schedulesColKey);
            for (Schedule schedulesItem : schedulesList) {
                Long cacheItemIndexschedules = cache.get(schedulesItem);
                if (cacheItemIndexschedules == null) {
                    cacheItemIndexschedules = me_jalnerel_jalnerel_models_ScheduleRealmProxy.insert(realm, schedulesItem, cache);
                }
                schedulesOsList.addRow(cacheItemIndexschedules);
            }
        }

        RealmList<Accessory> accessoriesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$accessories();
        if (accessoriesList != null) {
            OsList accessoriesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.accessoriesColKey);
            for (Accessory accessoriesItem : accessoriesList) {
                Long cacheItemIndexaccessories = cache.get(accessoriesItem);
                if (cacheItemIndexaccessories == null) {
                    cacheItemIndexaccessories = me_jalnerel_jalnerel_models_AccessoryRealmProxy.insert(realm, accessoriesItem, cache);
                }
                accessoriesOsList.addRow(cacheItemIndexaccessories);
            }
        }

        // Null strings are skipped, leaving the new row's column unset, whereas insertOrUpdate
        // writes an explicit null. The final false flag on these native writes means they are not
        // default-value writes.
        String realmGet$time = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$time();
        if (realmGet$time != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.timeColKey, rowIndex, realmGet$time, false);
        }
        String realmGet$name = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$name();
        if (realmGet$name != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, realmGet$name, false);
        }
        String realmGet$effectsName = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$effectsName();
        if (realmGet$effectsName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.effectsNameColKey, rowIndex, realmGet$effectsName, false);
        }
        String realmGet$repeatLabel = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$repeatLabel();
        if (realmGet$repeatLabel != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.repeatLabelColKey, rowIndex, realmGet$repeatLabel, false);
        }
        String realmGet$deviceCountLabel = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$deviceCountLabel();
        if (realmGet$deviceCountLabel != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.deviceCountLabelColKey, rowIndex, realmGet$deviceCountLabel, false);
        }
        // Required columns are written unconditionally from the primitive getters.
        Table.nativeSetBoolean(tableNativePtr, columnInfo.enabledColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$enabled(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$repeatIntervalType(), false);

        // A null Home writes nothing, so the new row's link stays as created; a non-null Home is
        // linked by a cached or freshly inserted key.
        Home homeObj = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$home();
        if (homeObj != null) {
            Long cacheItemIndexhome = cache.get(homeObj);
            if (cacheItemIndexhome == null) {
                cacheItemIndexhome = me_jalnerel_jalnerel_models_HomeRealmProxy.insert(realm, homeObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.homeColKey, rowIndex, cacheItemIndexhome, false);
        }

        return rowIndex;
    }

    /**
     * Batch form of insert for objects of this class. Objects already in the cache are skipped,
     * and managed objects at the same path only have their key recorded. Every other object goes
     * through the same duplicate-key check, row creation and field writes as the single-object
     * insert.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(ScheduleSet.class);
        long tableNativePtr = table.getNativePtr();
        ScheduleSetColumnInfo columnInfo = (ScheduleSetColumnInfo) realm.getSchema().getColumnInfo(ScheduleSet.class);
        long pkColumnKey = columnInfo.uuidColKey;
        ScheduleSet object = null;
        while (objects.hasNext()) {
            object = (ScheduleSet) objects.next();
            // The cache is shared with nested inserts, so an object inserted earlier in the batch,
            // for example as another object's link, is not inserted twice.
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
            long rowIndex;
            Object primaryKeyValue = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$uuid();
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
            }
            if (rowIndex == -1L) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            } else {
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
            }
            cache.put(object, rowIndex);
            RealmList<Schedule> schedulesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$schedules();
            if (schedulesList != null) {
                OsList schedulesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.schedulesColKey);
                for (Schedule schedulesItem : schedulesList) {
                    Long cacheItemIndexschedules = cache.get(schedulesItem);
                    if (cacheItemIndexschedules == null) {
                        cacheItemIndexschedules = me_jalnerel_jalnerel_models_ScheduleRealmProxy.insert(realm, schedulesItem, cache);
                    }
                    schedulesOsList.addRow(cacheItemIndexschedules);
                }
            }

            RealmList<Accessory> accessoriesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$accessories();
            if (accessoriesList != null) {
                OsList accessoriesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.accessoriesColKey);
                for (Accessory accessoriesItem : accessoriesList) {
                    Long cacheItemIndexaccessories = cache.get(accessoriesItem);
                    if (cacheItemIndexaccessories == null) {
                        cacheItemIndexaccessories = me_jalnerel_jalnerel_models_AccessoryRealmProxy.insert(realm, accessoriesItem, cache);
                    }
                    accessoriesOsList.addRow(cacheItemIndexaccessories);
                }
            }

            String realmGet$time = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$time();
            if (realmGet$time != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.timeColKey, rowIndex, realmGet$time, false);
            }
            String realmGet$name = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$name();
            if (realmGet$name != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, realmGet$name, false);
            }
            String realmGet$effectsName = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$effectsName();
            if (realmGet$effectsName != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.effectsNameColKey, rowIndex, realmGet$effectsName, false);
            }
            String realmGet$repeatLabel = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$repeatLabel();
            if (realmGet$repeatLabel != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.repeatLabelColKey, rowIndex, realmGet$repeatLabel, false);
            }
            String realmGet$deviceCountLabel = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$deviceCountLabel();
            if (realmGet$deviceCountLabel != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.deviceCountLabelColKey, rowIndex, realmGet$deviceCountLabel, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.enabledColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$enabled(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$repeatIntervalType(), false);

            Home homeObj = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$home();
            if (homeObj != null) {
                Long cacheItemIndexhome = cache.get(homeObj);
                if (cacheItemIndexhome == null) {
                    cacheItemIndexhome = me_jalnerel_jalnerel_models_HomeRealmProxy.insert(realm, homeObj, cache);
                }
                // Unlike the single-object insert, the Home link here is written through
                // Table.setLink, with the same column, row, target key and false default flag.
                table.setLink(columnInfo.homeColKey, rowIndex, cacheItemIndexhome, false);
            }

        }
    }

    /**
     * Upserts one object and returns its row key. An existing row with the same uuid is reused
     * instead of rejected, and every column is then overwritten, with null strings and a null Home
     * written as null, so the row ends up mirroring the object exactly. A managed object at the
     * same path is returned untouched.
     */
    public static long insertOrUpdate(Realm realm, ScheduleSet object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objProxy = (RealmObjectProxy) object;
            if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(ScheduleSet.class);
        long tableNativePtr = table.getNativePtr();
        ScheduleSetColumnInfo columnInfo = (ScheduleSetColumnInfo) realm.getSchema().getColumnInfo(ScheduleSet.class);
        long pkColumnKey = columnInfo.uuidColKey;
        long rowIndex;
        Object primaryKeyValue = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$uuid();
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
        }
        // Only a missing key creates a row; an existing one falls through to be overwritten.
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        cache.put(object, rowIndex);
        // The list is opened before the source is read because its current size chooses the
        // strategy. Example: stored 4 and source 4 means four setRow calls in place; stored 4 and
        // source 6 means removeAll then six appends; a null source empties the list.
        OsList schedulesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.schedulesColKey);
        RealmList<Schedule> schedulesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$schedules();
        if (schedulesList != null && schedulesList.size() == schedulesOsList.size()) {
            int objects = schedulesList.size();
            for (int i = 0; i < objects; i++) {
                Long cacheItemIndexschedules = cache.get(schedulesList.get(i));
                if (cacheItemIndexschedules == null) {
                    // Elements not yet in the cache are upserted recursively, so nested objects
                    // are updated by their own primary keys instead of being rejected as
                    // duplicates.
                    cacheItemIndexschedules = me_jalnerel_jalnerel_models_ScheduleRealmProxy.insertOrUpdate(realm, schedulesList.get(i), cache);
                }
                schedulesOsList.setRow(i, cacheItemIndexschedules);
            }
        } else {
            schedulesOsList.removeAll();
            if (schedulesList != null) {
                for (Schedule schedulesItem : schedulesList) {
                    Long cacheItemIndexschedules = cache.get(schedulesItem);
                    if (cacheItemIndexschedules == null) {
                        cacheItemIndexschedules = me_jalnerel_jalnerel_models_ScheduleRealmProxy.insertOrUpdate(realm, schedulesItem, cache);
                    }
                    schedulesOsList.addRow(cacheItemIndexschedules);
                }
            }
        }

        // Same size-based overwrite-or-rebuild logic as schedules, applied to the accessories
        // list.
        OsList accessoriesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.accessoriesColKey);
        RealmList<Accessory> accessoriesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$accessories();
        if (accessoriesList != null && accessoriesList.size() == accessoriesOsList.size()) {
            int objects = accessoriesList.size();
            for (int i = 0; i < objects; i++) {
                Long cacheItemIndexaccessories = cache.get(accessoriesList.get(i));
                if (cacheItemIndexaccessories == null) {
                    cacheItemIndexaccessories = me_jalnerel_jalnerel_models_AccessoryRealmProxy.insertOrUpdate(realm, accessoriesList.get(i), cache);
                }
                accessoriesOsList.setRow(i, cacheItemIndexaccessories);
            }
        } else {
            accessoriesOsList.removeAll();
            if (accessoriesList != null) {
                for (Accessory accessoriesItem : accessoriesList) {
                    Long cacheItemIndexaccessories = cache.get(accessoriesItem);
                    if (cacheItemIndexaccessories == null) {
                        cacheItemIndexaccessories = me_jalnerel_jalnerel_models_AccessoryRealmProxy.insertOrUpdate(realm, accessoriesItem, cache);
                    }
                    accessoriesOsList.addRow(cacheItemIndexaccessories);
                }
            }
        }

        String realmGet$time = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$time();
        if (realmGet$time != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.timeColKey, rowIndex, realmGet$time, false);
        } else {
            // Unlike insert, a null string clears any previous value, so an upsert never leaves
            // stale text behind.
            Table.nativeSetNull(tableNativePtr, columnInfo.timeColKey, rowIndex, false);
        }
        String realmGet$name = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$name();
        if (realmGet$name != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, realmGet$name, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.nameColKey, rowIndex, false);
        }
        String realmGet$effectsName = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$effectsName();
        if (realmGet$effectsName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.effectsNameColKey, rowIndex, realmGet$effectsName, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.effectsNameColKey, rowIndex, false);
        }
        String realmGet$repeatLabel = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$repeatLabel();
        if (realmGet$repeatLabel != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.repeatLabelColKey, rowIndex, realmGet$repeatLabel, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.repeatLabelColKey, rowIndex, false);
        }
        String realmGet$deviceCountLabel = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$deviceCountLabel();
        if (realmGet$deviceCountLabel != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.deviceCountLabelColKey, rowIndex, realmGet$deviceCountLabel, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.deviceCountLabelColKey, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.enabledColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$enabled(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$repeatIntervalType(), false);

        Home homeObj = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$home();
        if (homeObj != null) {
            Long cacheItemIndexhome = cache.get(homeObj);
            if (cacheItemIndexhome == null) {
                cacheItemIndexhome = me_jalnerel_jalnerel_models_HomeRealmProxy.insertOrUpdate(realm, homeObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.homeColKey, rowIndex, cacheItemIndexhome, false);
        } else {
            // A null Home clears any link left from an earlier version of the row.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.homeColKey, rowIndex);
        }
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate. Cache hits are skipped, and managed objects at the same path
     * only have their key recorded. Every other object is upserted with the same full overwrite of
     * lists, strings, required columns and the Home link as the single-object form.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(ScheduleSet.class);
        long tableNativePtr = table.getNativePtr();
        ScheduleSetColumnInfo columnInfo = (ScheduleSetColumnInfo) realm.getSchema().getColumnInfo(ScheduleSet.class);
        long pkColumnKey = columnInfo.uuidColKey;
        ScheduleSet object = null;
        while (objects.hasNext()) {
            object = (ScheduleSet) objects.next();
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
            long rowIndex;
            Object primaryKeyValue = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$uuid();
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
            }
            if (rowIndex == -1L) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            }
            cache.put(object, rowIndex);
            OsList schedulesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.schedulesColKey);
            RealmList<Schedule> schedulesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$schedules();
            // objectsCount is named so as not to shadow the objects iterator parameter; the
            // in-place and rebuild branches match the single-object form.
            if (schedulesList != null && schedulesList.size() == schedulesOsList.size()) {
                int objectsCount = schedulesList.size();
                for (int i = 0; i < objectsCount; i++) {
                    Long cacheItemIndexschedules = cache.get(schedulesList.get(i));
                    if (cacheItemIndexschedules == null) {
                        cacheItemIndexschedules = me_jalnerel_jalnerel_models_ScheduleRealmProxy.insertOrUpdate(realm, schedulesList.get(i), cache);
                    }
                    schedulesOsList.setRow(i, cacheItemIndexschedules);
                }
            } else {
                schedulesOsList.removeAll();
                if (schedulesList != null) {
                    for (Schedule schedulesItem : schedulesList) {
                        Long cacheItemIndexschedules = cache.get(schedulesItem);
                        if (cacheItemIndexschedules == null) {
                            cacheItemIndexschedules = me_jalnerel_jalnerel_models_ScheduleRealmProxy.insertOrUpdate(realm, schedulesItem, cache);
                        }
                        schedulesOsList.addRow(cacheItemIndexschedules);
                    }
                }
            }

            OsList accessoriesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.accessoriesColKey);
            RealmList<Accessory> accessoriesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$accessories();
            if (accessoriesList != null && accessoriesList.size() == accessoriesOsList.size()) {
                int objectsCount = accessoriesList.size();
                for (int i = 0; i < objectsCount; i++) {
                    Long cacheItemIndexaccessories = cache.get(accessoriesList.get(i));
                    if (cacheItemIndexaccessories == null) {
                        cacheItemIndexaccessories = me_jalnerel_jalnerel_models_AccessoryRealmProxy.insertOrUpdate(realm, accessoriesList.get(i), cache);
                    }
                    accessoriesOsList.setRow(i, cacheItemIndexaccessories);
                }
            } else {
                accessoriesOsList.removeAll();
                if (accessoriesList != null) {
                    for (Accessory accessoriesItem : accessoriesList) {
                        Long cacheItemIndexaccessories = cache.get(accessoriesItem);
                        if (cacheItemIndexaccessories == null) {
                            cacheItemIndexaccessories = me_jalnerel_jalnerel_models_AccessoryRealmProxy.insertOrUpdate(realm, accessoriesItem, cache);
                        }
                        accessoriesOsList.addRow(cacheItemIndexaccessories);
                    }
                }
            }

            String realmGet$time = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$time();
            if (realmGet$time != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.timeColKey, rowIndex, realmGet$time, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.timeColKey, rowIndex, false);
            }
            String realmGet$name = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$name();
            if (realmGet$name != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, rowIndex, realmGet$name, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.nameColKey, rowIndex, false);
            }
            String realmGet$effectsName = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$effectsName();
            if (realmGet$effectsName != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.effectsNameColKey, rowIndex, realmGet$effectsName, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.effectsNameColKey, rowIndex, false);
            }
            String realmGet$repeatLabel = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$repeatLabel();
            if (realmGet$repeatLabel != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.repeatLabelColKey, rowIndex, realmGet$repeatLabel, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.repeatLabelColKey, rowIndex, false);
            }
            String realmGet$deviceCountLabel = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$deviceCountLabel();
            if (realmGet$deviceCountLabel != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.deviceCountLabelColKey, rowIndex, realmGet$deviceCountLabel, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.deviceCountLabelColKey, rowIndex, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.enabledColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$enabled(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$repeatIntervalType(), false);

            Home homeObj = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) object).realmGet$home();
            if (homeObj != null) {
                Long cacheItemIndexhome = cache.get(homeObj);
                if (cacheItemIndexhome == null) {
                    cacheItemIndexhome = me_jalnerel_jalnerel_models_HomeRealmProxy.insertOrUpdate(realm, homeObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.homeColKey, rowIndex, cacheItemIndexhome, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.homeColKey, rowIndex);
            }
        }
    }

    /**
     * Builds an unmanaged copy of a managed object graph down to maxDepth. Past maxDepth, or for a
     * null input, it returns null. Lists at exactly maxDepth are set to null rather than emptied,
     * and the Home link, copied at currentDepth + 1, becomes null there too. Example: with
     * maxDepth 1, a root at depth 0 gets its schedules and accessories copied at depth 1, and
     * those children have null lists.
     */
    public static ScheduleSet createDetachedCopy(ScheduleSet realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        ScheduleSet unmanagedObject;
        // The first visit creates the unmanaged instance and records it with its depth before
        // recursing, so a cycle back to this object finds the cache entry instead of looping.
        if (cachedObject == null) {
            unmanagedObject = new ScheduleSet();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (ScheduleSet) cachedObject.object;
            }
            unmanagedObject = (ScheduleSet) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface unmanagedCopy = (me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) unmanagedObject;
        me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface realmSource = (me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) realmObject;
        // Unmanaged copies are plain objects, so setting the uuid here is allowed, unlike on a
        // managed proxy.
        unmanagedCopy.realmSet$uuid(realmSource.realmGet$uuid());
        if (currentDepth == maxDepth) {
            unmanagedCopy.realmSet$schedules(null);
        } else {
            RealmList<Schedule> managedschedulesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) realmObject).realmGet$schedules();
            // A new unmanaged list is installed before it is filled, and each element is copied at
            // currentDepth + 1; an element deeper than maxDepth comes back null and is still
            // added.
            RealmList<Schedule> unmanagedschedulesList = new RealmList<Schedule>();
            unmanagedCopy.realmSet$schedules(unmanagedschedulesList);
            int nextDepth = currentDepth + 1;
            int size = managedschedulesList.size();
            for (int i = 0; i < size; i++) {
                Schedule item = me_jalnerel_jalnerel_models_ScheduleRealmProxy.createDetachedCopy(managedschedulesList.get(i), nextDepth, maxDepth, cache);
                unmanagedschedulesList.add(item);
            }
        }
        if (currentDepth == maxDepth) {
            unmanagedCopy.realmSet$accessories(null);
        } else {
            RealmList<Accessory> managedaccessoriesList = ((me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) realmObject).realmGet$accessories();
            RealmList<Accessory> unmanagedaccessoriesList = new RealmList<Accessory>();
            unmanagedCopy.realmSet$accessories(unmanagedaccessoriesList);
            int nextDepth = currentDepth + 1;
            int size = managedaccessoriesList.size();
            for (int i = 0; i < size; i++) {
                Accessory item = me_jalnerel_jalnerel_models_AccessoryRealmProxy.createDetachedCopy(managedaccessoriesList.get(i), nextDepth, maxDepth, cache);
                unmanagedaccessoriesList.add(item);
            }
        }
        unmanagedCopy.realmSet$time(realmSource.realmGet$time());
        unmanagedCopy.realmSet$name(realmSource.realmGet$name());
        unmanagedCopy.realmSet$effectsName(realmSource.realmGet$effectsName());
        unmanagedCopy.realmSet$repeatLabel(realmSource.realmGet$repeatLabel());
        unmanagedCopy.realmSet$deviceCountLabel(realmSource.realmGet$deviceCountLabel());
        unmanagedCopy.realmSet$enabled(realmSource.realmGet$enabled());
        unmanagedCopy.realmSet$repeatIntervalType(realmSource.realmGet$repeatIntervalType());

        // The Home link is copied one level deeper; at currentDepth == maxDepth that call returns
        // null, so the link is dropped at the depth limit.
        unmanagedCopy.realmSet$home(me_jalnerel_jalnerel_models_HomeRealmProxy.createDetachedCopy(realmSource.realmGet$home(), currentDepth+1, maxDepth, cache));

        return unmanagedObject;
    }

    /**
     * Overwrites the existing row that copyOrUpdate found for the source's uuid with every value
     * of newObject, in one builder write. The uuid is added first, which ties the write to that
     * row. Nested objects are copied or updated with update forced to true, and realmObject, the
     * proxy on that row, is returned.
     */
    static ScheduleSet update(Realm realm, ScheduleSetColumnInfo columnInfo, ScheduleSet realmObject, ScheduleSet newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        final me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface realmObjectSource = (me_jalnerel_jalnerel_models_ScheduleSetRealmProxyInterface) newObject;
        Table table = realm.getTable(ScheduleSet.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        builder.addString(columnInfo.uuidColKey, realmObjectSource.realmGet$uuid());

        // Add the list fields that reference other Realm Objects
        RealmList<Schedule> schedulesList = realmObjectSource.realmGet$schedules();
        // A null source list is written as an empty list, so an update clears the stored links
        // instead of keeping them.
        if (schedulesList != null) {
            RealmList<Schedule> schedulesManagedCopy = new RealmList<Schedule>();
            for (int i = 0; i < schedulesList.size(); i++) {
                Schedule schedulesItem = schedulesList.get(i);
                Schedule cache_schedules = (Schedule) cache.get(schedulesItem);
                if (cache_schedules != null) {
                    schedulesManagedCopy.add(cache_schedules);
                } else {
                    // Uncached elements go through copyOrUpdate with update true, so a Schedule
                    // with an existing key is updated in place rather than duplicated.
                    schedulesManagedCopy.add(me_jalnerel_jalnerel_models_ScheduleRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_ScheduleRealmProxy.ScheduleColumnInfo) realm.getSchema().getColumnInfo(Schedule.class), schedulesItem, true, cache, flags));
                }
            }
            builder.addObjectList(columnInfo.schedulesColKey, schedulesManagedCopy);
        } else {
            builder.addObjectList(columnInfo.schedulesColKey, new RealmList<Schedule>());
        }

        RealmList<Accessory> accessoriesList = realmObjectSource.realmGet$accessories();
        if (accessoriesList != null) {
            RealmList<Accessory> accessoriesManagedCopy = new RealmList<Accessory>();
            for (int i = 0; i < accessoriesList.size(); i++) {
                Accessory accessoriesItem = accessoriesList.get(i);
                Accessory cache_accessories = (Accessory) cache.get(accessoriesItem);
                if (cache_accessories != null) {
                    accessoriesManagedCopy.add(cache_accessories);
                } else {
                    accessoriesManagedCopy.add(me_jalnerel_jalnerel_models_AccessoryRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_AccessoryRealmProxy.AccessoryColumnInfo) realm.getSchema().getColumnInfo(Accessory.class), accessoriesItem, true, cache, flags));
                }
            }
            builder.addObjectList(columnInfo.accessoriesColKey, accessoriesManagedCopy);
        } else {
            builder.addObjectList(columnInfo.accessoriesColKey, new RealmList<Accessory>());
        }

        builder.addString(columnInfo.timeColKey, realmObjectSource.realmGet$time());
        builder.addString(columnInfo.nameColKey, realmObjectSource.realmGet$name());
        builder.addString(columnInfo.effectsNameColKey, realmObjectSource.realmGet$effectsName());
        builder.addString(columnInfo.repeatLabelColKey, realmObjectSource.realmGet$repeatLabel());
        builder.addString(columnInfo.deviceCountLabelColKey, realmObjectSource.realmGet$deviceCountLabel());
        builder.addBoolean(columnInfo.enabledColKey, realmObjectSource.realmGet$enabled());
        builder.addInteger(columnInfo.repeatIntervalTypeColKey, realmObjectSource.realmGet$repeatIntervalType());

        Home homeObj = realmObjectSource.realmGet$home();
        if (homeObj == null) {
            // A null Home is written as an explicit null link, clearing any previous link on the
            // row.
            builder.addNull(columnInfo.homeColKey);
        } else {
            Home cachehome = (Home) cache.get(homeObj);
            if (cachehome != null) {
                builder.addObject(columnInfo.homeColKey, cachehome);
            } else {
                builder.addObject(columnInfo.homeColKey, me_jalnerel_jalnerel_models_HomeRealmProxy.copyOrUpdate(realm, (me_jalnerel_jalnerel_models_HomeRealmProxy.HomeColumnInfo) realm.getSchema().getColumnInfo(Home.class), homeObj, true, cache, flags));
            }
        }

        // All values collected in the builder are written to the existing row together.
        builder.updateExistingObject();
        return realmObject;
    }

    /**
     * Produces a one-line summary. Lists are shown only by size and the Home link only as "Home"
     * or "null". Example: "ScheduleSet =
     * proxy[{uuid:null},{schedules:RealmList<Schedule>[2],...,{home:null}]". A deleted or closed
     * object prints "Invalid object" instead of failing in the getters.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ScheduleSet = proxy[");
        {
            stringBuilder.append("{uuid:");
            stringBuilder.append(realmGet$uuid() != null ? realmGet$uuid() : "null");
            stringBuilder.append("}");
        }
        stringBuilder.append(",");
        {
            stringBuilder.append("{schedules:");
            stringBuilder.append("RealmList<Schedule>[").append(realmGet$schedules().size()).append("]");
            stringBuilder.append("}");
        }
        stringBuilder.append(",");
        {
            stringBuilder.append("{accessories:");
            stringBuilder.append("RealmList<Accessory>[").append(realmGet$accessories().size()).append("]");
            stringBuilder.append("}");
        }
        stringBuilder.append(",");
        {
            stringBuilder.append("{time:");
            stringBuilder.append(realmGet$time() != null ? realmGet$time() : "null");
            stringBuilder.append("}");
        }
        stringBuilder.append(",");
        {
            stringBuilder.append("{name:");
            stringBuilder.append(realmGet$name() != null ? realmGet$name() : "null");
            stringBuilder.append("}");
        }
        stringBuilder.append(",");
        {
            stringBuilder.append("{effectsName:");
            stringBuilder.append(realmGet$effectsName() != null ? realmGet$effectsName() : "null");
            stringBuilder.append("}");
        }
        stringBuilder.append(",");
        {
            stringBuilder.append("{repeatLabel:");
            stringBuilder.append(realmGet$repeatLabel() != null ? realmGet$repeatLabel() : "null");
            stringBuilder.append("}");
        }
        stringBuilder.append(",");
        {
            stringBuilder.append("{deviceCountLabel:");
            stringBuilder.append(realmGet$deviceCountLabel() != null ? realmGet$deviceCountLabel() : "null");
            stringBuilder.append("}");
        }
        stringBuilder.append(",");
        {
            stringBuilder.append("{enabled:");
            stringBuilder.append(realmGet$enabled());
            stringBuilder.append("}");
        }
        stringBuilder.append(",");
        {
            stringBuilder.append("{repeatIntervalType:");
            stringBuilder.append(realmGet$repeatIntervalType());
            stringBuilder.append("}");
        }
        stringBuilder.append(",");
        {
            stringBuilder.append("{home:");
            stringBuilder.append(realmGet$home() != null ? "Home" : "null");
            stringBuilder.append("}");
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hashes the Realm path, table name and object key, so two proxies on the same row hash alike.
     * The 64-bit key is folded by XOR-ing its upper 32 bits onto its lower ones before the int
     * cast. Example: with result 17, a null path and a null table name, the first two steps give
     * 527 and 16337, and then the folded key is added.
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
     * Equal only for the same proxy class on the same path, with the same frozen state, the same
     * Realm version id, the same table and the same object key. The version id is not part of
     * hashCode, so objects that are equal still always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        me_jalnerel_jalnerel_models_ScheduleSetRealmProxy aScheduleSet = (me_jalnerel_jalnerel_models_ScheduleSetRealmProxy)o;

        BaseRealm otherRealm = aScheduleSet.proxyState.getRealm$realm();
        BaseRealm thisRealm = proxyState.getRealm$realm();
        String path1 = thisRealm.getPath();
        String path2 = otherRealm.getPath();
        if (path1 == null ? path2 != null : !path1.equals(path2)) return false;
        // A frozen and a live proxy for the same row compare as unequal, as do two proxies read at
        // different Realm versions.
        if (thisRealm.isFrozen() != otherRealm.isFrozen()) return false;
        if (!thisRealm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aScheduleSet.proxyState.getRow$realm().getTable().getName();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) return false;

        if (proxyState.getRow$realm().getObjectKey() != aScheduleSet.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }

    /**
     * The internal table name; it matches the name used in the schema builder and in
     * ScheduleSetColumnInfo.
     */
    public static String getSimpleClassName() {
        return "ScheduleSet";
    }

    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "ScheduleSet";
    }

    /**
     * Holds the column key for each of the 11 ScheduleSet properties, resolved from the actual
     * schema when the Realm is opened. The copy methods duplicate these keys into a new instance.
     */
    static final class ScheduleSetColumnInfo extends ColumnInfo {
        long uuidColKey;
        long schedulesColKey;
        long accessoriesColKey;
        long timeColKey;
        long nameColKey;
        long effectsNameColKey;
        long repeatLabelColKey;
        long deviceCountLabelColKey;
        long enabledColKey;
        long repeatIntervalTypeColKey;
        long homeColKey;

        /**
         * super(11) sizes the base column map for the 11 columns. Each addColumnDetails call pairs
         * the Java field name with the internal column name, which are identical here, looks the
         * column up in the "ScheduleSet" object schema, and returns its key.
         */
        ScheduleSetColumnInfo(OsSchemaInfo schemaInfo) {
            super(11);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("ScheduleSet");
            this.uuidColKey = addColumnDetails("uuid", "uuid", objectSchemaInfo);
            this.schedulesColKey = addColumnDetails("schedules", "schedules", objectSchemaInfo);
            this.accessoriesColKey = addColumnDetails("accessories", "accessories", objectSchemaInfo);
            this.timeColKey = addColumnDetails("time", "time", objectSchemaInfo);
            this.nameColKey = addColumnDetails("name", "name", objectSchemaInfo);
            this.effectsNameColKey = addColumnDetails("effectsName", "effectsName", objectSchemaInfo);
            this.repeatLabelColKey = addColumnDetails("repeatLabel", "repeatLabel", objectSchemaInfo);
            this.deviceCountLabelColKey = addColumnDetails("deviceCountLabel", "deviceCountLabel", objectSchemaInfo);
            this.enabledColKey = addColumnDetails("enabled", "enabled", objectSchemaInfo);
            this.repeatIntervalTypeColKey = addColumnDetails("repeatIntervalType", "repeatIntervalType", objectSchemaInfo);
            this.homeColKey = addColumnDetails("home", "home", objectSchemaInfo);
        }

        /**
         * Copy constructor: the base class copies its own state with the mutable flag, and
         * copy(src, this) then duplicates the 11 keys.
         */
        ScheduleSetColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new ScheduleSetColumnInfo(this, mutable);
        }

        /**
         * Copies every column key field from src to dst; a property added to the class needs its
         * key added here too, or copies would carry a stale key.
         */
        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final ScheduleSetColumnInfo src = (ScheduleSetColumnInfo) rawSrc;
            final ScheduleSetColumnInfo dst = (ScheduleSetColumnInfo) rawDst;
            dst.uuidColKey = src.uuidColKey;
            dst.schedulesColKey = src.schedulesColKey;
            dst.accessoriesColKey = src.accessoriesColKey;
            dst.timeColKey = src.timeColKey;
            dst.nameColKey = src.nameColKey;
            dst.effectsNameColKey = src.effectsNameColKey;
            dst.repeatLabelColKey = src.repeatLabelColKey;
            dst.deviceCountLabelColKey = src.deviceCountLabelColKey;
            dst.enabledColKey = src.enabledColKey;
            dst.repeatIntervalTypeColKey = src.repeatIntervalTypeColKey;
            dst.homeColKey = src.homeColKey;
        }
    }
}
