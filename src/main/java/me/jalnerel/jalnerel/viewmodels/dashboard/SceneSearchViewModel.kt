package me.jalnerel.jalnerel.viewmodels.dashboard

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/**
 * Holds the search text and the selected search category as observable LiveData. The category
 * starts as color.
 */
class SceneSearchViewModel(application: Application) : AndroidViewModel(application) {

    val searchString = MutableLiveData<String>("")
    val searchType = MutableLiveData<Int>(SEARCH_TYPE_COLOR)

    companion object {
        const val TAG: String = "SceneSearchViewModel"

        // These are the values meant for searchType. Nothing here checks that a value set on it is
        // one of them.
        const val SEARCH_TYPE_COLOR = 0
        const val SEARCH_TYPE_RHYTHM = 1
        const val SEARCH_TYPE_INTERACTIVE = 2
        const val SEARCH_TYPE_PLAYLIST = 3
    }
}
