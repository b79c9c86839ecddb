package me.jalnerel.jalnerel

import androidx.lifecycle.LiveData
import io.realm.RealmChangeListener
import io.realm.RealmObject

/**
 * LiveData over one managed Realm object: posts the object again after each commit that changes it, while it
 * has active observers.
 */
class RealmLiveObject<T : RealmObject>(private val obj: T) : LiveData<T>(obj) {
    private val listener = RealmChangeListener<T> { postValue(it) }

    override fun onActive() {
        obj.addChangeListener(listener)
    }

    override fun onInactive() {
        obj.removeChangeListener(listener)
    }
}
