/*
 * Exposes the ScheduleSet records of the current home as RealmLiveData, read through a Realm
 * instance opened with the view model.
 */
package me.jalnerel.jalnerel.viewmodels.schedule

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import io.realm.Realm

import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.RealmLiveData
import me.jalnerel.jalnerel.models.ScheduleSet
import me.jalnerel.jalnerel.models.dao.HomeDAO

class ScheduleListViewModel(application: Application): AndroidViewModel(application) {
    val realm: Realm = Realm.getDefaultInstance()
    val schedules: RealmLiveData<ScheduleSet> =  realm.where(ScheduleSet::class.java).equalTo("home.uuid", HomeDAO.currentHomeID())
            .findAll().asLiveData()

    override fun onCleared() {
        // Closed only here, since the live query results need this instance open until the view
        // model is cleared.
        realm.close()
        super.onCleared()
    }
}
