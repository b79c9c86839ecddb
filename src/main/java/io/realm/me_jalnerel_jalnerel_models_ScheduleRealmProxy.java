/*
 * Maps the Schedule model onto rows of a Realm table named "Schedule" and moves data between that
 * table, JSON and plain Schedule objects. ScheduleColumnInfo resolves one column key per persisted
 * property from the open schema, and the instance accessors use those keys to read and write the
 * row bound to each proxy. The static methods import data: the JSON readers and
 * copyOrUpdate/copy/update build managed rows through the object builder, while insert and
 * insertOrUpdate write columns straight through the native table pointer. createDetachedCopy goes
 * the other way, producing unmanaged Schedule objects. The uuid column is the primary key, and all
 * lookups and duplicate checks go through it.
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

import me.jalnerel.jalnerel.models.Schedule;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class me_jalnerel_jalnerel_models_ScheduleRealmProxy extends Schedule
    implements RealmObjectProxy, me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface {

  /**
   * Column keys for the 23 persisted properties, looked up by name once per schema. The count
   * passed to super, the addColumnDetails calls, the copy method and the builder in
   * createExpectedObjectSchemaInfo must all agree; a property added in one place but not the
   * others leaves its key at 0 in copies or mismatches the schema.
   */
  static final class ScheduleColumnInfo extends ColumnInfo {
    /**
     * Key of the primary key column; copyOrUpdate, createOrUpdateUsingJsonObject and both insert
     * variants search this column to find an existing row.
     */
    long uuidColKey;
    long accessoryUuidColKey;
    long auroraScheduleIdColKey;
    long startYearColKey;
    long startMonthColKey;
    long startDayColKey;
    long startHourColKey;
    long startMinuteColKey;
    long endYearColKey;
    long endMonthColKey;
    long endDayColKey;
    long endHourColKey;
    long endMinuteColKey;
    long timeZoneColKey;
    long repeatIntervalTypeColKey;
    long repeatIntervalValueColKey;
    long scheduleEnabledColKey;
    long randomOnColKey;
    long randomTypeColKey;
    long animationNameColKey;
    long actionOnColKey;
    long brightnessValueColKey;
    long brightnessDurationColKey;

    /**
     * Reads the "Schedule" object schema and resolves each property to the key of its column. The
     * first and second arguments of addColumnDetails are the Java field name and the stored column
     * name, which are the same here, so renaming a column means changing the second argument.
     */
    ScheduleColumnInfo(OsSchemaInfo schemaInfo) {
      super(23);
      OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("Schedule");
      this.uuidColKey = addColumnDetails("uuid", "uuid", objectSchemaInfo);
      this.accessoryUuidColKey = addColumnDetails("accessoryUuid", "accessoryUuid", objectSchemaInfo);
      this.auroraScheduleIdColKey = addColumnDetails("auroraScheduleId", "auroraScheduleId", objectSchemaInfo);
      this.startYearColKey = addColumnDetails("startYear", "startYear", objectSchemaInfo);
      this.startMonthColKey = addColumnDetails("startMonth", "startMonth", objectSchemaInfo);
      this.startDayColKey = addColumnDetails("startDay", "startDay", objectSchemaInfo);
      this.startHourColKey = addColumnDetails("startHour", "startHour", objectSchemaInfo);
      this.startMinuteColKey = addColumnDetails("startMinute", "startMinute", objectSchemaInfo);
      this.endYearColKey = addColumnDetails("endYear", "endYear", objectSchemaInfo);
      this.endMonthColKey = addColumnDetails("endMonth", "endMonth", objectSchemaInfo);
      this.endDayColKey = addColumnDetails("endDay", "endDay", objectSchemaInfo);
      this.endHourColKey = addColumnDetails("endHour", "endHour", objectSchemaInfo);
      this.endMinuteColKey = addColumnDetails("endMinute", "endMinute", objectSchemaInfo);
      this.timeZoneColKey = addColumnDetails("timeZone", "timeZone", objectSchemaInfo);
      this.repeatIntervalTypeColKey = addColumnDetails("repeatIntervalType", "repeatIntervalType", objectSchemaInfo);
      this.repeatIntervalValueColKey = addColumnDetails("repeatIntervalValue", "repeatIntervalValue", objectSchemaInfo);
      this.scheduleEnabledColKey = addColumnDetails("scheduleEnabled", "scheduleEnabled", objectSchemaInfo);
      this.randomOnColKey = addColumnDetails("randomOn", "randomOn", objectSchemaInfo);
      this.randomTypeColKey = addColumnDetails("randomType", "randomType", objectSchemaInfo);
      this.animationNameColKey = addColumnDetails("animationName", "animationName", objectSchemaInfo);
      this.actionOnColKey = addColumnDetails("actionOn", "actionOn", objectSchemaInfo);
      this.brightnessValueColKey = addColumnDetails("brightnessValue", "brightnessValue", objectSchemaInfo);
      this.brightnessDurationColKey = addColumnDetails("brightnessDuration", "brightnessDuration", objectSchemaInfo);
    }

    /**
     * Snapshot constructor: the superclass records the mutability flag, then copy transfers every
     * key from src so the new instance resolves the same columns.
     */
    ScheduleColumnInfo(ColumnInfo src, boolean mutable) {
      super(src, mutable);
      copy(src, this);
    }

    /**
     * Returns a fresh ScheduleColumnInfo with the same keys, mutable or not as asked.
     */
    @Override
    protected final ColumnInfo copy(boolean mutable) {
      return new ScheduleColumnInfo(this, mutable);
    }

    /**
     * Field-by-field transfer of keys; both arguments are cast to ScheduleColumnInfo, so passing
     * any other ColumnInfo subtype throws ClassCastException.
     */
    @Override
    protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
      final ScheduleColumnInfo src = (ScheduleColumnInfo) rawSrc;
      final ScheduleColumnInfo dst = (ScheduleColumnInfo) rawDst;
      dst.uuidColKey = src.uuidColKey;
      dst.accessoryUuidColKey = src.accessoryUuidColKey;
      dst.auroraScheduleIdColKey = src.auroraScheduleIdColKey;
      dst.startYearColKey = src.startYearColKey;
      dst.startMonthColKey = src.startMonthColKey;
      dst.startDayColKey = src.startDayColKey;
      dst.startHourColKey = src.startHourColKey;
      dst.startMinuteColKey = src.startMinuteColKey;
      dst.endYearColKey = src.endYearColKey;
      dst.endMonthColKey = src.endMonthColKey;
      dst.endDayColKey = src.endDayColKey;
      dst.endHourColKey = src.endHourColKey;
      dst.endMinuteColKey = src.endMinuteColKey;
      dst.timeZoneColKey = src.timeZoneColKey;
      dst.repeatIntervalTypeColKey = src.repeatIntervalTypeColKey;
      dst.repeatIntervalValueColKey = src.repeatIntervalValueColKey;
      dst.scheduleEnabledColKey = src.scheduleEnabledColKey;
      dst.randomOnColKey = src.randomOnColKey;
      dst.randomTypeColKey = src.randomTypeColKey;
      dst.animationNameColKey = src.animationNameColKey;
      dst.actionOnColKey = src.actionOnColKey;
      dst.brightnessValueColKey = src.brightnessValueColKey;
      dst.brightnessDurationColKey = src.brightnessDurationColKey;
    }
  }

  /**
   * Built once when the class loads and returned by getExpectedObjectSchemaInfo; it describes the
   * table shape, types and nullability this proxy expects.
   */
  private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

  /**
   * Column keys of the realm this proxy belongs to, taken from the object context in
   * realm$injectObjectContext; every accessor passes one of its keys to the row.
   */
  private ScheduleColumnInfo columnInfo;

  /**
   * Null until realm$injectObjectContext runs; afterwards holds the realm, the bound row, whether
   * default values are accepted and the excluded field list.
   */
  private ProxyState<Schedule> proxyState;

  /**
   * Dereferences proxyState, so realm$injectObjectContext must already have run by the time this
   * body executes, or this throws NullPointerException. Marking construction finished here
   * switches every setter from its under-construction branch to its normal branch; setter calls
   * made earlier, which in Java includes the Schedule constructor and field initializers, take the
   * construction branch.
   */
  me_jalnerel_jalnerel_models_ScheduleRealmProxy() {
    proxyState.setConstructionFinished();
  }

  /**
   * Binds this proxy to the realm, row and column info held in the thread's object context. The
   * early return makes a second call a no-op, so the binding set first can never be replaced.
   */
  @Override
  public void realm$injectObjectContext() {
    if (this.proxyState != null) {
      return;
    }
    // Reads the per-thread context; callers in this file fill it with objectContext.set just
    // before constructing a proxy and clear it right after, so the values seen here belong to that
    // one construction.
    final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
    this.columnInfo = (ScheduleColumnInfo) context.getColumnInfo();
    this.proxyState = new ProxyState<Schedule>(this);
    proxyState.setRealm$realm(context.getRealm());
    proxyState.setRow$realm(context.getRow());
    proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
    proxyState.setExcludeFields$realm(context.getExcludeFields());
  }

  /**
   * Each getter first calls checkIfValid on the owning realm, which throws when the realm can no
   * longer be used, and only then reads the column through its key.
   */
  @Override
  @SuppressWarnings("cast")
  public String realmGet$uuid() {
    proxyState.getRealm$realm().checkIfValid();
    return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.uuidColKey);
  }

  /**
   * The primary key is written when the row is created, either by createObjectInternal or by the
   * object builder, so a value set during construction is dropped. After construction the method
   * throws in every case, even when the new value equals the stored one; the validity check runs
   * first, so an unusable realm reports that error instead.
   */
  @Override
  public void realmSet$uuid(String value) {
    if (proxyState.isUnderConstruction()) {
      // default value of the primary key is always ignored.
      return;
    }

    // This is a primary key field and can only be changed before object is managed
    proxyState.getRealm$realm().checkIfValid();
    throw new RealmException("Primary key field 'uuid' cannot be changed after object was created.");
  }

  @Override
  @SuppressWarnings("cast")
  public String realmGet$accessoryUuid() {
    proxyState.getRealm$realm().checkIfValid();
    return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.accessoryUuidColKey);
  }

  /**
   * Two-phase setter used by every non-key property. During construction a write only happens when
   * acceptDefaultValue is set, and the trailing true passed to the table marks the value as a
   * default; with acceptDefaultValue off, for example when copyOrUpdate wraps an existing row,
   * construction-time assignments leave the stored value untouched. After construction the realm
   * is checked and the row is written directly.
   */
  @Override
  public void realmSet$accessoryUuid(String value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      // This column is nullable in the expected schema, so null is stored through setNull rather
      // than setString.
      if (value == null) {
        row.getTable().setNull(columnInfo.accessoryUuidColKey, row.getObjectKey(), true);
        return;
      }
      row.getTable().setString(columnInfo.accessoryUuidColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    if (value == null) {
      proxyState.getRow$realm().setNull(columnInfo.accessoryUuidColKey);
      return;
    }
    proxyState.getRow$realm().setString(columnInfo.accessoryUuidColKey, value);
  }

  /**
   * Integer columns are stored as long and narrowed to int here. Values written by the int setters
   * always fit, but a stored value beyond the int range would wrap: 4294967301 (2^32 + 5) would
   * come back as 5.
   */
  @Override
  @SuppressWarnings("cast")
  public int realmGet$auroraScheduleId() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.auroraScheduleIdColKey);
  }

  /**
   * The int argument widens to long losslessly, so any int, including negatives, round-trips
   * through the matching getter.
   */
  @Override
  public void realmSet$auroraScheduleId(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.auroraScheduleIdColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.auroraScheduleIdColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$startYear() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.startYearColKey);
  }

  /**
   * Same two-phase pattern as realmSet$auroraScheduleId; only the column key differs.
   */
  @Override
  public void realmSet$startYear(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.startYearColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.startYearColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$startMonth() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.startMonthColKey);
  }

  @Override
  public void realmSet$startMonth(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.startMonthColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.startMonthColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$startDay() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.startDayColKey);
  }

  @Override
  public void realmSet$startDay(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.startDayColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.startDayColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$startHour() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.startHourColKey);
  }

  @Override
  public void realmSet$startHour(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.startHourColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.startHourColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$startMinute() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.startMinuteColKey);
  }

  @Override
  public void realmSet$startMinute(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.startMinuteColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.startMinuteColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$endYear() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.endYearColKey);
  }

  @Override
  public void realmSet$endYear(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.endYearColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.endYearColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$endMonth() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.endMonthColKey);
  }

  @Override
  public void realmSet$endMonth(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.endMonthColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.endMonthColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$endDay() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.endDayColKey);
  }

  @Override
  public void realmSet$endDay(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.endDayColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.endDayColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$endHour() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.endHourColKey);
  }

  @Override
  public void realmSet$endHour(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.endHourColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.endHourColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$endMinute() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.endMinuteColKey);
  }

  @Override
  public void realmSet$endMinute(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.endMinuteColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.endMinuteColKey, value);
  }

  /**
   * Returns whatever integer was stored; nothing in this class checks its range or meaning.
   */
  @Override
  @SuppressWarnings("cast")
  public int realmGet$timeZone() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.timeZoneColKey);
  }

  /**
   * Stores the int unchanged; no conversion or range check is applied on either path.
   */
  @Override
  public void realmSet$timeZone(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.timeZoneColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.timeZoneColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$repeatIntervalType() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.repeatIntervalTypeColKey);
  }

  @Override
  public void realmSet$repeatIntervalType(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.repeatIntervalTypeColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.repeatIntervalTypeColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$repeatIntervalValue() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.repeatIntervalValueColKey);
  }

  @Override
  public void realmSet$repeatIntervalValue(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.repeatIntervalValueColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.repeatIntervalValueColKey, value);
  }

  /**
   * Boolean columns are required in the expected schema, so this reads a plain boolean with no
   * null case.
   */
  @Override
  @SuppressWarnings("cast")
  public boolean realmGet$scheduleEnabled() {
    proxyState.getRealm$realm().checkIfValid();
    return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.scheduleEnabledColKey);
  }

  /**
   * Boolean variant of the two-phase setter: setBoolean on the table during construction when
   * defaults are accepted, otherwise on the row after the validity check.
   */
  @Override
  public void realmSet$scheduleEnabled(boolean value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setBoolean(columnInfo.scheduleEnabledColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setBoolean(columnInfo.scheduleEnabledColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public boolean realmGet$randomOn() {
    proxyState.getRealm$realm().checkIfValid();
    return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.randomOnColKey);
  }

  @Override
  public void realmSet$randomOn(boolean value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setBoolean(columnInfo.randomOnColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setBoolean(columnInfo.randomOnColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$randomType() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.randomTypeColKey);
  }

  /**
   * Same integer two-phase setter; nothing here restricts the value to any set of types.
   */
  @Override
  public void realmSet$randomType(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.randomTypeColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.randomTypeColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public String realmGet$animationName() {
    proxyState.getRealm$realm().checkIfValid();
    return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.animationNameColKey);
  }

  /**
   * Nullable string setter: both phases route null to setNull so the column can actually hold
   * null, mirroring realmSet$accessoryUuid.
   */
  @Override
  public void realmSet$animationName(String value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      if (value == null) {
        row.getTable().setNull(columnInfo.animationNameColKey, row.getObjectKey(), true);
        return;
      }
      row.getTable().setString(columnInfo.animationNameColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    if (value == null) {
      proxyState.getRow$realm().setNull(columnInfo.animationNameColKey);
      return;
    }
    proxyState.getRow$realm().setString(columnInfo.animationNameColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public boolean realmGet$actionOn() {
    proxyState.getRealm$realm().checkIfValid();
    return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.actionOnColKey);
  }

  @Override
  public void realmSet$actionOn(boolean value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setBoolean(columnInfo.actionOnColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setBoolean(columnInfo.actionOnColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$brightnessValue() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.brightnessValueColKey);
  }

  @Override
  public void realmSet$brightnessValue(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.brightnessValueColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.brightnessValueColKey, value);
  }

  @Override
  @SuppressWarnings("cast")
  public int realmGet$brightnessDuration() {
    proxyState.getRealm$realm().checkIfValid();
    return (int) proxyState.getRow$realm().getLong(columnInfo.brightnessDurationColKey);
  }

  /**
   * Last of the setters; like the others it writes nothing during construction unless
   * acceptDefaultValue is true.
   */
  @Override
  public void realmSet$brightnessDuration(int value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.brightnessDurationColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.brightnessDurationColKey, value);
  }

  /**
   * Builder arguments are the class name, 23 persisted properties and 0 computed ones. Each
   * addPersistedProperty passes name, type, then whether it is the primary key, whether it is
   * indexed and whether it is required. uuid is the primary key but not required, so a null key is
   * allowed, which is why every lookup has a findFirstNull branch. accessoryUuid and animationName
   * are the only other non-required columns; every integer and boolean is required, matching the
   * exceptions thrown for null in the JSON readers.
   */
  private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
    OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("Schedule", 23, 0);
    builder.addPersistedProperty("uuid", RealmFieldType.STRING, true, false, false);
    builder.addPersistedProperty("accessoryUuid", RealmFieldType.STRING, false, false, false);
    builder.addPersistedProperty("auroraScheduleId", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("startYear", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("startMonth", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("startDay", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("startHour", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("startMinute", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("endYear", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("endMonth", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("endDay", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("endHour", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("endMinute", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("timeZone", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("repeatIntervalType", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("repeatIntervalValue", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("scheduleEnabled", RealmFieldType.BOOLEAN, false, false, true);
    builder.addPersistedProperty("randomOn", RealmFieldType.BOOLEAN, false, false, true);
    builder.addPersistedProperty("randomType", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("animationName", RealmFieldType.STRING, false, false, false);
    builder.addPersistedProperty("actionOn", RealmFieldType.BOOLEAN, false, false, true);
    builder.addPersistedProperty("brightnessValue", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("brightnessDuration", RealmFieldType.INTEGER, false, false, true);
    return builder.build();
  }

  /**
   * Returns the instance built at class load, so every caller shares one schema description.
   */
  public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
    return expectedObjectSchemaInfo;
  }

  /**
   * Builds fresh column keys for the given schema; keys depend on the opened file, so each schema
   * needs its own instance.
   */
  public static ScheduleColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
    return new ScheduleColumnInfo(schemaInfo);
  }

  /**
   * Imports one JSON object into a managed Schedule. With update set, the row whose uuid matches
   * is reused; otherwise, or when no row matches, a new row is created with the JSON uuid as key.
   * Then each known field present in the JSON is written through the proxy setters; absent fields
   * keep the row's current value on update, or the defaults written at creation on a new row.
   */
  public static Schedule createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
      boolean update) throws JSONException {
    // Empty exclusion list: no field is skipped when a new object is created with defaults.
    final List<String> excludeFields = Collections.<String> emptyList();
    me_jalnerel_jalnerel_models_ScheduleRealmProxy obj = null;
    if (update) {
      Table table = realm.getTable(Schedule.class);
      ScheduleColumnInfo columnInfo = (ScheduleColumnInfo) realm.getSchema().getColumnInfo(Schedule.class);
      long pkColumnKey = columnInfo.uuidColKey;
      long rowIndex = Table.NO_MATCH;
      // org.json's isNull is true both for an explicit null and for a missing key, so with update
      // set a JSON object without uuid searches for the row whose key is null. If none exists,
      // control falls to the create path below, which then throws because the key is absent.
      if (json.isNull("uuid")) {
        rowIndex = table.findFirstNull(pkColumnKey);
      } else {
        rowIndex = table.findFirstString(pkColumnKey, json.getString("uuid"));
      }
      if (rowIndex != Table.NO_MATCH) {
        // The context is cleared in finally so a failed construction cannot leave this row in the
        // thread-local context for the next proxy built on this thread. acceptDefaultValue is
        // false here, so the existing row's values are not overwritten by the model's initial
        // values.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
          objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(Schedule.class), false, Collections.<String> emptyList());
          obj = new me_jalnerel_jalnerel_models_ScheduleRealmProxy();
        } finally {
          objectContext.clear();
        }
      }
    }
    // Reached when update is false or no matching row was found. createObjectInternal receives the
    // key value and true for accepting defaults, so the new row starts with Schedule's initial
    // values for every field the JSON omits.
    if (obj == null) {
      if (json.has("uuid")) {
        if (json.isNull("uuid")) {
          obj = (io.realm.me_jalnerel_jalnerel_models_ScheduleRealmProxy) realm.createObjectInternal(Schedule.class, null, true, excludeFields);
        } else {
          obj = (io.realm.me_jalnerel_jalnerel_models_ScheduleRealmProxy) realm.createObjectInternal(Schedule.class, json.getString("uuid"), true, excludeFields);
        }
      } else {
        // A JSON object with no uuid key at all cannot create a row, whatever the update flag.
        throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
      }
    }
    // Fields are written one at a time through the proxy. A null in a required field throws
    // IllegalArgumentException, but every field handled before it has already been written to the
    // row by then.
    final me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) obj;
    if (json.has("accessoryUuid")) {
      if (json.isNull("accessoryUuid")) {
        // accessoryUuid is nullable, so an explicit JSON null clears the column instead of
        // throwing.
        objProxy.realmSet$accessoryUuid(null);
      } else {
        objProxy.realmSet$accessoryUuid((String) json.getString("accessoryUuid"));
      }
    }
    if (json.has("auroraScheduleId")) {
      if (json.isNull("auroraScheduleId")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'auroraScheduleId' to null.");
      } else {
        // getInt coerces numbers and numeric strings: 5.9 becomes 5 and "12" becomes 12, while a
        // non-numeric value throws JSONException.
        objProxy.realmSet$auroraScheduleId((int) json.getInt("auroraScheduleId"));
      }
    }
    if (json.has("startYear")) {
      if (json.isNull("startYear")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'startYear' to null.");
      } else {
        objProxy.realmSet$startYear((int) json.getInt("startYear"));
      }
    }
    if (json.has("startMonth")) {
      if (json.isNull("startMonth")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'startMonth' to null.");
      } else {
        objProxy.realmSet$startMonth((int) json.getInt("startMonth"));
      }
    }
    if (json.has("startDay")) {
      if (json.isNull("startDay")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'startDay' to null.");
      } else {
        objProxy.realmSet$startDay((int) json.getInt("startDay"));
      }
    }
    if (json.has("startHour")) {
      if (json.isNull("startHour")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'startHour' to null.");
      } else {
        objProxy.realmSet$startHour((int) json.getInt("startHour"));
      }
    }
    if (json.has("startMinute")) {
      if (json.isNull("startMinute")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'startMinute' to null.");
      } else {
        objProxy.realmSet$startMinute((int) json.getInt("startMinute"));
      }
    }
    if (json.has("endYear")) {
      if (json.isNull("endYear")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'endYear' to null.");
      } else {
        objProxy.realmSet$endYear((int) json.getInt("endYear"));
      }
    }
    if (json.has("endMonth")) {
      if (json.isNull("endMonth")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'endMonth' to null.");
      } else {
        objProxy.realmSet$endMonth((int) json.getInt("endMonth"));
      }
    }
    if (json.has("endDay")) {
      if (json.isNull("endDay")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'endDay' to null.");
      } else {
        objProxy.realmSet$endDay((int) json.getInt("endDay"));
      }
    }
    if (json.has("endHour")) {
      if (json.isNull("endHour")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'endHour' to null.");
      } else {
        objProxy.realmSet$endHour((int) json.getInt("endHour"));
      }
    }
    if (json.has("endMinute")) {
      if (json.isNull("endMinute")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'endMinute' to null.");
      } else {
        objProxy.realmSet$endMinute((int) json.getInt("endMinute"));
      }
    }
    if (json.has("timeZone")) {
      if (json.isNull("timeZone")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'timeZone' to null.");
      } else {
        objProxy.realmSet$timeZone((int) json.getInt("timeZone"));
      }
    }
    if (json.has("repeatIntervalType")) {
      if (json.isNull("repeatIntervalType")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'repeatIntervalType' to null.");
      } else {
        objProxy.realmSet$repeatIntervalType((int) json.getInt("repeatIntervalType"));
      }
    }
    if (json.has("repeatIntervalValue")) {
      if (json.isNull("repeatIntervalValue")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'repeatIntervalValue' to null.");
      } else {
        objProxy.realmSet$repeatIntervalValue((int) json.getInt("repeatIntervalValue"));
      }
    }
    if (json.has("scheduleEnabled")) {
      if (json.isNull("scheduleEnabled")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'scheduleEnabled' to null.");
      } else {
        // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case;
        // anything else throws JSONException.
        objProxy.realmSet$scheduleEnabled((boolean) json.getBoolean("scheduleEnabled"));
      }
    }
    if (json.has("randomOn")) {
      if (json.isNull("randomOn")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'randomOn' to null.");
      } else {
        objProxy.realmSet$randomOn((boolean) json.getBoolean("randomOn"));
      }
    }
    if (json.has("randomType")) {
      if (json.isNull("randomType")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'randomType' to null.");
      } else {
        objProxy.realmSet$randomType((int) json.getInt("randomType"));
      }
    }
    if (json.has("animationName")) {
      if (json.isNull("animationName")) {
        // animationName is nullable, so JSON null is stored as null rather than rejected.
        objProxy.realmSet$animationName(null);
      } else {
        objProxy.realmSet$animationName((String) json.getString("animationName"));
      }
    }
    if (json.has("actionOn")) {
      if (json.isNull("actionOn")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'actionOn' to null.");
      } else {
        objProxy.realmSet$actionOn((boolean) json.getBoolean("actionOn"));
      }
    }
    if (json.has("brightnessValue")) {
      if (json.isNull("brightnessValue")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'brightnessValue' to null.");
      } else {
        objProxy.realmSet$brightnessValue((int) json.getInt("brightnessValue"));
      }
    }
    if (json.has("brightnessDuration")) {
      if (json.isNull("brightnessDuration")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'brightnessDuration' to null.");
      } else {
        objProxy.realmSet$brightnessDuration((int) json.getInt("brightnessDuration"));
      }
    }
    return obj;
  }

  /**
   * Streams one JSON object into a new unmanaged Schedule, then hands it to realm.copyToRealm and
   * returns that result. Unlike createOrUpdateUsingJsonObject there is no update path, and every
   * field is set on a plain Schedule object before any row exists.
   */
  @SuppressWarnings("cast")
  public static Schedule createUsingJsonStream(Realm realm,
      JsonReader reader) throws IOException {
    Schedule obj = new Schedule();
    final me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface objProxy = (me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) obj;
    boolean jsonHasPrimaryKey = false;
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("uuid")) {
        // peek checks for a JSON null before reading, since nextString would fail on a null token.
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$uuid((String) reader.nextString());
        } else {
          // skipValue consumes the null token so the reader moves past this value before the
          // setter runs.
          reader.skipValue();
          objProxy.realmSet$uuid(null);
        }
        // Set for both a string and an explicit null, so an object whose uuid is null still passes
        // the key check after the loop.
        jsonHasPrimaryKey = true;
      } else if (name.equals("accessoryUuid")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$accessoryUuid((String) reader.nextString());
        } else {
          reader.skipValue();
          objProxy.realmSet$accessoryUuid(null);
        }
      } else if (name.equals("auroraScheduleId")) {
        if (reader.peek() != JsonToken.NULL) {
          // nextInt also accepts a quoted number or a double with no fractional part, for example
          // "7" or 7.0, and throws NumberFormatException for a value such as 7.5.
          objProxy.realmSet$auroraScheduleId((int) reader.nextInt());
        } else {
          reader.skipValue();
          // The null is consumed first, so the reader sits after the value when the exception
          // leaves this method.
          throw new IllegalArgumentException("Trying to set non-nullable field 'auroraScheduleId' to null.");
        }
      } else if (name.equals("startYear")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$startYear((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'startYear' to null.");
        }
      } else if (name.equals("startMonth")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$startMonth((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'startMonth' to null.");
        }
      } else if (name.equals("startDay")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$startDay((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'startDay' to null.");
        }
      } else if (name.equals("startHour")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$startHour((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'startHour' to null.");
        }
      } else if (name.equals("startMinute")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$startMinute((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'startMinute' to null.");
        }
      } else if (name.equals("endYear")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$endYear((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'endYear' to null.");
        }
      } else if (name.equals("endMonth")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$endMonth((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'endMonth' to null.");
        }
      } else if (name.equals("endDay")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$endDay((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'endDay' to null.");
        }
      } else if (name.equals("endHour")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$endHour((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'endHour' to null.");
        }
      } else if (name.equals("endMinute")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$endMinute((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'endMinute' to null.");
        }
      } else if (name.equals("timeZone")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$timeZone((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'timeZone' to null.");
        }
      } else if (name.equals("repeatIntervalType")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$repeatIntervalType((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'repeatIntervalType' to null.");
        }
      } else if (name.equals("repeatIntervalValue")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$repeatIntervalValue((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'repeatIntervalValue' to null.");
        }
      } else if (name.equals("scheduleEnabled")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$scheduleEnabled((boolean) reader.nextBoolean());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'scheduleEnabled' to null.");
        }
      } else if (name.equals("randomOn")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$randomOn((boolean) reader.nextBoolean());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'randomOn' to null.");
        }
      } else if (name.equals("randomType")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$randomType((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'randomType' to null.");
        }
      } else if (name.equals("animationName")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$animationName((String) reader.nextString());
        } else {
          reader.skipValue();
          objProxy.realmSet$animationName(null);
        }
      } else if (name.equals("actionOn")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$actionOn((boolean) reader.nextBoolean());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'actionOn' to null.");
        }
      } else if (name.equals("brightnessValue")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$brightnessValue((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'brightnessValue' to null.");
        }
      } else if (name.equals("brightnessDuration")) {
        if (reader.peek() != JsonToken.NULL) {
          objProxy.realmSet$brightnessDuration((int) reader.nextInt());
        } else {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'brightnessDuration' to null.");
        }
      } else {
        // Unrecognised names are skipped with their whole value, nested objects included, so extra
        // JSON keys are ignored.
        reader.skipValue();
      }
    }
    reader.endObject();
    // Checked only after the whole object has been read, so a uuid anywhere in the object counts,
    // first or last.
    if (!jsonHasPrimaryKey) {
      throw new IllegalArgumentException("JSON object doesn't have the primary key field 'uuid'.");
    }
    return realm.copyToRealm(obj);
  }

  /**
   * Wraps an existing row in a proxy: set the thread context, construct (which binds through
   * realm$injectObjectContext), then clear. The order matters; constructing without the set would
   * leave proxyState null.
   */
  private static me_jalnerel_jalnerel_models_ScheduleRealmProxy newProxyInstance(BaseRealm realm,
      Row row) {
    final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
    // false for acceptDefaultValue keeps construction-time assignments from overwriting the values
    // the row already holds.
    objectContext.set(realm, row, realm.getSchema().getColumnInfo(Schedule.class), false, Collections.<String> emptyList());
    me_jalnerel_jalnerel_models_ScheduleRealmProxy obj = new me_jalnerel_jalnerel_models_ScheduleRealmProxy();
    objectContext.clear();
    return obj;
  }

  /**
   * Entry point for copyToRealm and copyToRealmOrUpdate style calls. A live managed object of this
   * same realm is returned unchanged, a managed object from another thread is rejected, and an
   * object already handled in this call is answered from the cache. Otherwise, with update set, an
   * existing row with the same uuid is overwritten through update; with no such row, or update
   * unset, copy creates a new row. For example, update=true and uuid "a" absent from the table
   * sets canUpdate to false and goes to copy.
   */
  public static Schedule copyOrUpdate(Realm realm, ScheduleColumnInfo columnInfo,
      Schedule object, boolean update, Map<RealmModel,RealmObjectProxy> cache,
      Set<ImportFlag> flags) {
    // Frozen objects skip the shortcut and fall through to a full copy, even when they come from
    // this realm's file.
    if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
      RealmObjectProxy proxy = (RealmObjectProxy) object;
      if (proxy.realmGet$proxyState().getRealm$realm() != null) {
        BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
        // The thread check comes before the path comparison, so an object of the same file opened
        // on another thread is rejected rather than returned.
        if (otherRealm.threadId != realm.threadId) {
          throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        if (otherRealm.getPath().equals(realm.getPath())) {
          return object;
        }
      }
    }
    final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
    // The cache maps each source object to its managed result for the duration of one import, so
    // the same unmanaged instance passed twice yields one row.
    RealmObjectProxy cachedRealmObject = cache.get(object);
    if (cachedRealmObject != null) {
      return (Schedule) cachedRealmObject;
    }

    me_jalnerel_jalnerel_models_ScheduleRealmProxy realmObject = null;
    boolean canUpdate = update;
    if (canUpdate) {
      Table table = realm.getTable(Schedule.class);
      long pkColumnKey = columnInfo.uuidColKey;
      String value = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$uuid();
      long rowIndex = Table.NO_MATCH;
      // The key column is nullable, so a null uuid is looked up as the row whose key is null
      // rather than by string comparison.
      if (value == null) {
        rowIndex = table.findFirstNull(pkColumnKey);
      } else {
        rowIndex = table.findFirstString(pkColumnKey, value);
      }
      if (rowIndex == Table.NO_MATCH) {
        canUpdate = false;
      } else {
        try {
          // The proxy is cached before update runs, so any later lookup of the same source during
          // this import returns this row's proxy.
          objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
          realmObject = new me_jalnerel_jalnerel_models_ScheduleRealmProxy();
          cache.put(object, (RealmObjectProxy) realmObject);
        } finally {
          objectContext.clear();
        }
      }
    }

    return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
  }

  /**
   * Creates a new row for an object that is not yet in this realm. Every column, the uuid
   * included, is added to an OsObjectBuilder which creates the row in one step with the given
   * import flags; the resulting row is wrapped by newProxyInstance and recorded in the cache under
   * the source object.
   */
  public static Schedule copy(Realm realm, ScheduleColumnInfo columnInfo, Schedule newObject,
      boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
    // A source already copied earlier in the same import returns its managed copy instead of
    // creating a second row.
    RealmObjectProxy cachedRealmObject = cache.get(newObject);
    if (cachedRealmObject != null) {
      return (Schedule) cachedRealmObject;
    }

    me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface unmanagedSource = (me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) newObject;

    Table table = realm.getTable(Schedule.class);
    OsObjectBuilder builder = new OsObjectBuilder(table, flags);

    // Add all non-"object reference" fields
    builder.addString(columnInfo.uuidColKey, unmanagedSource.realmGet$uuid());
    builder.addString(columnInfo.accessoryUuidColKey, unmanagedSource.realmGet$accessoryUuid());
    builder.addInteger(columnInfo.auroraScheduleIdColKey, unmanagedSource.realmGet$auroraScheduleId());
    builder.addInteger(columnInfo.startYearColKey, unmanagedSource.realmGet$startYear());
    builder.addInteger(columnInfo.startMonthColKey, unmanagedSource.realmGet$startMonth());
    builder.addInteger(columnInfo.startDayColKey, unmanagedSource.realmGet$startDay());
    builder.addInteger(columnInfo.startHourColKey, unmanagedSource.realmGet$startHour());
    builder.addInteger(columnInfo.startMinuteColKey, unmanagedSource.realmGet$startMinute());
    builder.addInteger(columnInfo.endYearColKey, unmanagedSource.realmGet$endYear());
    builder.addInteger(columnInfo.endMonthColKey, unmanagedSource.realmGet$endMonth());
    builder.addInteger(columnInfo.endDayColKey, unmanagedSource.realmGet$endDay());
    builder.addInteger(columnInfo.endHourColKey, unmanagedSource.realmGet$endHour());
    builder.addInteger(columnInfo.endMinuteColKey, unmanagedSource.realmGet$endMinute());
    builder.addInteger(columnInfo.timeZoneColKey, unmanagedSource.realmGet$timeZone());
    builder.addInteger(columnInfo.repeatIntervalTypeColKey, unmanagedSource.realmGet$repeatIntervalType());
    builder.addInteger(columnInfo.repeatIntervalValueColKey, unmanagedSource.realmGet$repeatIntervalValue());
    builder.addBoolean(columnInfo.scheduleEnabledColKey, unmanagedSource.realmGet$scheduleEnabled());
    builder.addBoolean(columnInfo.randomOnColKey, unmanagedSource.realmGet$randomOn());
    builder.addInteger(columnInfo.randomTypeColKey, unmanagedSource.realmGet$randomType());
    builder.addString(columnInfo.animationNameColKey, unmanagedSource.realmGet$animationName());
    builder.addBoolean(columnInfo.actionOnColKey, unmanagedSource.realmGet$actionOn());
    builder.addInteger(columnInfo.brightnessValueColKey, unmanagedSource.realmGet$brightnessValue());
    builder.addInteger(columnInfo.brightnessDurationColKey, unmanagedSource.realmGet$brightnessDuration());

    me_jalnerel_jalnerel_models_ScheduleRealmProxy managedCopy = newProxyInstance(realm, builder.createNewObject());
    cache.put(newObject, managedCopy);

    return managedCopy;
  }

  /**
   * Inserts one object without building a proxy and returns the key of its row. A live managed
   * object of the same realm returns its own key with no writes. A new row is created with the
   * uuid as key; if a row with that uuid already exists, throwDuplicatePrimaryKeyException is
   * called. The trailing false on each native write marks the value as an ordinary, not default,
   * value.
   */
  public static long insert(Realm realm, Schedule object, Map<RealmModel,Long> cache) {
    if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
      RealmObjectProxy proxy = (RealmObjectProxy) object;
      // Compares file paths only, so a managed object of the same file counts as already inserted
      // regardless of which Realm instance holds it.
      if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
        return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
      }
    }
    Table table = realm.getTable(Schedule.class);
    long tableNativePtr = table.getNativePtr();
    ScheduleColumnInfo columnInfo = (ScheduleColumnInfo) realm.getSchema().getColumnInfo(Schedule.class);
    long pkColumnKey = columnInfo.uuidColKey;
    long rowIndex = Table.NO_MATCH;
    Object primaryKeyValue = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$uuid();
    // A null key is matched with the null-search; any other key is matched as a string in the
    // primary key column.
    if (primaryKeyValue == null) {
      rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
    } else {
      rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
    }
    if (rowIndex == Table.NO_MATCH) {
      rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
    } else {
      Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
    }
    // The cache records source object to row key before the columns are filled, so callers can
    // resolve this object to its row.
    cache.put(object, rowIndex);
    String realmGet$accessoryUuid = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$accessoryUuid();
    // A null string is not written, leaving the value the freshly created row already holds in
    // that column.
    if (realmGet$accessoryUuid != null) {
      Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, realmGet$accessoryUuid, false);
    }
    Table.nativeSetLong(tableNativePtr, columnInfo.auroraScheduleIdColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$auroraScheduleId(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.startYearColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startYear(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.startMonthColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startMonth(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.startDayColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startDay(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.startHourColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startHour(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.startMinuteColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startMinute(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endYearColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endYear(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endMonthColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endMonth(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endDayColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endDay(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endHourColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endHour(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endMinuteColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endMinute(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.timeZoneColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$timeZone(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$repeatIntervalType(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalValueColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$repeatIntervalValue(), false);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.scheduleEnabledColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$scheduleEnabled(), false);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.randomOnColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$randomOn(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.randomTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$randomType(), false);
    String realmGet$animationName = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$animationName();
    if (realmGet$animationName != null) {
      Table.nativeSetString(tableNativePtr, columnInfo.animationNameColKey, rowIndex, realmGet$animationName, false);
    }
    Table.nativeSetBoolean(tableNativePtr, columnInfo.actionOnColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$actionOn(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.brightnessValueColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$brightnessValue(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.brightnessDurationColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$brightnessDuration(), false);
    return rowIndex;
  }

  /**
   * Batch form of insert: table pointer and column keys are fetched once, then each object is
   * handled as in the single insert. Objects already in the cache, either from the caller or from
   * earlier in this batch, are skipped. Two distinct objects with the same uuid in one batch fail:
   * the first creates the row, the second finds it and triggers the duplicate key exception, after
   * earlier objects have been written.
   */
  public static void insert(Realm realm, Iterator<? extends RealmModel> objects,
      Map<RealmModel,Long> cache) {
    Table table = realm.getTable(Schedule.class);
    long tableNativePtr = table.getNativePtr();
    ScheduleColumnInfo columnInfo = (ScheduleColumnInfo) realm.getSchema().getColumnInfo(Schedule.class);
    long pkColumnKey = columnInfo.uuidColKey;
    Schedule object = null;
    while (objects.hasNext()) {
      object = (Schedule) objects.next();
      if(cache.containsKey(object)) {
        continue;
      }
      if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
        RealmObjectProxy proxy = (RealmObjectProxy) object;
        if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
          // A managed object of the same file is recorded under its existing key so later
          // references resolve without a write.
          cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
          continue;
        }
      }
      long rowIndex = Table.NO_MATCH;
      Object primaryKeyValue = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$uuid();
      if (primaryKeyValue == null) {
        rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
      } else {
        rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
      }
      if (rowIndex == Table.NO_MATCH) {
        rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
      } else {
        Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
      }
      cache.put(object, rowIndex);
      String realmGet$accessoryUuid = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$accessoryUuid();
      if (realmGet$accessoryUuid != null) {
        Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, realmGet$accessoryUuid, false);
      }
      Table.nativeSetLong(tableNativePtr, columnInfo.auroraScheduleIdColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$auroraScheduleId(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.startYearColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startYear(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.startMonthColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startMonth(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.startDayColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startDay(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.startHourColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startHour(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.startMinuteColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startMinute(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endYearColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endYear(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endMonthColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endMonth(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endDayColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endDay(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endHourColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endHour(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endMinuteColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endMinute(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.timeZoneColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$timeZone(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$repeatIntervalType(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalValueColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$repeatIntervalValue(), false);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.scheduleEnabledColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$scheduleEnabled(), false);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.randomOnColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$randomOn(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.randomTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$randomType(), false);
      String realmGet$animationName = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$animationName();
      if (realmGet$animationName != null) {
        Table.nativeSetString(tableNativePtr, columnInfo.animationNameColKey, rowIndex, realmGet$animationName, false);
      }
      Table.nativeSetBoolean(tableNativePtr, columnInfo.actionOnColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$actionOn(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.brightnessValueColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$brightnessValue(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.brightnessDurationColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$brightnessDuration(), false);
    }
  }

  /**
   * Like insert, except that a row already holding the uuid is reused and overwritten instead of
   * raising a duplicate key error. Null strings are written explicitly with nativeSetNull, so an
   * old value is cleared: a row with accessoryUuid "x" updated from an object whose accessoryUuid
   * is null ends with null, not "x".
   */
  public static long insertOrUpdate(Realm realm, Schedule object,
      Map<RealmModel,Long> cache) {
    if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
      RealmObjectProxy proxy = (RealmObjectProxy) object;
      if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
        return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
      }
    }
    Table table = realm.getTable(Schedule.class);
    long tableNativePtr = table.getNativePtr();
    ScheduleColumnInfo columnInfo = (ScheduleColumnInfo) realm.getSchema().getColumnInfo(Schedule.class);
    long pkColumnKey = columnInfo.uuidColKey;
    long rowIndex = Table.NO_MATCH;
    Object primaryKeyValue = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$uuid();
    if (primaryKeyValue == null) {
      rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
    } else {
      rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
    }
    // No else branch: finding the row means every column below overwrites it.
    if (rowIndex == Table.NO_MATCH) {
      rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
    }
    cache.put(object, rowIndex);
    String realmGet$accessoryUuid = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$accessoryUuid();
    if (realmGet$accessoryUuid != null) {
      Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, realmGet$accessoryUuid, false);
    } else {
      Table.nativeSetNull(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, false);
    }
    Table.nativeSetLong(tableNativePtr, columnInfo.auroraScheduleIdColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$auroraScheduleId(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.startYearColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startYear(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.startMonthColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startMonth(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.startDayColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startDay(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.startHourColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startHour(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.startMinuteColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startMinute(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endYearColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endYear(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endMonthColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endMonth(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endDayColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endDay(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endHourColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endHour(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endMinuteColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endMinute(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.timeZoneColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$timeZone(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$repeatIntervalType(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalValueColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$repeatIntervalValue(), false);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.scheduleEnabledColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$scheduleEnabled(), false);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.randomOnColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$randomOn(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.randomTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$randomType(), false);
    String realmGet$animationName = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$animationName();
    if (realmGet$animationName != null) {
      Table.nativeSetString(tableNativePtr, columnInfo.animationNameColKey, rowIndex, realmGet$animationName, false);
    } else {
      Table.nativeSetNull(tableNativePtr, columnInfo.animationNameColKey, rowIndex, false);
    }
    Table.nativeSetBoolean(tableNativePtr, columnInfo.actionOnColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$actionOn(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.brightnessValueColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$brightnessValue(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.brightnessDurationColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$brightnessDuration(), false);
    return rowIndex;
  }

  /**
   * Batch form of insertOrUpdate with the same skip rules as the batch insert. Two objects sharing
   * a uuid do not fail here; the second overwrites the row written by the first, so the later
   * object wins.
   */
  public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects,
      Map<RealmModel,Long> cache) {
    Table table = realm.getTable(Schedule.class);
    long tableNativePtr = table.getNativePtr();
    ScheduleColumnInfo columnInfo = (ScheduleColumnInfo) realm.getSchema().getColumnInfo(Schedule.class);
    long pkColumnKey = columnInfo.uuidColKey;
    Schedule object = null;
    while (objects.hasNext()) {
      object = (Schedule) objects.next();
      if(cache.containsKey(object)) {
        continue;
      }
      if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
        RealmObjectProxy proxy = (RealmObjectProxy) object;
        if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
          cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
          continue;
        }
      }
      long rowIndex = Table.NO_MATCH;
      Object primaryKeyValue = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$uuid();
      if (primaryKeyValue == null) {
        rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
      } else {
        rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
      }
      if (rowIndex == Table.NO_MATCH) {
        rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
      }
      cache.put(object, rowIndex);
      String realmGet$accessoryUuid = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$accessoryUuid();
      if (realmGet$accessoryUuid != null) {
        Table.nativeSetString(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, realmGet$accessoryUuid, false);
      } else {
        Table.nativeSetNull(tableNativePtr, columnInfo.accessoryUuidColKey, rowIndex, false);
      }
      Table.nativeSetLong(tableNativePtr, columnInfo.auroraScheduleIdColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$auroraScheduleId(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.startYearColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startYear(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.startMonthColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startMonth(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.startDayColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startDay(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.startHourColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startHour(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.startMinuteColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$startMinute(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endYearColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endYear(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endMonthColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endMonth(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endDayColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endDay(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endHourColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endHour(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endMinuteColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$endMinute(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.timeZoneColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$timeZone(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$repeatIntervalType(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.repeatIntervalValueColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$repeatIntervalValue(), false);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.scheduleEnabledColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$scheduleEnabled(), false);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.randomOnColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$randomOn(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.randomTypeColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$randomType(), false);
      String realmGet$animationName = ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$animationName();
      if (realmGet$animationName != null) {
        Table.nativeSetString(tableNativePtr, columnInfo.animationNameColKey, rowIndex, realmGet$animationName, false);
      } else {
        Table.nativeSetNull(tableNativePtr, columnInfo.animationNameColKey, rowIndex, false);
      }
      Table.nativeSetBoolean(tableNativePtr, columnInfo.actionOnColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$actionOn(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.brightnessValueColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$brightnessValue(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.brightnessDurationColKey, rowIndex, ((me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) object).realmGet$brightnessDuration(), false);
    }
  }

  /**
   * Builds an unmanaged Schedule holding the current values of a managed one. Beyond maxDepth, or
   * for a null input, it returns null. The cache stores each result with the shallowest depth at
   * which it was made: a copy first made at depth 2 and met again at depth 1 is refilled and its
   * depth lowered to 1, while a meeting at depth 3 returns the cached copy untouched.
   */
  public static Schedule createDetachedCopy(Schedule realmObject, int currentDepth, int maxDepth,
      Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
    if (currentDepth > maxDepth || realmObject == null) {
      return null;
    }
    RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
    Schedule unmanagedObject;
    if (cachedObject == null) {
      unmanagedObject = new Schedule();
      // The new copy is cached before its fields are set, so a nested meeting of the same object
      // would find it already present.
      cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
    } else {
      // Reuse cached object or recreate it because it was encountered at a lower depth.
      if (currentDepth >= cachedObject.minDepth) {
        return (Schedule) cachedObject.object;
      }
      unmanagedObject = (Schedule) cachedObject.object;
      cachedObject.minDepth = currentDepth;
    }
    // Every one of the 23 properties is read from the managed source and set on the plain copy,
    // the uuid included.
    me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface unmanagedCopy = (me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) unmanagedObject;
    me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface realmSource = (me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) realmObject;
    unmanagedCopy.realmSet$uuid(realmSource.realmGet$uuid());
    unmanagedCopy.realmSet$accessoryUuid(realmSource.realmGet$accessoryUuid());
    unmanagedCopy.realmSet$auroraScheduleId(realmSource.realmGet$auroraScheduleId());
    unmanagedCopy.realmSet$startYear(realmSource.realmGet$startYear());
    unmanagedCopy.realmSet$startMonth(realmSource.realmGet$startMonth());
    unmanagedCopy.realmSet$startDay(realmSource.realmGet$startDay());
    unmanagedCopy.realmSet$startHour(realmSource.realmGet$startHour());
    unmanagedCopy.realmSet$startMinute(realmSource.realmGet$startMinute());
    unmanagedCopy.realmSet$endYear(realmSource.realmGet$endYear());
    unmanagedCopy.realmSet$endMonth(realmSource.realmGet$endMonth());
    unmanagedCopy.realmSet$endDay(realmSource.realmGet$endDay());
    unmanagedCopy.realmSet$endHour(realmSource.realmGet$endHour());
    unmanagedCopy.realmSet$endMinute(realmSource.realmGet$endMinute());
    unmanagedCopy.realmSet$timeZone(realmSource.realmGet$timeZone());
    unmanagedCopy.realmSet$repeatIntervalType(realmSource.realmGet$repeatIntervalType());
    unmanagedCopy.realmSet$repeatIntervalValue(realmSource.realmGet$repeatIntervalValue());
    unmanagedCopy.realmSet$scheduleEnabled(realmSource.realmGet$scheduleEnabled());
    unmanagedCopy.realmSet$randomOn(realmSource.realmGet$randomOn());
    unmanagedCopy.realmSet$randomType(realmSource.realmGet$randomType());
    unmanagedCopy.realmSet$animationName(realmSource.realmGet$animationName());
    unmanagedCopy.realmSet$actionOn(realmSource.realmGet$actionOn());
    unmanagedCopy.realmSet$brightnessValue(realmSource.realmGet$brightnessValue());
    unmanagedCopy.realmSet$brightnessDuration(realmSource.realmGet$brightnessDuration());
    return unmanagedObject;
  }

  /**
   * Overwrites the row already bound to realmObject with every value of newObject. All columns,
   * the uuid among them, are handed to an OsObjectBuilder carrying the import flags, and
   * updateExistingObject applies them to the existing row. The proxy passed in is returned, not a
   * new one, so callers keep their reference to the matching row.
   */
  static Schedule update(Realm realm, ScheduleColumnInfo columnInfo, Schedule realmObject,
      Schedule newObject, Map<RealmModel, RealmObjectProxy> cache,
      Set<ImportFlag> flags) {
    me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface realmObjectTarget = (me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) realmObject;
    me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface realmObjectSource = (me_jalnerel_jalnerel_models_ScheduleRealmProxyInterface) newObject;
    Table table = realm.getTable(Schedule.class);
    OsObjectBuilder builder = new OsObjectBuilder(table, flags);
    builder.addString(columnInfo.uuidColKey, realmObjectSource.realmGet$uuid());
    builder.addString(columnInfo.accessoryUuidColKey, realmObjectSource.realmGet$accessoryUuid());
    builder.addInteger(columnInfo.auroraScheduleIdColKey, realmObjectSource.realmGet$auroraScheduleId());
    builder.addInteger(columnInfo.startYearColKey, realmObjectSource.realmGet$startYear());
    builder.addInteger(columnInfo.startMonthColKey, realmObjectSource.realmGet$startMonth());
    builder.addInteger(columnInfo.startDayColKey, realmObjectSource.realmGet$startDay());
    builder.addInteger(columnInfo.startHourColKey, realmObjectSource.realmGet$startHour());
    builder.addInteger(columnInfo.startMinuteColKey, realmObjectSource.realmGet$startMinute());
    builder.addInteger(columnInfo.endYearColKey, realmObjectSource.realmGet$endYear());
    builder.addInteger(columnInfo.endMonthColKey, realmObjectSource.realmGet$endMonth());
    builder.addInteger(columnInfo.endDayColKey, realmObjectSource.realmGet$endDay());
    builder.addInteger(columnInfo.endHourColKey, realmObjectSource.realmGet$endHour());
    builder.addInteger(columnInfo.endMinuteColKey, realmObjectSource.realmGet$endMinute());
    builder.addInteger(columnInfo.timeZoneColKey, realmObjectSource.realmGet$timeZone());
    builder.addInteger(columnInfo.repeatIntervalTypeColKey, realmObjectSource.realmGet$repeatIntervalType());
    builder.addInteger(columnInfo.repeatIntervalValueColKey, realmObjectSource.realmGet$repeatIntervalValue());
    builder.addBoolean(columnInfo.scheduleEnabledColKey, realmObjectSource.realmGet$scheduleEnabled());
    builder.addBoolean(columnInfo.randomOnColKey, realmObjectSource.realmGet$randomOn());
    builder.addInteger(columnInfo.randomTypeColKey, realmObjectSource.realmGet$randomType());
    builder.addString(columnInfo.animationNameColKey, realmObjectSource.realmGet$animationName());
    builder.addBoolean(columnInfo.actionOnColKey, realmObjectSource.realmGet$actionOn());
    builder.addInteger(columnInfo.brightnessValueColKey, realmObjectSource.realmGet$brightnessValue());
    builder.addInteger(columnInfo.brightnessDurationColKey, realmObjectSource.realmGet$brightnessDuration());

    builder.updateExistingObject();
    return realmObject;
  }

  /**
   * Lists every property in schema order, for example "Schedule =
   * proxy[{uuid:a},{accessoryUuid:null},...]". An invalid object returns "Invalid object" before
   * any getter could throw from its validity check; null strings are printed as the word null.
   */
  @Override
  @SuppressWarnings("ArrayToString")
  public String toString() {
    if (!RealmObject.isValid(this)) {
      return "Invalid object";
    }
    StringBuilder stringBuilder = new StringBuilder("Schedule = proxy[");
    stringBuilder.append("{uuid:");
    stringBuilder.append(realmGet$uuid() != null ? realmGet$uuid() : "null");
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{accessoryUuid:");
    stringBuilder.append(realmGet$accessoryUuid() != null ? realmGet$accessoryUuid() : "null");
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{auroraScheduleId:");
    stringBuilder.append(realmGet$auroraScheduleId());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{startYear:");
    stringBuilder.append(realmGet$startYear());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{startMonth:");
    stringBuilder.append(realmGet$startMonth());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{startDay:");
    stringBuilder.append(realmGet$startDay());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{startHour:");
    stringBuilder.append(realmGet$startHour());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{startMinute:");
    stringBuilder.append(realmGet$startMinute());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{endYear:");
    stringBuilder.append(realmGet$endYear());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{endMonth:");
    stringBuilder.append(realmGet$endMonth());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{endDay:");
    stringBuilder.append(realmGet$endDay());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{endHour:");
    stringBuilder.append(realmGet$endHour());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{endMinute:");
    stringBuilder.append(realmGet$endMinute());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{timeZone:");
    stringBuilder.append(realmGet$timeZone());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{repeatIntervalType:");
    stringBuilder.append(realmGet$repeatIntervalType());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{repeatIntervalValue:");
    stringBuilder.append(realmGet$repeatIntervalValue());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{scheduleEnabled:");
    stringBuilder.append(realmGet$scheduleEnabled());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{randomOn:");
    stringBuilder.append(realmGet$randomOn());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{randomType:");
    stringBuilder.append(realmGet$randomType());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{animationName:");
    stringBuilder.append(realmGet$animationName() != null ? realmGet$animationName() : "null");
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{actionOn:");
    stringBuilder.append(realmGet$actionOn());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{brightnessValue:");
    stringBuilder.append(realmGet$brightnessValue());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{brightnessDuration:");
    stringBuilder.append(realmGet$brightnessDuration());
    stringBuilder.append("}");
    stringBuilder.append("]");
    return stringBuilder.toString();
  }

  /**
   * Exposes the binding state that copyOrUpdate and the insert methods read from other proxies to
   * learn their realm and row.
   */
  @Override
  public ProxyState<?> realmGet$proxyState() {
    return proxyState;
  }

  /**
   * Hash is derived from where the row lives, not from its field values: realm path, table name
   * and row key, combined as 17, then 31 times the previous result plus each part. The long key is
   * folded to int by XOR with its high half, so key 5 contributes 5 and key 4294967296 contributes
   * 1.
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
   * Two proxies are equal only when they have the same class, realm file, frozen state, version,
   * table and row key. Field values are never compared, so two rows with identical contents
   * differ, and one row seen through a frozen and a live realm, or at two versions, is not equal
   * to itself. Every input to hashCode is compared here, so equal proxies always hash alike.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    me_jalnerel_jalnerel_models_ScheduleRealmProxy aSchedule = (me_jalnerel_jalnerel_models_ScheduleRealmProxy)o;

    BaseRealm realm = proxyState.getRealm$realm();
    BaseRealm otherRealm = aSchedule.proxyState.getRealm$realm();
    String path = realm.getPath();
    String otherPath = otherRealm.getPath();
    if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
    if (realm.isFrozen() != otherRealm.isFrozen()) return false;
    // Version ids differ when the two realms were read at different transaction versions, so a
    // proxy from an older snapshot is not equal to one from the current state of the same row.
    if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
      return false;
    }

    String tableName = proxyState.getRow$realm().getTable().getName();
    String otherTableName = aSchedule.proxyState.getRow$realm().getTable().getName();
    if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

    if (proxyState.getRow$realm().getObjectKey() != aSchedule.proxyState.getRow$realm().getObjectKey()) return false;

    return true;
  }

  /**
   * Internal class name; it matches the name used for the schema lookups and builders above.
   */
  public static String getSimpleClassName() {
    return "Schedule";
  }

  /**
   * Same internal name as a compile-time constant, so it can be used where a constant expression
   * is required.
   */
  public static final class ClassNameHelper {
    public static final String INTERNAL_CLASS_NAME = "Schedule";
  }
}
