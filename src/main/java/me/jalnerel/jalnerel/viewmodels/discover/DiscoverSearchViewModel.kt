/*
 * Fetches pages of effects or playlists through EffectRequest and exposes them as LiveData for a
 * discover search screen. The search criteria sit in LiveData fields and searchTags. getEffects
 * reads them, maps them to request parameters and runs the request in viewModelScope. Each page is
 * appended to a private backing list that itemList publishes, while currentSearchPage and
 * hasLoadedAll track paging. A call with isNewSearch true starts again from page one, and later
 * calls with false fetch the next page.
 */
package me.jalnerel.jalnerel.viewmodels.discover

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.nanoleafclient.EffectRequest
import retrofit.RetrofitError

class DiscoverSearchViewModel(application: Application) : AndroidViewModel(application) {
    val searchString = MutableLiveData("")
    val searchProduct = MutableLiveData(SEARCH_PRODUCT_SHAPE)
    val searchType = MutableLiveData(SEARCH_TYPE_COLOR)
    var searchTags = arrayListOf<String>()
    /**
     * Set when a page comes back empty or a request throws RetrofitError. Calls then return early
     * until a new search resets it.
     */
    var hasLoadedAll = false
    var currentSearchPage = 1

    // Used for pagination
    private var allItemlist = mutableListOf<JsonObject>()
    val sorting = MutableLiveData(EffectRequest.EffectSort.TOP)
    val filter = MutableLiveData<EffectRequest.EffectFilter>()

    val isInternetAvailable = MutableLiveData(true)
    val isLoadingSearch = MutableLiveData(false)
    val itemList = MutableLiveData<List<JsonObject>>(allItemlist)


    /**
     * Context is used only to read the tablet flag, and a null context sends false. Because no
     * in-flight check exists, two quick calls can request the same page.
     */
    fun getEffects(context: Context?, isNewSearch: Boolean) {
        if (isNewSearch) {
            currentSearchPage = 1
            hasLoadedAll = false
            itemList.value = listOf()
        }

        if (hasLoadedAll) return

        isLoadingSearch.value = true

        // SEARCH_TYPE_PLAYLIST falls into the else branch, so a playlist search still sends COLOR
        // as its effect type.
        val effectType = when (searchType.value) {
            SEARCH_TYPE_RHYTHM -> Effect.EffectType.MUSIC
            SEARCH_TYPE_INTERACTIVE -> Effect.EffectType.INTERACTIVE
            else -> Effect.EffectType.COLOR
        }
        // Only the Ember product restricts results to CCT. Every other product code sends both CCT
        // and HSB.
        val colorFilter = if (searchProduct.value == SEARCH_PRODUCT_EMBER) listOf(Effect.ColorType.CCT) else listOf(Effect.ColorType.CCT, Effect.ColorType.HSB)

        viewModelScope.launch {
            try {
                val searchType = this@DiscoverSearchViewModel.searchType.value
                val newItems = if (searchType == SEARCH_TYPE_PLAYLIST) {
                    EffectRequest().getPlaylist(
                        currentSearchPage,
                        sorting.value ?: EffectRequest.EffectSort.NONE,
                        filter.value ?: EffectRequest.EffectFilter.NONE,
                        effectType,
                        searchString.value ?: "",
                        searchTags, null, colorFilter, context?.resources?.getBoolean(R.bool.isTablet) ?: false
                    )
                } else {
                    EffectRequest().getEffects(
                            currentSearchPage,
                            sorting.value ?: EffectRequest.EffectSort.NONE,
                            filter.value ?: EffectRequest.EffectFilter.NONE,
                            effectType,
                            searchString.value ?: "",
                            searchTags, null, colorFilter, context?.resources?.getBoolean(R.bool.isTablet) ?: false
                    )
                }

                isInternetAvailable.value = true
                isLoadingSearch.value = false

                // Only an empty list ends paging. A null result adds nothing, yet it still
                // advances the page.
                if (newItems != null && newItems.isEmpty()) {
                    hasLoadedAll = true
                }

                JalnerelLog.d(TAG, "Got new item size of ${newItems?.size}")
                if (isNewSearch) {
                    JalnerelLog.d(TAG, "Clear List")
                    // The backing list is cleared only once the response arrives. The screen shows
                    // the empty list set at the start of the call meanwhile.
                    allItemlist.clear()
                }
                allItemlist.addAll(newItems ?: listOf())
                JalnerelLog.d(TAG, "All items size: ${allItemlist.size}")
                // The same list instance is assigned on each page.
                itemList.value = allItemlist

                currentSearchPage += 1
            } catch (e: RetrofitError) {
                // Only a NETWORK error marks the internet as unavailable, but every RetrofitError
                // stops paging.
                hasLoadedAll = true
                isLoadingSearch.value = false
                if (e.kind == RetrofitError.Kind.NETWORK) {
                    isInternetAvailable.value = false
                }
            }
        }
    }

    companion object {
        /**
         * Of these product codes, only EMBER changes the request.
         */
        const val SEARCH_PRODUCT_SHAPE = 0;
        const val SEARCH_PRODUCT_EMBER = 1;
        const val SEARCH_PRODUCT_CANVAS = 2;
        const val SEARCH_PRODUCT_LIGHT_PANEL = 3;
        const val SEARCH_PRODUCT_LINES = 4;

        const val SEARCH_TYPE_COLOR = 0;
        const val SEARCH_TYPE_RHYTHM = 1;
        const val SEARCH_TYPE_INTERACTIVE = 2;
        const val SEARCH_TYPE_PLAYLIST = 3;
        const val TAG = "DiscoverSearchViewModel"
    }
}
