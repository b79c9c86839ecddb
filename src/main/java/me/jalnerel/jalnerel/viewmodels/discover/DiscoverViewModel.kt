/*
 * Pages two lists of JSON items for a discover screen, a featured list and a main list, by
 * fetching from EffectRequest in viewModelScope coroutines and publishing results through
 * LiveData. Each list has its own page counter, last-page flag, backing list and job. A reset call
 * cancels that list's running job, restarts at page 1 and clears the LiveData before fetching. A
 * non-reset call does nothing while the previous job runs or after the last page. typeTab picks
 * scenes or playlists for both lists, and sortTab sets the order of the main list only.
 */
package me.jalnerel.jalnerel.viewmodels.discover

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.nanoleafclient.EffectRequest
import retrofit.RetrofitError

class DiscoverViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val TYPE_TAB_SCENES = 0
        const val TYPE_TAB_PLAYLISTS = 1
        const val SORT_TAB_POPULAR = 0
        const val SORT_TAB_RECENT = 1
        const val TAG = "DiscoverViewModel"
    }

    /**
     * typeTab and sortTab are read only when a fetch runs, and nothing in this class observes
     * them.
     */
    var typeTab = MutableLiveData(TYPE_TAB_SCENES)
    var sortTab = MutableLiveData(SORT_TAB_POPULAR)
    var numberOfPreviewingDevices = MutableLiveData(0)

    var featuredLastPage = false
    var mainLastPage = false
    var getFeaturedListJob: Job? = null
    var getMainListJob: Job? = null

    private var featuredItemList: MutableList<JsonObject> = mutableListOf()
    private var mainItemList: MutableList<JsonObject> = mutableListOf()
    /**
     * Until a reset sets an empty list, each LiveData's value is the same object as its backing
     * list, and later pages are posted as that same mutated list.
     */
    val featuredList = MutableLiveData<List<JsonObject>>(featuredItemList)
    val mainList = MutableLiveData<List<JsonObject>>(mainItemList)
    var isInternetAvailable = MutableLiveData(true)
    val isLoadingFeatured = MutableLiveData(false)
    val isLoadingMain = MutableLiveData(false)
    var featuredCurrentPage = 1
    var mainCurrentPage = 1

    fun getFeaturedList(context: Context?, reset: Boolean) {
        if (reset) {
            getFeaturedListJob?.run {
                if (!isCompleted) {
                    cancel()
                }
            }

            featuredCurrentPage = 1
            featuredLastPage = false
            featuredList.value = emptyList()
        } else {
            // This compares to false so that a null job, before the first call, lets the fetch go
            // ahead.
            if (getFeaturedListJob?.isCompleted == false) {
                // a request is still running
                return
            }
        }

        if (featuredLastPage) {
            return
        }

        isLoadingFeatured.value = true

        val typeFilter = if (typeTab.value == TYPE_TAB_PLAYLISTS)
            EffectRequest.TypeFilter.PLAYLISTS
        else EffectRequest.TypeFilter.SCENES

        getFeaturedListJob = viewModelScope.launch {
            try {
                // A null context, or a missing resource path through it, sends isTablet as false.
                val list = EffectRequest().getFeaturedItems(featuredCurrentPage,
                        EffectRequest.EffectSort.NONE, EffectRequest.EffectFilter.NONE, typeFilter,
                        Effect.EffectType.NONE, isTablet = context?.resources?.getBoolean(R.bool.isTablet)
                                ?: false)

                // Checked after the request returns, so a job cancelled by a reset does not append
                // a stale page or advance the counter.
                if (isActive) {
                    isInternetAvailable.value = true
                    isLoadingFeatured.value = false

                    // An empty page ends paging, but a null result does not. For example, if page
                    // 3 returns an empty list, featuredLastPage becomes true, the counter moves to
                    // 4, and later non-reset calls stop at the last-page check.
                    if (list?.isEmpty() == true) {
                        featuredLastPage = true
                    }

                    JalnerelLog.d(TAG, "Got new item size of ${list?.size}")

                    if (reset) {
                        JalnerelLog.d(TAG, "Clear List")
                        // The backing list is cleared only here, when the first page of a reset
                        // arrives, not when the reset call starts.
                        featuredItemList.clear()
                    }
                    featuredItemList.addAll(list ?: emptyList())
                    JalnerelLog.d(TAG, "All items size: ${featuredItemList.size}")
                    featuredList.value = featuredItemList

                    featuredCurrentPage++
                }
            } catch (e: RetrofitError) {
                // Any RetrofitError stops paging for this list until the next reset, and only a
                // NETWORK error also marks the internet as unavailable.
                featuredLastPage = true
                isLoadingFeatured.value = false

                if (e.kind == RetrofitError.Kind.NETWORK) {
                    isInternetAvailable.value = false
                }
            }
        }
    }

    fun getMainList(context: Context?, reset: Boolean) {
        if (reset) {
            getMainListJob?.run {
                if (!isCompleted) {
                    cancel()
                }
            }

            mainCurrentPage = 1
            mainLastPage = false
            mainList.value = emptyList()
        } else {
            if (getMainListJob?.isCompleted == false) {
                // a request is still running
                return
            }
        }

        if (mainLastPage) {
            return
        }

        isLoadingMain.value = true
        // The featured list always uses EffectSort.NONE, so the sort tab affects only this list.
        val sort = if (sortTab.value == SORT_TAB_RECENT)
            EffectRequest.EffectSort.RECENT
        else
            EffectRequest.EffectSort.TOP

        getMainListJob = viewModelScope.launch {
            try {
                // Unlike the featured fetch, the type tab is read inside the coroutine. Playlists
                // are requested with EffectType.COLOR, and effects with an empty string and an
                // empty list.
                val list = if (typeTab.value == TYPE_TAB_PLAYLISTS)
                    EffectRequest().getPlaylist(mainCurrentPage, sort, EffectRequest.EffectFilter.NONE, Effect.EffectType.COLOR,
                            isTablet = context?.resources?.getBoolean(R.bool.isTablet)
                            ?: false)
                else
                    EffectRequest().getEffects(mainCurrentPage, sort, EffectRequest.EffectFilter.NONE, Effect.EffectType.NONE, ""
                            , emptyList(), isTablet = context?.resources?.getBoolean(R.bool.isTablet)
                            ?: false)

                if (isActive) {
                    isInternetAvailable.value = true
                    isLoadingMain.value = false

                    if (list?.isEmpty() == true) {
                        mainLastPage = true
                    }

                    JalnerelLog.d(TAG, "Got new item size of ${list?.size}")

                    if (reset) {
                        JalnerelLog.d(TAG, "Clear List")
                        mainItemList.clear()
                    }
                    mainItemList.addAll(list ?: emptyList())
                    JalnerelLog.d(TAG, "All items size: ${mainItemList.size}")
                    mainList.value = mainItemList

                    // The page counter advances only after an active, successful response, so a
                    // failed or cancelled call retries the same page.
                    mainCurrentPage++
                }
            } catch (e: RetrofitError) {
                mainLastPage = true
                isLoadingMain.value = false

                if (e.kind == RetrofitError.Kind.NETWORK) {
                    isInternetAvailable.value = false
                }
            }
        }
    }
}
