/*
 * Reads and updates BasicAnimation records in the default Realm, and each method opens its own
 * instance and closes it through use. Reads either return copies taken with copyFromRealm or build
 * a filtered RealmResults query. Writes look an animation up by uuid inside a transaction: delete
 * and toggle use the coroutine transaction, while rename uses the blocking one. Both list methods
 * apply the same accessory rules, one in memory and one in the query.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import kotlin.io.use
import kotlin.math.abs
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.BasicAnimation

object BasicAnimationDAO {

    fun getBasicAnimationCopyFromUUID(basicAnimationUUID: String): BasicAnimation? {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(BasicAnimation::class.java).equalTo("uuid", basicAnimationUUID).findFirst()?.let {
                // The copy is detached from the instance, so it stays readable after use closes
                // the Realm.
                realm.copyFromRealm(it)
            }
        }
    }

    fun getAllBasicAnimationsCopy(accessory: Accessory? = null): MutableList<BasicAnimation> {
        return Realm.getDefaultInstance().use { realm ->
            val queryResult = realm.where(BasicAnimation::class.java).findAll()
            val animations = realm.copyFromRealm(queryResult).toMutableList()

            accessory?.let {
                if (it.isElements) {
                    // Elements accessories drop the default basic animations by exact name, and
                    // also any temperature outside 1500..4000, keeping both ends. Other
                    // accessories drop the default Elements animations instead.
                    animations.removeIf { it.name in Constants.DEFAULT_BASIC_ANIMATIONS.map { it.name!! } }
                    animations.removeIf { it.temperature <1500 || it.temperature >4000 }
                } else animations.removeIf { it.name in Constants.DEFAULT_ELEMENTS_BASIC_ANIMATIONS.map { it.name!! } }
            }

            animations
        }
    }

    fun getAllBasicAnimationsRealmResult(
        searchString: String? = null,
        accessory: Accessory? = null
    ): RealmResults<BasicAnimation> {
        return Realm.getDefaultInstance().use { realm ->
            var query: RealmQuery<BasicAnimation> = realm.where(BasicAnimation::class.java)
            // The search is a trimmed substring match that ignores case, and a null search adds no
            // filter.
            searchString?.let { query = query.contains("name", it.trim(), Case.INSENSITIVE) }
            accessory?.let {
                if (accessory.isElements) {
                    // Unlike the in-memory version, names here are excluded ignoring case.
                    query = query.not().`in`(
                        "name",
                        Constants.DEFAULT_BASIC_ANIMATIONS.map { basicAnimation -> basicAnimation.name!! }
                            .toTypedArray(),
                        Case.INSENSITIVE
                    )
                    // The between filter is inclusive, so 1500 and 4000 both pass, as they do in
                    // the copy-based filter.
                    query = query.between("temperature", 1500f, 4000f)
                } else {
                    query = query.not().`in`(
                        "name",
                        Constants.DEFAULT_ELEMENTS_BASIC_ANIMATIONS.map { basicAnimation -> basicAnimation.name!! }
                            .toTypedArray(),
                        Case.INSENSITIVE
                    )
                }
            }
            query.findAll()
        }
    }


    /**
     * The match is exact and case-sensitive, and the method returns true only when no record has
     * this name.
     */
    fun isNameUnique(name: String): Boolean {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(BasicAnimation::class.java).equalTo("name", name).findAll()
                .isEmpty()
        }
    }

    suspend fun deleteBasicAnimation(uuid: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine { asyncRealm ->
                asyncRealm.where(BasicAnimation::class.java).equalTo("uuid", uuid).findFirst()
                    ?.let { basicAnimation ->
                        basicAnimation.palette?.deleteFromRealm()
                        // The palette is deleted first because fields of a deleted object can no
                        // longer be read. An unknown uuid changes nothing.
                        basicAnimation.deleteFromRealm()
                    }
            }
        }
    }

    /**
     * Flips isFav on the matching record, and an unknown uuid is a no-op.
     */
    suspend fun toggleFav(uuid: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine { asyncRealm ->
                asyncRealm.where(BasicAnimation::class.java).equalTo("uuid", uuid).findFirst()
                    ?.let { basicAnimation ->
                        basicAnimation.isFav = !basicAnimation.isFav
                    }
            }
        }
    }


    fun renameAndSave(uuid: String, name: String) {
        return Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // An unknown uuid makes the safe call skip the assignment, and nothing is written.
                it.where(BasicAnimation::class.java).equalTo("uuid", uuid).findFirst()?.name =
                    name
            }
        }
    }

    /**
     * Return the first basic animation whose first hue and saturation are within 2 of the given ones,
     * otherwise the first one with a non-zero temperature within mired range of the given temperature.
     */
    fun getBasicAnimationCopy(hue: Int, saturation: Int, temperature: Int): BasicAnimation? {
        // For example, hue 100 and saturation 50 match a palette whose first hue is 98..102 and
        // whose first saturation is 48..52. Animations without a palette or with empty lists are
        // skipped. The fallback loads the list again.
        return getAllBasicAnimationsCopy().firstOrNull {
            val animHue = it.palette?.hue?.firstOrNull()
            val animSaturation = it.palette?.saturation?.firstOrNull()

            if (animHue == null || animSaturation == null) false
            else animHue in hue - 2..hue + 2 && animSaturation in saturation - 2..saturation + 2
        } ?: getAllBasicAnimationsCopy()
            .firstOrNull { it.temperature != 0f && withinMiredRange(it.temperature.toInt(), temperature) }
    }

    private fun withinMiredRange(t1: Int, t2: Int): Boolean {
        // The comparison is strict, so with 2700 requested, stored temperatures 2664..2736
        // (truncated to Int) pass and 2737 fails.
        return abs(t1 - t2) < 37
    }
}
