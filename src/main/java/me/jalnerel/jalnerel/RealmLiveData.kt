package me.jalnerel.jalnerel

import androidx.lifecycle.LiveData
import io.realm.RealmChangeListener
import io.realm.RealmModel
import io.realm.RealmResults

/**
 * LiveData over live Realm results: holds the results and posts them again after each commit that changes
 * them, while it has active observers, and when it becomes active again (what changed meanwhile reached no listener).
 */
class RealmLiveData<T : RealmModel>(private val results: RealmResults<T>) : LiveData<List<T>>(results) {
    private val listener = RealmChangeListener<RealmResults<T>> { postValue(it) }

    override fun onActive() {
        results.addChangeListener(listener)
        postValue(results)
    }

    override fun onInactive() {
        results.removeChangeListener(listener)
    }
}
