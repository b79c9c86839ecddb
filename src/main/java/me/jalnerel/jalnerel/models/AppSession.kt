/*
 * Keeps success and failure counters in one Realm record, which the companion functions always
 * reach as the first AppSession found through the default Realm instance. The two add functions
 * raise the per-session counts in asynchronous transactions and change nothing while no record
 * exists. closeSession creates that record on its first call; on later calls it adds the session
 * counts into the lifetime totals and then zeroes them. isGoodAppSession reads the same record
 * synchronously and judges the ratios.
 */
package me.jalnerel.jalnerel.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.JalnerelLog
import java.util.UUID

open class AppSession : RealmObject() {

    @PrimaryKey
    var uuid: String? = null

    var sessionSuccess = 0

    var sessionFailure = 0

    var lifetimeSuccess = 0

    var lifetimeFailed = 0

    init {
        // Each new instance, including the one closeSession inserts, gets a fresh random key, and
        // its four counters start at zero.
        this.uuid = UUID.randomUUID().toString()
    }

    companion object {

        /**
         * The record is queried again inside let; it is the same first record, so the count goes
         * up by one, for example from 3 to 4.
         */
        fun addSessionSuccess() {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync { _realm ->
                    val appSession = _realm.where(AppSession::class.java).findFirst()
                    appSession?.let { thiz ->
                        thiz.sessionSuccess = 1 + (_realm.where(AppSession::class.java).findFirst()?.sessionSuccess ?: 0)
                    }
                }
            }
        }

        fun addSessionFail() {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync { _realm ->
                    val appSession = _realm.where(AppSession::class.java).findFirst()
                    appSession?.let { thiz ->
                        thiz.sessionFailure = 1 + (_realm.where(AppSession::class.java).findFirst()?.sessionFailure ?: 0)
                    }
                }
            }
        }

        /**
         * The lifetime sums must run before the session counts are reset, or zero would be added.
         * For example, lifetimeSuccess 10 with sessionSuccess 4 becomes 14, and sessionSuccess
         * becomes 0.
         */
        fun closeSession() {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync { _realm ->
                    if(_realm.where(AppSession::class.java).findFirst() == null) {
                        _realm.copyToRealmOrUpdate(AppSession())
                    } else {
                        _realm.where(AppSession::class.java).findFirst()?.let { thiz ->
                            thiz.lifetimeSuccess = (_realm.where(AppSession::class.java).findFirst()?.lifetimeSuccess ?: 0) + (_realm.where(AppSession::class.java).findFirst()?.sessionSuccess ?: 0)
                        }
                        _realm.where(AppSession::class.java).findFirst()?.let { thiz ->
                            thiz.lifetimeFailed = (_realm.where(AppSession::class.java).findFirst()?.lifetimeFailed ?: 0) + (_realm.where(AppSession::class.java).findFirst()?.sessionFailure ?: 0)
                        }
                        _realm.where(AppSession::class.java).findFirst()?.let { thiz ->
                            thiz.sessionSuccess = 0
                        }
                        _realm.where(AppSession::class.java).findFirst()?.let { thiz ->
                            thiz.sessionFailure = 0
                        }
                        JalnerelLog.d("AppSession", "lifetime stats: Success: ${_realm.where(AppSession::class.java).findFirst()?.lifetimeSuccess} Failed: ${_realm.where(AppSession::class.java).findFirst()?.lifetimeFailed}")
                    }
                }
            }
        }

        /**
         * The method returns false when there is no record. Because lifetimeSuccess must be above
         * zero, it also stays false until some closeSession has folded successes into the totals.
         * For example, sessionSuccess 21 with sessionFailure 1 passes, since 21 > 20 and 21 > 5.
         */
        fun isGoodAppSession(): Boolean {
            return Realm.getDefaultInstance().use { it ->
                val session = it.where(AppSession::class.java).findFirst()

                session?.let {
                    // successes must outnumber failures more than 20 times, this session and over the lifetime
                    if(it.sessionSuccess > it.sessionFailure * 20 &&
                            it.lifetimeSuccess > it.lifetimeFailed * 20
                    ) {
                        // and this session must have more than 5 successes
                        if (it.sessionSuccess > 5) {
                            return@use true
                        }
                    }
                }
                return@use false
            }
        }

    }
}
