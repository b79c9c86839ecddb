/*
 * Brings a Realm database file written under an older schema version up to the current one by
 * editing its schema through the DynamicRealm handed to migrate. The single migrate method is a
 * chain of independent if blocks, each matching one stored version. Each block from 0 through 68
 * ends by incrementing oldVersion, so the next block's test passes and one call walks every later
 * step in order: a file at 65 runs the 65, 66, 67, 68 and 69 blocks. Most blocks add, drop or
 * rename fields and classes; a few copy or derive data with per-object transforms, and one deletes
 * rows. Later blocks rely on classes and fields created by earlier ones, so the order of the
 * blocks is part of the logic.
 */
package me.jalnerel.jalnerel.models.helpers;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.models.Effect;

/**
 * Migration class used for updating Realm objects when the data version needs to change.
 *
 */
public class JalnerelMigration implements RealmMigration {
    /**
     * The version of Realm Schema. Update this every time they schema changes.
     */
    public static final int SCHEMA_VERSION = 70;

    /**
     * Tag passed both to the JalnerelLog.d progress messages and to the android Log.e calls that
     * report exceptions swallowed by the try blocks below.
     */
    private static final String TAG = "JalnerelMigration";

    /**
     * Migrates the database based on the old version and new version.
     * NEVER SKIP A MIGRATION! The migrations must be consecutive -- subsequent migrations do
     * not work independently. Realm checks the migration in the order the if statement follows.
     *
     * @param realm      Realm instance.
     * @param oldVersion Old schema version.
     * @param newVersion New schema version.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Logged once per migration; the per-step messages that follow show which blocks actually
        // ran.
        JalnerelLog.d(TAG, "Migrating from " + oldVersion + " to " + newVersion);
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // Each addField here sits in its own try because addField throws IllegalArgumentException
        // when the class already has a field of that name. Catching per field means one existing
        // field does not stop the other from being added or the version from advancing.
        if (oldVersion == 0) {
            JalnerelLog.d(TAG, "Applying 0 to 1 migration");
            try {
                RealmObjectSchema accessorySchema = schema.get("Accessory");
                accessorySchema.addField("isUpdating", boolean.class);
            } catch (IllegalArgumentException e) {
                // The field already exists and we can safely ignore this.
                Log.e(TAG, "Already have that migration");
            }
            try {
                RealmObjectSchema userSchema = schema.get("UserProfile");
                userSchema.addField("avatarUrl", String.class);
            } catch (IllegalArgumentException e) {
                // The field already exists and we can safely ignore this.
                Log.e(TAG, "Already have that migration");
            }
            // Incrementing rather than returning is what chains the steps: the tests are plain if
            // statements, not else-if, so the block for version 1 now matches and runs in this
            // same call.
            oldVersion++;
        }
        // From here most blocks call addField without a try, so an already existing field of the
        // same name raises IllegalArgumentException out of migrate and opening the Realm fails.
        if (oldVersion == 1) {
            JalnerelLog.d(TAG, "Applying 1 to 2 migration");
            RealmObjectSchema paletteSchema = schema.get("Palette");
            paletteSchema.addField("cameFromAurora", boolean.class);

            // Increment schema version.
            oldVersion++;
        }
        if (oldVersion == 2) {
            JalnerelLog.d(TAG, "Applying 2 to 3 migration");
            // Zone gains name and uuid here; the whole Zone class is removed again in the 34 to 35
            // block.
            RealmObjectSchema zoneSchema = schema.get("Zone");
            zoneSchema.addField("name", String.class);
            zoneSchema.addField("uuid", String.class);

            // Increment schema version.
            oldVersion++;
        }
        if (oldVersion == 3) {
            JalnerelLog.d(TAG, "Applying 3 to 4 migration");
            // This edits the User class, which is separate from UserProfile; the Effect creator
            // link added to User in the 6 to 7 block is moved to UserProfile in the 9 to 10 block.
            RealmObjectSchema userSchema = schema.get("User");
            userSchema.addField("tokenUpdatedAt", Date.class);

            // Increment schema version.
            oldVersion++;
        }
        // Animation gains description here, category in the next block and pluginUuid and
        // pluginType in the one after.
        if (oldVersion == 4) {
            JalnerelLog.d(TAG, "Applying 4 to 5 migration");
            RealmObjectSchema animationSchema = schema.get("Animation");
            animationSchema.addField("description", String.class);

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 5) {
            JalnerelLog.d(TAG, "Applying 5 to 6 migration");
            RealmObjectSchema animationSchema = schema.get("Animation");
            animationSchema.addField("category", String.class);

            // Increment schema version.
            oldVersion++;
        }
        // Order inside this block matters: Tag is created before Plugin and Effect because both
        // add a list of Tag, and Effect's object links need Palette, User and Animation to exist
        // already.
        if (oldVersion == 6) {
            JalnerelLog.d(TAG, "Applying 6 to 7 migration");
            RealmObjectSchema animationSchema = schema.get("Animation");
            animationSchema.addField("pluginUuid", String.class);
            animationSchema.addField("pluginType", String.class);

            // create registers a new class and also returns its schema; here the result is fetched
            // again with get, while the 21 to 22 block uses the returned value directly.
            schema.create("Tag");
            RealmObjectSchema tagSchema = schema.get("Tag");
            tagSchema.addField("name", String.class);
            // The primary key is added before the index request. If the key's column is already
            // indexed, addIndex throws IllegalStateException, which is caught and its message
            // logged so the block carries on with the remaining fields.
            tagSchema.addPrimaryKey("name");
            try {
                tagSchema.addIndex("name");
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
            tagSchema.addField("createdAt", Date.class);
            tagSchema.addField("updatedAt", Date.class);

            schema.create("Plugin");
            RealmObjectSchema pluginSchema = schema.get("Plugin");
            pluginSchema.addField("uuid", String.class);
            pluginSchema.addPrimaryKey("uuid");
            try {
                pluginSchema.addIndex("uuid");
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
            pluginSchema.addField("name", String.class);
            pluginSchema.addField("description", String.class);
            pluginSchema.addField("author", String.class);
            pluginSchema.addField("type", String.class);
            // Links each Plugin to any number of Tag rows; a new list field starts empty on
            // existing objects.
            pluginSchema.addRealmListField("tags", schema.get("Tag"));

            schema.create("Effect");
            RealmObjectSchema effectSchema = schema.get("Effect");
            effectSchema.addField("uuid", String.class);
            effectSchema.addPrimaryKey("uuid");
            try {
                effectSchema.addIndex("uuid");
            } catch (IllegalStateException e) {
                // The field already exists and we can safely ignore this.
                Log.e(TAG, "Already have that migration");
            }
            effectSchema.addField("effectName", String.class);
            effectSchema.addField("effectDescription", String.class);
            effectSchema.addField("effectType", String.class);
            effectSchema.addField("key", String.class);
            effectSchema.addField("createdAt", Date.class);
            effectSchema.addField("updatedAt", Date.class);
            // Boxed Integer makes downloads a nullable column, unlike Playlist.downloads in the 45
            // to 46 block, which uses int and is required.
            effectSchema.addField("downloads", Integer.class);
            effectSchema.addRealmListField("tags", schema.get("Tag"));
            // Each object link holds a reference to one row of the target class and starts out
            // null.
            effectSchema.addRealmObjectField("palette", schema.get("Palette"));
            effectSchema.addRealmObjectField("creator", schema.get("User"));
            effectSchema.addRealmObjectField("animation", schema.get("Animation"));

            // Increment schema version.
            oldVersion++;
        }
        if (oldVersion == 7) {
            JalnerelLog.d(TAG, "Applying 7 to 8 migration");

            RealmObjectSchema userProfileSchema = schema.get("UserProfile");
            userProfileSchema.addField("username", String.class);

            // Increment schema version.
            oldVersion++;
        }
        if (oldVersion == 8) {
            JalnerelLog.d(TAG, "Applying 8 to 9 migration");
            // TagCategory follows the same pattern as Tag: name is the primary key, and its tags
            // list points at Tag rows.
            schema.create("TagCategory");
            RealmObjectSchema tagCategorySchema = schema.get("TagCategory");
            tagCategorySchema.addField("name", String.class);
            tagCategorySchema.addPrimaryKey("name");
            try {
                tagCategorySchema.addIndex("name");
            } catch (IllegalStateException e) {
                // The field already exists and we can safely ignore this.
                Log.e(TAG, "Already have that migration");
            }
            tagCategorySchema.addRealmListField("tags", schema.get("Tag"));

            // Increment schema version.
            oldVersion++;
        }
        if (oldVersion == 9) {
            JalnerelLog.d(TAG, "Applying 9 to 10 migration");
            RealmObjectSchema userProfileSchema = schema.get("UserProfile");
            RealmObjectSchema effectSchema = schema.get("Effect");
            userProfileSchema.addField("displayName", String.class);
            // Removing creator and re-adding it under the same name switches the link target from
            // User to UserProfile. Any creator links stored before this point are lost, and every
            // Effect's creator starts null.
            effectSchema.removeField("creator");
            effectSchema.addRealmObjectField("creator", schema.get("UserProfile"));
            // Increment schema version.
            oldVersion++;
        }
        if (oldVersion == 10) {
            JalnerelLog.d(TAG, "Applying 10 to 11 migration");
            RealmObjectSchema userProfileSchema = schema.get("UserProfile");
            userProfileSchema.addField("uploadedAnimations", String.class);
            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 11) {
            JalnerelLog.d(TAG, "Applying 11 to 12 migration");
            RealmObjectSchema accessorySchema = schema.get("Accessory");
            // Boolean.class makes this a nullable field; the next block replaces it.
            accessorySchema.addField("motionSensorState", Boolean.class);
            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 12) {
            JalnerelLog.d(TAG, "Applying 12 to 13 migration");
            RealmObjectSchema accessorySchema = schema.get("Accessory");
            // Removing and re-adding motionSensorState turns the nullable Boolean into a primitive
            // boolean; the stored values are discarded and each Accessory reads false afterwards.
            accessorySchema.removeField("motionSensorState");
            accessorySchema.addField("motionSensorState", boolean.class);
            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 13) {
            JalnerelLog.d(TAG, "Applying 13 to 14 migration");
            // Remote and RemoteSide are both created before the list field at the end of this
            // block, since addRealmListField needs the target class schema.
            schema.create("Remote");
            RealmObjectSchema remoteSchema = schema.get("Remote");
            remoteSchema.addField("uuid", String.class);
            remoteSchema.addPrimaryKey("uuid");
            try {
                remoteSchema.addIndex("uuid");
            } catch (IllegalStateException e){
                Log.e(TAG,e.getMessage());
            }
            remoteSchema.addField("accessoryUuid", String.class);

            schema.create("RemoteSide");
            RealmObjectSchema remoteSideSchema = schema.get("RemoteSide");
            remoteSideSchema.addField("uuid", String.class);
            remoteSideSchema.addPrimaryKey("uuid");
            try {
                remoteSideSchema.addIndex("uuid");
            } catch (IllegalStateException e){
                Log.e(TAG,e.getMessage());
            }
            remoteSideSchema.addField("index", int.class);
            remoteSideSchema.addField("animName", String.class);
            // Each Remote gets an ordered list of RemoteSide rows, each carrying its own int index
            // and animName.
            remoteSchema.addRealmListField("remoteSidesArray", remoteSideSchema);

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 14) {
            JalnerelLog.d(TAG, "Applying 14 to 15 migration");
            RealmObjectSchema remoteSchema = schema.get("Remote");
            remoteSchema.addField("batteryPercentage", float.class);
            remoteSchema.addField("name",String.class);
            remoteSchema.addField("isPrimary", boolean.class);
            remoteSchema.addField("isUpdateAvailable", boolean.class);
            remoteSchema.addField("currentSide", int.class);
            remoteSchema.addField("modelName", String.class);
            remoteSchema.addField("serialNumber", String.class);
            remoteSchema.addField("firmwareVersion", String.class);
            remoteSchema.addField("hardwareVersion", String.class);
            remoteSchema.addField("primaryAuroraAccessoryUuid", String.class);
            try {
                remoteSchema.renameField("remoteSidesArray", "remoteSidesArray");
            } catch (IllegalArgumentException e) {
                // The field already exists and we can safely ignore this.
                Log.e(TAG, "Already have that migration");
            }

            // RemoteSideAction has to exist before RemoteSide can gain a list of it a few lines
            // down.
            schema.create("RemoteSideAction");
            RealmObjectSchema remoteSideActionSchema = schema.get("RemoteSideAction");
            remoteSideActionSchema.addField("uuid", String.class);
            remoteSideActionSchema.addPrimaryKey("uuid");
            try {
                remoteSideActionSchema.addIndex("uuid");
            } catch (IllegalStateException e){
                Log.e(TAG,e.getMessage());
            }
            remoteSideActionSchema.addField("auroraName",String.class);
            remoteSideActionSchema.addField("auroraUUID",String.class);
            remoteSideActionSchema.addField("animationName",String.class);

            RealmObjectSchema remoteSideSchema = schema.get("RemoteSide");
            remoteSideSchema.addRealmListField("remoteSideActionsArray",remoteSideActionSchema);
            remoteSideSchema.addField("nickname", String.class);

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 15) {
            JalnerelLog.d(TAG, "Applying 15 to 16 migration");
            RealmObjectSchema remoteSchema = schema.get("Remote");
            // A list of primitive strings rather than of linked objects; it is renamed in the 17
            // to 18 block.
            remoteSchema.addRealmListField("pairedAccessoryUuidsList",String.class);
            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 16) {
            JalnerelLog.d(TAG, "Applying 16 to 17 migration");
            RealmObjectSchema remoteSchema = schema.get("Remote");
            remoteSchema.addField("availableFirmwareVersion", String.class);
            // Increment schema version.
            oldVersion++;
        }
        // In 18, the fields 'accessoryUuid', 'primaryAuroraAccessoryUuid', and 'pairedAccessoryUuidsList'
        // are renamed to refer to the pairingId instead of the uuid.
        if (oldVersion == 17) {
            // renameField keeps every stored value under the new name, so unlike the
            // remove-and-add pattern used elsewhere no data is lost and no copy is needed.
            JalnerelLog.d(TAG, "Applying 17 to 18 migration");
            RealmObjectSchema remoteSchema = schema.get("Remote");
            remoteSchema.renameField("accessoryUuid","accessoryPairingId");
            remoteSchema.renameField("primaryAuroraAccessoryUuid","primaryAuroraPairingId");
            remoteSchema.renameField("pairedAccessoryUuidsList","pairedAccessoryPairingIdsList");
            // Increment schema version.
            oldVersion++;
        }
        if (oldVersion == 18) {
            JalnerelLog.d(TAG, "Applying 18 to 19 migration");
            RealmObjectSchema accessorySchema = schema.get("Accessory");
            // Accessory points at one primary Remote and keeps a list of remote uuids as plain
            // strings, and Remote gains a link to the existing Home class.
            accessorySchema.addRealmObjectField("primaryRemote",schema.get("Remote"));
            accessorySchema.addRealmListField("pairedRemoteUuids",String.class);

            RealmObjectSchema remoteSchema = schema.get("Remote");
            remoteSchema.addRealmObjectField("home",schema.get("Home"));

            RealmObjectSchema remoteSideActionSchema = schema.get("RemoteSideAction");
            // This field is renamed once more in the 29 to 30 block, so a file migrating from 18
            // ends with the name accessoryPairingId.
            remoteSideActionSchema.renameField("auroraUUID","auroraPairingId");
            // Increment schema version.
            oldVersion++;
        }
        if (oldVersion == 19) {
            JalnerelLog.d(TAG, "Applying 19 to 20 migration");
            RealmObjectSchema remoteSchema = schema.get("Remote");
            remoteSchema.addField("firmwareUpdateFailed", boolean.class);
            remoteSchema.addField("promptNameRemote", boolean.class);
            // Increment schema version.
            oldVersion++;
        }
        if (oldVersion == 20) {
            JalnerelLog.d(TAG, "Applying 20 to 21 migration");

            // Schedule is built before ScheduleSet because ScheduleSet's schedules list needs its
            // schema.
            schema.create("Schedule");
            RealmObjectSchema scheduleSchema = schema.get("Schedule");
            scheduleSchema.addField("uuid", String.class);
            scheduleSchema.addPrimaryKey("uuid");
            try {
                scheduleSchema.addIndex("uuid");
            } catch (IllegalStateException e){
                Log.e(TAG,e.getMessage());
            }
            scheduleSchema.addField("accessoryUuid", String.class);
            // Start and end moments are kept as separate int components plus an int timeZone
            // rather than as Date fields.
            scheduleSchema.addField("auroraScheduleId", int.class);
            scheduleSchema.addField("startYear", int.class);
            scheduleSchema.addField("startMonth", int.class);
            scheduleSchema.addField("startDay", int.class);
            scheduleSchema.addField("startHour", int.class);
            scheduleSchema.addField("startMinute", int.class);
            scheduleSchema.addField("timeZone", int.class);
            scheduleSchema.addField("endYear", int.class);
            scheduleSchema.addField("endMonth", int.class);
            scheduleSchema.addField("endDay", int.class);
            scheduleSchema.addField("endHour", int.class);
            scheduleSchema.addField("endMinute", int.class);
            scheduleSchema.addField("repeatIntervalType", int.class);
            scheduleSchema.addField("repeatIntervalValue", int.class);
            scheduleSchema.addField("randomOn", boolean.class);
            scheduleSchema.addField("randomType", int.class);
            scheduleSchema.addField("actionOn", boolean.class);
            scheduleSchema.addField("animationName", String.class);
            scheduleSchema.addField("brightnessValue", int.class);
            scheduleSchema.addField("brightnessDuration", int.class);
            scheduleSchema.addField("scheduleEnabled", boolean.class);

            schema.create("ScheduleSet");
            RealmObjectSchema scheduleSetSchema = schema.get("ScheduleSet");
            scheduleSetSchema.addField("uuid", String.class);
            scheduleSetSchema.addPrimaryKey("uuid");
            try {
                scheduleSetSchema.addIndex("uuid");
            } catch (IllegalStateException e){
                Log.e(TAG,e.getMessage());
            }
            // A ScheduleSet holds several Schedule rows and several Accessory rows and links to
            // one Home; its uuid key follows the same addPrimaryKey-then-addIndex pattern as
            // Schedule.
            scheduleSetSchema.addRealmListField("schedules", scheduleSchema);
            scheduleSetSchema.addRealmListField("accessories", schema.get("Accessory"));
            scheduleSetSchema.addField("effectsName", String.class);
            scheduleSetSchema.addField("time", String.class);
            scheduleSetSchema.addField("repeatLabel", String.class);
            scheduleSetSchema.addField("repeatIntervalType", int.class);
            scheduleSetSchema.addField("enabled", boolean.class);
            scheduleSetSchema.addRealmObjectField("home", schema.get("Home"));

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 21) {
            JalnerelLog.d(TAG, "Applying 21 to 22 migration");

            // Uses the schema returned by create directly; no addIndex call follows the primary
            // key here, unlike the classes created before this block.
            RealmObjectSchema pluginOptionSchema = schema.create("PluginOption");
            pluginOptionSchema.addField("uuid", String.class);
            pluginOptionSchema.addPrimaryKey("uuid");
            pluginOptionSchema.addField("name", String.class);
            pluginOptionSchema.addField("type", String.class);
            // contents for each option type
            pluginOptionSchema.addField("stringDefaultValue", String.class);
            pluginOptionSchema.addField("strings", String.class);

            // Every row has all of these typed columns whatever its type string; columns not set
            // keep Realm's defaults of null for String, 0 for numbers and false for boolean.
            pluginOptionSchema.addField("intDefaultValue", int.class);
            pluginOptionSchema.addField("intMinValue", int.class);
            pluginOptionSchema.addField("intMaxValue", int.class);

            pluginOptionSchema.addField("doubleDefaultValue", double.class);
            pluginOptionSchema.addField("doubleMinValue", double.class);
            pluginOptionSchema.addField("doubleMaxValue", double.class);

            pluginOptionSchema.addField("boolDefaultValue", boolean.class);

            RealmObjectSchema pluginSchema = schema.get("Plugin");
            // Plugin gets its option definitions as a list of PluginOption, while PluginSetting
            // rows holding stringValue, intValue, doubleValue and boolValue are linked from
            // Animation below.
            pluginSchema.addRealmListField("pluginConfig",pluginOptionSchema);
            pluginSchema.addField("isDefault",boolean.class);


            RealmObjectSchema pluginSettingSchema = schema.create("PluginSetting");
            pluginSettingSchema.addField("uuid", String.class);
            pluginSettingSchema.addPrimaryKey("uuid");
            pluginSettingSchema.addField("name", String.class);

            pluginSettingSchema.addField("stringValue",String.class);
            pluginSettingSchema.addField("intValue",int.class);
            pluginSettingSchema.addField("doubleValue",double.class);
            pluginSettingSchema.addField("boolValue",boolean.class);

            RealmObjectSchema animationSchema = schema.get("Animation");
            animationSchema.addRealmListField("pluginSettings",pluginSettingSchema);

            RealmObjectSchema paletteSchema = schema.get("Palette");
            // addProbabilities and its stored data are dropped; mainProbability starts at 0 on
            // every existing Palette.
            paletteSchema.removeField("addProbabilities");
            paletteSchema.addField("mainProbability", float.class);
            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 22) {
            JalnerelLog.d(TAG, "Applying 22 to 23 migration");

            RealmObjectSchema pluginSettingSchema = schema.get("PluginSetting");
            pluginSettingSchema.addField("suggestedType", String.class);

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 23) {
            JalnerelLog.d(TAG, "Applying 23 to 24 migration");

            // BasicAnimation links to Palette, which must already exist; its uuid key is added
            // without an index request.
            RealmObjectSchema basicAnimationSchema = schema.create("BasicAnimation");
            basicAnimationSchema.addField("uuid", String.class);
            basicAnimationSchema.addPrimaryKey("uuid");
            basicAnimationSchema.addField("name", String.class);
            basicAnimationSchema.addField("temperature", float.class);
            basicAnimationSchema.addRealmObjectField("palette", schema.get("Palette"));

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 24) {
            JalnerelLog.d(TAG, "Applying 24 to 25 migration");

            RealmObjectSchema accessorySchema = schema.get("Accessory");
            accessorySchema.addField("isProvisioned", boolean.class);

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 25) {
            JalnerelLog.d(TAG, "Applying 25 to 26 migration");

            RealmObjectSchema animationSchema = schema.get("Animation");
            // The same String list field is added to both Animation and Effect; the next block
            // removes it from Animation again and keeps it on Effect.
            animationSchema.addRealmListField("effectFeatures", String.class);
            RealmObjectSchema effectSchema = schema.get("Effect");
            effectSchema.addRealmListField("effectFeatures", String.class);

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 26) {
            JalnerelLog.d(TAG, "Applying 26 to 27 migration");

            // features move from the Animation to the Plugin
            RealmObjectSchema pluginSchema = schema.get("Plugin");
            // On existing Plugin rows the new features list starts empty, and removing
            // Animation.effectFeatures discards whatever strings the Animation rows held.
            pluginSchema.addRealmListField("features",String.class);
            RealmObjectSchema animationSchema = schema.get("Animation");
            animationSchema.removeField("effectFeatures");

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 27) {
            JalnerelLog.d(TAG, "Applying 27 to 28 migration");

            RealmObjectSchema animationSchema = schema.get("Animation");
            // transform calls apply once for each existing Animation, after the plugin field has
            // been added, so obj.set can write to it.
            animationSchema.addRealmObjectField("plugin", schema.get("Plugin"))
                    .transform(new RealmObjectSchema.Function() {

                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Finds the Plugin whose uuid equals this animation's pluginUuid,
                            // added in the 6 to 7 block; querying through obj.getDynamicRealm()
                            // reads the same Realm being migrated. Example: pluginUuid "p1" with a
                            // Plugin whose uuid is "p1" sets that link.
                            DynamicRealmObject plugin = obj.getDynamicRealm().where("Plugin").equalTo("uuid",
                                    obj.getString("pluginUuid")).findFirst();
                            // findFirst returns null when nothing matches, so an animation without
                            // a matching Plugin keeps a null link instead of failing.
                            if (plugin != null)
                                obj.set("plugin", plugin);
                        }
                    });

            // isInteractive defaults to false on each Animation and becomes true only when its
            // Plugin's features list holds the GAME feature.
            animationSchema.addField("isInteractive", boolean.class)
                .transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        DynamicRealmObject plugin = obj.getDynamicRealm().where("Plugin").equalTo("uuid",
                                obj.getString("pluginUuid")).findFirst();

                        if (plugin != null) {
                            // Compares each feature string with the toString of the GAME constant.
                            // The loop does not stop at a match, but any number of matches leaves
                            // the flag true; an empty list or no match leaves false.
                            for (String s : plugin.getList("features", String.class)) {
                                if (s.equals(Effect.EffectFeature.GAME.toString()))
                                    obj.set("isInteractive", true);
                            }
                        }
                    }
                });

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 28) {
            JalnerelLog.d(TAG, "Applying 28 to 29 migration");
            // brightness thing
            RealmObjectSchema accessorySchema = schema.get("Accessory");
            // A brightness sensor switch and two int limits; existing accessories get false and 0.
            accessorySchema.addField("isBrightnessSensorEnabled",boolean.class);
            accessorySchema.addField("userMinBrightness", int.class);
            accessorySchema.addField("userMaxBrightness", int.class);
            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 29) {
            JalnerelLog.d(TAG, "Applying 29 to 30 migration");
            RealmObjectSchema remoteSideActionSchema = schema.get("RemoteSideAction");
            // Second rename of this field: auroraUUID became auroraPairingId in the 18 to 19 block
            // and becomes accessoryPairingId here.
            remoteSideActionSchema.renameField("auroraPairingId", "accessoryPairingId");

            // Increment schema version.
            oldVersion++;
        }
        if (oldVersion == 30) {
            JalnerelLog.d(TAG, "Applying 30 to 31 migration");
            // cloudID and deleted are added to Home, Room, Accessory and ActionSet in this block,
            // so all four classes share this pair of fields from here on.
            RealmObjectSchema homeSchema = schema.get("Home");
            homeSchema.addField("cloudID", String.class);
            homeSchema.addField("deleted", boolean.class);

            RealmObjectSchema roomSchema = schema.get("Room");
            roomSchema.addField("cloudID", String.class);
            roomSchema.addField("deleted", boolean.class);

            RealmObjectSchema accessorySchema = schema.get("Accessory");
            accessorySchema.addField("cloudID", String.class);
            accessorySchema.addField("deleted", boolean.class);
            // A new primitive boolean would read false on every existing Accessory; the transform
            // marks all of them paired instead. This matters for the 68 to 69 block, which deletes
            // each Accessory whose isPaired is false: without this step every accessory stored
            // before version 31 would be removed there.
            accessorySchema.addField("isPaired", boolean.class)
                    .transform(obj -> obj.setBoolean("isPaired", true));
            accessorySchema.addRealmListField("f1", Integer.class);
            accessorySchema.addField("hkId", String.class);
            accessorySchema.addField("cloudDeviceID", String.class);
            accessorySchema.addField("unpairedModel", String.class);

            RealmObjectSchema actionSetSchema = schema.get("ActionSet");
            actionSetSchema.addField("cloudID", String.class);
            actionSetSchema.addField("deleted", boolean.class);
            // ActionSet and Action rows likewise all start as paired.
            actionSetSchema.addField("isPaired", boolean.class)
                    .transform(obj -> obj.setBoolean("isPaired", true));

            RealmObjectSchema actionSchema = schema.get("Action");
            actionSchema.addField("isPaired", boolean.class)
                    .transform(obj -> obj.setBoolean("isPaired", true));
            // One String, two longs and another String, reading null, 0, 0 and null on existing
            // Action rows.
            actionSchema.addField("unpairedSerial", String.class);
            actionSchema.addField("unpairedAid", long.class);
            actionSchema.addField("unpairedIid", long.class);
            actionSchema.addField("unpairedValue", String.class);

            // Increment schema version.
            oldVersion++;
        }

        if (oldVersion == 31) {
            JalnerelLog.d(TAG, "Applying 31 to 32 migration");

            RealmObjectSchema accessorySchema = schema.get("Accessory");
            // Each existing Accessory gets both session counters set to 0.
            accessorySchema.addField("sessionConnects", int.class)
                    .transform(obj -> obj.setInt("sessionConnects", 0));
            accessorySchema.addField("sessionDisconnects", int.class)
                    .transform(obj -> obj.setInt("sessionDisconnects", 0));

            oldVersion++;
        }
        if (oldVersion == 32) {
            JalnerelLog.d(TAG, "Applying 32 to 33 migration");

            // Converts Characteristic.permissions from a list of Permission objects into a list of
            // plain strings. Order matters: a temporary permissionList is added and filled from
            // the old list, the old field is removed, and only then can the temporary field take
            // the freed name permissions; Permission is removed last.
            RealmObjectSchema characteristicSchema = schema.get("Characteristic");
            characteristicSchema.addRealmListField("permissionList", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject character) {
                            RealmList<DynamicRealmObject> permissions = character.getList("permissions");
                            RealmList<String> permissionList = character.getList("permissionList", String.class);
                            // Copies the permission value of each linked Permission in list order.
                            // Example: two linked objects holding "a" and "b" become the string
                            // list ["a", "b"]; an empty list stays empty.
                            for (DynamicRealmObject permission : permissions) {
                                permissionList.add(permission.get("permission"));
                            }
                        }
                    })
                    .removeField("permissions")
                    .renameField("permissionList", "permissions");
            // Removing the class also deletes every Permission row.
            schema.remove("Permission");

            oldVersion++;
        }
        if (oldVersion == 33) {
            JalnerelLog.d(TAG, "Applying 33 to 34 migration");

            RealmObjectSchema paletteSchema = schema.get("Palette");

            // Same four-step conversion as the previous block, turning Palette.colours from a list
            // of Colour objects into a list of Integer values read from each object's colour
            // field.
            paletteSchema.addRealmListField("colourList", Integer.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject palette) {
                            RealmList<DynamicRealmObject> colours = palette.getList("colours");
                            RealmList<Integer> colourList = palette.getList("colourList", Integer.class);
                            for (DynamicRealmObject colour : colours) {
                                // Example: Colour rows holding 10 and 20, in that order, give
                                // colours [10, 20].
                                colourList.add(colour.get("colour"));
                            }
                        }
                    }).removeField("colours").renameField("colourList", "colours");
            // Runs after the removeField above has dropped the old colours list from Palette.
            schema.remove("Colour");

            oldVersion++;
        }
        if (oldVersion == 34) {
            JalnerelLog.d(TAG, "Applying 34 to 35 migration");

            // Fields are dropped from the surviving classes before the four classes below are
            // removed; removing a class also deletes all its rows.
            schema.get("Characteristic").removeField("characteristicMetaDatas");
            // removeField returns the same schema, which is what allows the two removals to be
            // chained.
            schema.get("Home").removeField("homeManager").removeField("zones");
            schema.get("Service").removeField("serviceGroup");
            schema.get("Room").removeField("zone");
            schema.remove("Zone");
            schema.remove("CharacteristicMetaData");
            schema.remove("HomeManager");
            schema.remove("ServiceGroup");

            oldVersion++;
        }

        if (oldVersion == 35) {
            JalnerelLog.d(TAG, "Applying 35 to 36 migration");

            // Removes the class together with every stored row; nothing is copied elsewhere.
            schema.remove("CachedBonjourInfo");

            oldVersion++;
        }
        if (oldVersion == 36) {
            JalnerelLog.d(TAG, "Applying 36 to 37 migration");

            // addField and transform are two separate calls on the same Accessory schema; the
            // transform writes false into every existing row.
            schema.get("Accessory").addField("showOnDashboard", boolean.class);
            schema.get("Accessory").transform(obj -> obj.setBoolean("showOnDashboard", false));

            oldVersion++;
        }
        if (oldVersion == 37) {
            JalnerelLog.d(TAG, "Applying 37 to 38 migration");

            schema.get("ActionSet").removeField("trigger");
            // The trigger field on ActionSet is removed before the Trigger class is dropped along
            // with its rows.
            schema.remove("Trigger");

            oldVersion++;
        }
        if (oldVersion == 38) {
            JalnerelLog.d(TAG, "Applying 38 to 39 migration");

            // One chained call adds both fields; secondaryPalette starts null and the transform
            // sets hasOverlay to false on each Animation.
            schema.get("Animation").addField("hasOverlay", boolean.class)
                    .addRealmObjectField("secondaryPalette", schema.get("Palette"))
                    .transform(obj -> obj.set("hasOverlay", false));

            oldVersion++;
        }
        if (oldVersion == 39) {
            JalnerelLog.d(TAG, "Applying 39 to 40 migration");

            // Each existing accessory starts with isMQTTConnected false.
            schema.get("Accessory").addField("isMQTTConnected", boolean.class)
                    .transform(obj -> obj.set("isMQTTConnected", false));

            oldVersion++;
        }
        if (oldVersion == 40) {
            JalnerelLog.d(TAG, "Applying 40 to 41 migration");

            // Three Integer lists on Palette, each empty on existing rows.
            schema.get("Palette").addRealmListField("hue", Integer.class)
                    .addRealmListField("saturation", Integer.class)
                    .addRealmListField("brightness", Integer.class);

            oldVersion++;
        }
        if (oldVersion == 41) {
            JalnerelLog.d(TAG, "Applying 41 to 42 migration");

            // A second Tag list beside tags; both point at the same Tag class.
            schema.get("TagCategory").addRealmListField("localizedTags", schema.get("Tag"));

            oldVersion++;
        }
        if (oldVersion == 42) {
            JalnerelLog.d(TAG, "Applying 42 to 43 migration");

            // AppSession holds four int counters keyed by uuid, each 0 on a new row.
            schema.create("AppSession");
            RealmObjectSchema appSessionSchema = schema.get("AppSession");
            appSessionSchema.addField("uuid", String.class);
            appSessionSchema.addPrimaryKey("uuid");
            appSessionSchema.addField("sessionSuccess",int.class);
            appSessionSchema.addField("sessionFailure",int.class);
            appSessionSchema.addField("lifetimeSuccess",int.class);
            appSessionSchema.addField("lifetimeFailed",int.class);

            oldVersion++;
        }
        if (oldVersion == 43) {
            JalnerelLog.d(TAG, "Applying 43 to 44 migration");

            // Every column besides the key is a String; serviceName is the primary key, so the
            // class holds at most one row per service name.
            schema.create("CacheAuroraServiceInfo");
            RealmObjectSchema cacheAuroraServiceInfoSchema = schema.get("CacheAuroraServiceInfo");
            cacheAuroraServiceInfoSchema.addField("serviceName", String.class);
            cacheAuroraServiceInfoSchema.addPrimaryKey("serviceName");
            cacheAuroraServiceInfoSchema.addField("inet4AddressIp",String.class);
            cacheAuroraServiceInfoSchema.addField("inet6AddressIp",String.class);
            cacheAuroraServiceInfoSchema.addField("id",String.class);
            cacheAuroraServiceInfoSchema.addField("md",String.class);
            cacheAuroraServiceInfoSchema.addField("sf",String.class);
            cacheAuroraServiceInfoSchema.addField("cHash",String.class);
            cacheAuroraServiceInfoSchema.addField("sHash",String.class);
            cacheAuroraServiceInfoSchema.addField("ci",String.class);
            cacheAuroraServiceInfoSchema.addField("ff",String.class);
            cacheAuroraServiceInfoSchema.addField("sh",String.class);

            oldVersion++;
        }
        if (oldVersion == 44) {
            JalnerelLog.d(TAG, "Applying 44 to 45 migration");

            RealmObjectSchema animationSchema = schema.get("Animation");
            animationSchema.addField("isFav",boolean.class);

            oldVersion++;
        }
        if (oldVersion == 45) {
            JalnerelLog.d(TAG, "Applying 45 to 46 migration");

            // Playlist links to classes from earlier steps: one Accessory, one UserProfile as
            // creator, and lists of Effect and Animation, so all of them must exist before this
            // block runs.
            schema.create("Playlist");
            RealmObjectSchema playlistSchema = schema.get("Playlist");
            playlistSchema.addField("uuid",String.class);
            playlistSchema.addPrimaryKey("uuid");
            playlistSchema.addField("name", String.class);
            playlistSchema.addField("isLoop", boolean.class);
            playlistSchema.addField("isShuffle", boolean.class);
            playlistSchema.addField("hasColor", boolean.class);
            playlistSchema.addField("hasRythmn", boolean.class);
            playlistSchema.addField("hasInteractive", boolean.class);
            playlistSchema.addField("type", int.class);
            playlistSchema.addField("isFav", boolean.class);
            playlistSchema.addField("isFeatured", boolean.class);
            playlistSchema.addField("imageUrl", String.class);
            playlistSchema.addField("createdAt", Date.class);
            // int here makes downloads required and 0 by default, unlike the nullable Integer
            // downloads on Effect.
            playlistSchema.addField("downloads", int.class);
            playlistSchema.addField("defaultDuration",int.class);
            playlistSchema.addField("description", String.class);

            playlistSchema.addRealmObjectField("accessory", schema.get("Accessory"));
            playlistSchema.addRealmObjectField("creator",schema.get("UserProfile"));

            playlistSchema.addRealmListField("effects", schema.get("Effect"));
            playlistSchema.addRealmListField("animations", schema.get("Animation"));

            // animNameList, durationList and tags are primitive lists of String, Integer and
            // String, held directly on the playlist rather than as linked objects.
            playlistSchema.addRealmListField("animNameList",String.class);
            playlistSchema.addRealmListField("durationList",Integer.class);

            playlistSchema.addRealmListField("tags", String.class);

            RealmObjectSchema effectSchema = schema.get("Effect");
            effectSchema.addField("isFeatured", boolean.class);

            oldVersion++;
        }
        if(oldVersion == 46){
            JalnerelLog.d(TAG, "Applying 46 to 47 migration");

            RealmObjectSchema accessorySchema = schema.get("Accessory");
            // Layout cache kept as one String per accessory; the matching cachedLayoutRotation int
            // is added in the 51 to 52 block.
            accessorySchema.addField("cachedLayoutData", String.class);

            oldVersion++;
        }
        if(oldVersion == 47){
            JalnerelLog.d(TAG, "Applying 47 to 48 migration");

            RealmObjectSchema roomSchema = schema.get("Room");
            // isCurrentRoom starts false on every existing Room.
            roomSchema.addField("isCurrentRoom", boolean.class);

            oldVersion++;
        }
        if(oldVersion == 48){
            JalnerelLog.d(TAG, "Applying 48 to 49 migration");

            RealmObjectSchema animationSchema = schema.get("Animation");
            // order is an int, so every existing Animation starts at 0; BasicAnimation and
            // Playlist get the same field in the next block.
            animationSchema.addField("order", int.class);

            oldVersion++;
        }
        if(oldVersion == 49){
            JalnerelLog.d(TAG, "Applying 49 to 50 migration");

            RealmObjectSchema basicAnimationSchema = schema.get("BasicAnimation");
            basicAnimationSchema.addField("order", int.class);
            basicAnimationSchema.addField("isFav",boolean.class);

            RealmObjectSchema playlistSchema = schema.get("Playlist");
            playlistSchema.addField("order", int.class);

            oldVersion++;
        }
        if(oldVersion == 50){
            JalnerelLog.d(TAG, "Applying 50 to 51 migration");

            RealmObjectSchema home = schema.get("Home");
            home.addField("showAllDevices", boolean.class);

            oldVersion++;
        }
        if(oldVersion == 51){
            JalnerelLog.d(TAG, "Applying 51 to 52 migration");

            RealmObjectSchema playlistSchema = schema.get("Playlist");
            // isDefault starts false on existing playlists, and cachedLayoutRotation starts 0 on
            // existing accessories.
            playlistSchema.addField("isDefault", boolean.class);

            RealmObjectSchema accessorySchema = schema.get("Accessory");
            accessorySchema.addField("cachedLayoutRotation", int.class);

            oldVersion++;
        }
        if(oldVersion == 52){
            JalnerelLog.d(TAG, "Applying 52 to 53 migration");

            RealmObjectSchema playlistSchema = schema.get("Playlist");
            playlistSchema.addField("isCache", boolean.class);
            oldVersion++;
        }
        if(oldVersion == 53){
            JalnerelLog.d(TAG, "Applying 53 to 54 migration");

            RealmObjectSchema actionSetSchema = schema.get("ActionSet");
            actionSetSchema.addField("isFavorite", boolean.class);

            oldVersion++;
        }
        if(oldVersion == 54){
            JalnerelLog.d(TAG, "Applying 54 to 55 migration");

            RealmObjectSchema effectSchema = schema.get("Effect");
            // imageUrl and colorType start null on existing Effect rows.
            effectSchema.addField("imageUrl", String.class);
            effectSchema.addField("colorType", String.class);

            oldVersion++;
        }
        if(oldVersion == 55){
            JalnerelLog.d(TAG, "Applying 55 to 56 migration");

            RealmObjectSchema scheduleSetSchema = schema.get("ScheduleSet");
            scheduleSetSchema.addField("name", String.class);
            scheduleSetSchema.addField("deviceCountLabel", String.class);

            oldVersion++;
        }
        if (oldVersion == 56) {
            JalnerelLog.d(TAG, "Applying 56 to 57 migration");

            schema.create("CircadianTLV");
            RealmObjectSchema circadianTLVSchema = schema.get("CircadianTLV");
            // addField with FieldAttribute.PRIMARY_KEY declares the key in one call, replacing the
            // addField-then-addPrimaryKey pair used in older blocks.
            circadianTLVSchema.addField("uuid", String.class, FieldAttribute.PRIMARY_KEY);
            circadianTLVSchema.addField("explicitRiseTime", int.class);
            circadianTLVSchema.addField("explicitFallTime", int.class);
            circadianTLVSchema.addField("riseRampTime", int.class);
            circadianTLVSchema.addField("fallRampTime", int.class);
            circadianTLVSchema.addField("morningRampTime", int.class);
            circadianTLVSchema.addField("sunriseOffset", int.class);
            circadianTLVSchema.addField("sunsetOffset", int.class);
            circadianTLVSchema.addField("daylightCCT", int.class);
            circadianTLVSchema.addField("morningCCT", int.class);
            circadianTLVSchema.addField("eveningCCT", int.class);

            schema.create("CircadianLighting");
            RealmObjectSchema circadianLightingSchema = schema.get("CircadianLighting");
            circadianLightingSchema.addField("uuid", String.class, FieldAttribute.PRIMARY_KEY);
            circadianLightingSchema.addField("version", int.class);
            circadianLightingSchema.addField("enabled", boolean.class);
            // REQUIRED makes location a non-null String; the 58 to 59 block removes it and adds it
            // back without that attribute.
            circadianLightingSchema.addField("location", String.class, FieldAttribute.REQUIRED);
            // Both links point at the same CircadianTLV class, so one lighting row can reference
            // two separate TLV rows.
            circadianLightingSchema.addRealmObjectField("sunriseSunset", circadianTLVSchema);
            circadianLightingSchema.addRealmObjectField("explicitConfig", circadianTLVSchema);
            oldVersion++;
        }
        if (oldVersion == 57) {
            RealmObjectSchema circadianLightingSchema = schema.get("CircadianLighting");
            // typeString starts null on existing CircadianLighting rows.
            circadianLightingSchema.addField("typeString", String.class);
            oldVersion++;
        }
        if (oldVersion == 58) {
            RealmObjectSchema circadianTLVSchema = schema.get("CircadianTLV");
            circadianTLVSchema.addField("daylightColor", int.class);
            circadianTLVSchema.addField("morningColor", int.class);
            circadianTLVSchema.addField("eveningColor", int.class);
            RealmObjectSchema circadianLightingSchema = schema.get("CircadianLighting");
            circadianLightingSchema.addField("timezone", String.class);
            circadianLightingSchema.addField("longitude", float.class);
            circadianLightingSchema.addField("latitude", float.class);
            // Removing location and adding it back under the same name turns it from required into
            // nullable; any stored location strings are dropped and read as null afterwards.
            circadianLightingSchema.removeField("location");
            circadianLightingSchema.addField("location", String.class);
            oldVersion++;
        }
        if (oldVersion == 59) {
            // The try lets migration continue when Action already has a basicAnimation field:
            // addRealmObjectField throws IllegalArgumentException in that case and only a log line
            // is written.
            try {
                RealmObjectSchema actionSchema = schema.get("Action");
                actionSchema.addRealmObjectField("basicAnimation", schema.get("BasicAnimation"));
            } catch (IllegalArgumentException e) {
                // The field already exists and we can safely ignore this.
                Log.e(TAG, "Already have that migration");
            }
            oldVersion++;
        }
        if (oldVersion == 60) {
            try {
                RealmObjectSchema accessorySchema = schema.get("Accessory");
                // byte[] makes this a binary column, which reads null on existing accessories.
                accessorySchema.addField("homeSyncAuthenticationToken", byte[].class);
            } catch (IllegalArgumentException e) {
                // The field already exists and we can safely ignore this.
                Log.e(TAG, "Already have that migration");
            }
            oldVersion++;
        }
        if (oldVersion == 61) {
            JalnerelLog.d(TAG, "Applying 56 to 57 migration");
            RealmObjectSchema paletteSchema = schema.get("Palette");
            // cct starts as a single int here and is replaced by an Integer list in the 64 to 65
            // block, which discards these values.
            paletteSchema.addField("cct", int.class);
            oldVersion++;
        }
        if (oldVersion == 62) {
            // SimpleScene links to Palette but records its accessory only as the string
            // accessoryUuid, not as a link.
            schema.create("SimpleScene");
            RealmObjectSchema simpleSceneSchema = schema.get("SimpleScene");
            simpleSceneSchema.addField("uuid", String.class, FieldAttribute.PRIMARY_KEY);
            simpleSceneSchema.addField("sceneId", int.class);
            simpleSceneSchema.addField("accessoryUuid", String.class);
            simpleSceneSchema.addField("isFavorite", boolean.class);
            simpleSceneSchema.addField("name", String.class);
            simpleSceneSchema.addRealmObjectField("palette", schema.get("Palette"));
            simpleSceneSchema.addField("order", int.class);
            simpleSceneSchema.addField("loop", boolean.class);
            simpleSceneSchema.addField("backgroundProbability", int.class);
            simpleSceneSchema.addField("effectType", String.class);
            simpleSceneSchema.addField("transitTime", int.class);
            simpleSceneSchema.addField("waitTime", int.class);
            oldVersion++;
        }
        if (oldVersion == 63) {
            RealmObjectSchema actionSchema = schema.get("Action");
            // Action can now point at one SimpleScene, created in the previous block.
            actionSchema.addRealmObjectField("simpleScene", schema.get("SimpleScene"));
            oldVersion++;
        }
        if (oldVersion == 64) {
            RealmObjectSchema paletteSchema = schema.get("Palette");
            // Same name, new type: the int cct column and its values are dropped and an empty
            // Integer list takes its place.
            paletteSchema.removeField("cct");
            paletteSchema.addRealmListField("cct", Integer.class);

            RealmObjectSchema simpleSceneSchema = schema.get("SimpleScene");
            // sceneId becomes a nullable Integer; its old int values are discarded, so existing
            // scenes read null.
            simpleSceneSchema.removeField("sceneId");
            simpleSceneSchema.addField("sceneId", Integer.class);
            oldVersion++;
        }
        if (oldVersion == 65) {
            // create returns the new schema and every addField returns it again, so the whole
            // ThreadNetwork class is built in one chained expression ending with its link to Home.
            schema.create("ThreadNetwork")
                    .addField("uuid", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("isPrimary", boolean.class)
                    .addField("channel", int.class)
                    .addField("masterKey", byte[].class)
                    .addField("pskc", byte[].class)
                    .addField("panId", byte[].class)
                    .addField("extPanId", byte[].class)
                    .addField("networkName", String.class)
                    .addRealmObjectField("home", schema.get("Home"));
            // Accessory's link to ThreadNetwork can be added only after the class exists.
            schema.get("Accessory").addRealmObjectField("threadNetwork", schema.get("ThreadNetwork"));
            schema.get("ThreadNetwork").addField("updatedAt", Date.class);
            schema.get("ThreadNetwork").addField("deleted", boolean.class);
            // apply stamps each ThreadNetwork row with the time of migration as updatedAt and
            // marks it not deleted.
            schema.get("ThreadNetwork").transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.setDate("updatedAt", new Date());
                    obj.setBoolean("deleted", false);
                }
            });
            // Spelled cloudId here, unlike the cloudID fields added in the 30 to 31 block; queries
            // must use each class's own spelling.
            schema.get("ThreadNetwork").addField("cloudId", String.class);
            oldVersion++;
        }
        if (oldVersion == 66) {
            // provisionAuthToken starts null on existing accessories.
            schema.get("Accessory").addField("provisionAuthToken", String.class);
            oldVersion++;
        }
        //We should set the previous value of rhythmLegacyMode field to 0
        if (oldVersion == 67) {
            // REQUIRED turns the boxed Integer into a non-nullable column, which is why a value is
            // written into each existing row rather than left null.
            schema.get("Accessory")
                    .addField("rhythmLegacyMode", Integer.class, FieldAttribute.REQUIRED)
                    .transform(dynamicRealmObject -> dynamicRealmObject.set("rhythmLegacyMode", 0));
            oldVersion++;
        }
        // The one block that changes data without a schema edit: it queries the migrating Realm
        // directly and deletes the matching rows, so links from other objects to a deleted
        // accessory become null and list entries pointing at it disappear. Accessories marked
        // paired by the 30 to 31 transform are kept.
        if (oldVersion == 68) {
            // Removes all accessories that are stored with isPaired = false.
            realm.where("Accessory")
                    .equalTo("isPaired", false)
                    .findAll()
                    .deleteAllFromRealm();
            // Advancing to 69 lets the last block run in this same call.
            oldVersion++;
        }
        // Final step of the chain, from 69 to 70: direction and segment are ints, so every
        // existing SimpleScene reads 0 for both.
        if (oldVersion == 69) {
            RealmObjectSchema simpleSceneSchema = schema.get("SimpleScene");
            simpleSceneSchema.addField("direction", int.class);
            simpleSceneSchema.addField("segment", int.class);
        }
    }
}
