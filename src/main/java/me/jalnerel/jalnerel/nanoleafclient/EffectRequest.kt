/*
 * Wraps a callback-style Retrofit client for browsing, searching, fetching, downloading and
 * uploading effects and playlists, resolving the client from Koin on every call through
 * get<JalnerelNetworking>().call(). The three listing functions turn a callback request into a
 * suspend function with suspendCoroutine: they resume with the response's data list or throw the
 * RetrofitError. The remaining methods hand their results to a Callback supplied by the caller.
 * The nested enums supply the wire strings for sort, filter and item type through toString.
 * saveEffects stores fetched effects in Realm after setting fields on their palettes.
 */
package me.jalnerel.jalnerel.nanoleafclient

import android.util.Log

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import io.realm.Realm

import java.io.IOException
import java.util.Scanner

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.TagCategory
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.EffectUploadRequest
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.SearchRequest
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.DiscoverItemResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.TagsResponse

import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Keeps no state of its own; KoinComponent is what lets the bare get<JalnerelNetworking>() calls
 * resolve the networking client.
 */
class EffectRequest : KoinComponent {

    /**
     * toString gives the value sent as the sort field, e.g. TOP sends "top"; equalsName compares
     * against that value, so TOP.equalsName("top") is true but TOP.equalsName("TOP") is false.
     */
    enum class EffectSort(private val sort : String) {
        TOP("top"),
        RECENT("recent"),
        NONE("none");

        fun equalsName(otherName: String): Boolean {
            return sort == otherName
        }

        override fun toString(): String {
            return this.sort
        }
    }

    /**
     * Sent as the filter field through toString; the wire value can differ from the constant's
     * name, as MOTIONS sends "plugin".
     */
    enum class EffectFilter(private val filter : String) {
        NEW_AURORA_MODES("new_aurora_modes"),
        MOTIONS("plugin"),
        /**
         * Matches "author", not "JALNEREL".
         */
        JALNEREL("author"),
        NONE("none");

        fun equalsName(otherName: String): Boolean {
            return filter == otherName
        }

        override fun toString(): String {
            return this.filter
        }
    }

    /**
     * Used only by getFeaturedItems, which sends the chosen value inside a one-element array.
     */
    enum class TypeFilter(private val filter: String) {
        SCENES("scenes"),
        PLAYLISTS("playlists");

        fun equalsName(otherName: String): Boolean {
            return filter == otherName
        }

        override fun toString(): String {
            return this.filter
        }
    }

    companion object {
        private const val TAG = "EffectRequest"
        /**
         * Default page sizes, used only when a caller passes no itemSize.
         */
        const val PHONE_PAGE_SIZE = 10
        const val TABLET_PAGE_SIZE = 20

        /**
         * A null list resumes with an empty list without opening Realm. Every effect must have a
         * non-null uuid, or the !! below throws before anything is stored. On success it resumes
         * with the same list that was passed in.
         */
        suspend fun saveEffects(effects: List<Effect>?): List<Effect> = suspendCoroutine { continuation ->
                if (effects == null) {
                    continuation.resume(emptyList())
                    return@suspendCoroutine
                }

                for (effect in effects) {
                    // For example, an effect with uuid "abc" gets a palette uuid of
                    // "abceffectPalette"; effects without a palette are left unchanged.
                    effect.palette?.uuid = effect.uuid!! + "effectPalette"
                    effect.palette?.cameFromAurora = true
                }

                // The transaction runs asynchronously, so the coroutine stays suspended until
                // OnSuccess or OnError fires; a Realm error surfaces as an exception from this
                // suspend call.
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransactionAsync(Realm.Transaction { realm ->
                        realm.copyFromRealm(realm.copyToRealmOrUpdate(effects))
                    }, Realm.Transaction.OnSuccess {
                        continuation.resume(effects)
                    },
                            Realm.Transaction.OnError { error ->
                                continuation.resumeWithException(error)
                            })
                }
            }
    }

    /**
     * Lists items from the getPlaylists endpoint and returns the raw JSON objects. A blank search
     * is sent as no query, and colorType values go as their string forms.
     */
    suspend fun getPlaylist(
            page: Int,
            sort: EffectSort,
            filter: EffectFilter,
            effectType: Effect.EffectType,
            searchString: String = "",
            tags: List<String> = emptyList(),
            itemSize: Int? = null,
            colorType: List<Effect.ColorType>? = null,
            isTablet: Boolean
    ) : List<JsonObject>? = suspendCoroutine{ continuation ->
        val callback = object : Callback<DiscoverItemResponse> {
            // Resumes with null, not an empty list, when the response has no body, so callers must
            // handle both.
            override fun success(itemContainer: DiscoverItemResponse?, response: Response) {
                continuation.resume(itemContainer?.data)
            }

            // The RetrofitError is logged and then thrown from the suspension point in the caller.
            override fun failure(error: RetrofitError) {
                Log.e(TAG, "Failed to get effects from server ", error)
                continuation.resumeWithException(error)
            }
        }
        // A whitespace-only string counts as blank, so "  " is sent as no search at all.
        val isSearchRequest = !searchString.isBlank()
        val searchQueryStr = if (isSearchRequest) searchString else null
        // Exactly one of these two strings is non-null: INTERACTIVE goes in the interactive field
        // and any other type goes in the non-interactive field.
        val interactiveStr = if (effectType == Effect.EffectType.INTERACTIVE) Effect.EffectType.INTERACTIVE.toString() else null
        val nonInteractiveStr = if (effectType == Effect.EffectType.INTERACTIVE) null else effectType.toString()
        // For example, itemSize null with isTablet true gives 20, with isTablet false gives 10,
        // and itemSize 5 gives 5 on either device.
        val effectSize = itemSize ?: if (isTablet) TABLET_PAGE_SIZE else PHONE_PAGE_SIZE
        // Tags are only sent when there is no text search
        if (searchQueryStr.isNullOrBlank() || tags.isEmpty()) {
            // Also taken when a search is present but tags is empty, so an empty list is sent then
            // rather than null.
            this.get<JalnerelNetworking>().call().getPlaylists(SearchRequest(page, searchQueryStr, tags, sort.toString(),
                    filter.toString(), nonInteractiveStr, interactiveStr, effectSize, colorType?.map { it.toString() }), callback)
        } else {
            // Reached only when there is both a non-blank search and at least one tag, e.g. "fire"
            // with ["warm"]; the query is kept and the tags are sent as null.
            this.get<JalnerelNetworking>().call().getPlaylists(SearchRequest(page, searchQueryStr, null,  sort.toString(),
                    filter.toString(), nonInteractiveStr, interactiveStr, effectSize, colorType?.map { it.toString() }), callback)
        }
    }

    /**
     * Same request shaping as getPlaylist, but it calls the featured-items endpoint with
     * positional arguments, sends no colorType and no interactive or non-interactive fields, and
     * wraps typeFilter in a one-element array.
     */
    suspend fun getFeaturedItems(
            page: Int,
            sort: EffectSort,
            effectFilter: EffectFilter,
            typeFilter: TypeFilter,
            effectType: Effect.EffectType,
            searchString: String = "",
            tags: List<String> = emptyList(),
            itemSize: Int? = null,
            isTablet: Boolean
    ) : List<JsonObject>? = suspendCoroutine { continuation ->
        val callback = object : Callback<DiscoverItemResponse> {
            override fun success(itemContainer: DiscoverItemResponse?, response: Response) {
                continuation.resume(itemContainer?.data)
            }

            override fun failure(error: RetrofitError) {
                Log.e(TAG, "Failed to get effects from server ", error)
                continuation.resumeWithException(error)
            }
        }
        // Same rule as the other listings: a blank or whitespace-only search becomes a null query.
        val searchQueryStr = if (searchString.isBlank()) null else searchString
        val effectSize = itemSize ?: if (isTablet) TABLET_PAGE_SIZE else PHONE_PAGE_SIZE
        // Tags are only sent when there is no text search
        if (searchQueryStr.isNullOrBlank() || tags.isEmpty()) {
            this.get<JalnerelNetworking>().call().getFeaturedItems(page, searchQueryStr, tags, sort.toString(),
                    effectFilter.toString(), arrayOf(typeFilter.toString()), effectSize, callback)
        } else {
            this.get<JalnerelNetworking>().call().getFeaturedItems(page, searchQueryStr, null,  sort.toString(),
                    effectFilter.toString(), arrayOf(typeFilter.toString()), effectSize, callback)
        }
    }

    /**
     * Same request shaping as getPlaylist, but it targets the searchEffects endpoint, and
     * searchString and tags have no defaults.
     */
    suspend fun getEffects(
            page: Int,
            sort: EffectSort,
            filter: EffectFilter,
            effectType: Effect.EffectType,
            searchString: String,
            tags: List<String>,
            itemSize: Int? = null,
            colorType: List<Effect.ColorType>? = null,
            isTablet : Boolean
    ) : List<JsonObject>? = suspendCoroutine { continuation ->
        val callback = object : Callback<DiscoverItemResponse> {
            override fun success(itemContainer: DiscoverItemResponse?, response: Response) {
                continuation.resume(itemContainer?.data)
            }

            override fun failure(error: RetrofitError) {
                Log.e(TAG, "Failed to get effects from server ", error)
                continuation.resumeWithException(error)
            }
        }
        val isSearchRequest = !searchString.isBlank()
        val searchQueryStr = if (isSearchRequest) searchString else null
        val interactiveStr = if (effectType == Effect.EffectType.INTERACTIVE) Effect.EffectType.INTERACTIVE.toString() else null
        val nonInteractiveStr = if (effectType == Effect.EffectType.INTERACTIVE) null else effectType.toString()
        val effectSize = itemSize ?: if (isTablet) TABLET_PAGE_SIZE else PHONE_PAGE_SIZE
        // Tags are only sent when there is no text search
        if (searchQueryStr.isNullOrBlank() || tags.isEmpty()) {
            this.get<JalnerelNetworking>().call().searchEffects(SearchRequest(page, searchQueryStr, tags, sort.toString(),
                    filter.toString(), nonInteractiveStr, interactiveStr, effectSize, colorType?.map { it.toString() }), callback)
        } else {
            this.get<JalnerelNetworking>().call().searchEffects(SearchRequest(page, searchQueryStr, null,  sort.toString(),
                    filter.toString(), nonInteractiveStr, interactiveStr, effectSize, colorType?.map { it.toString() }), callback)
        }
    }

    /**
     * Does nothing at all when the effect has no key; the callback is never invoked in that case.
     */
    fun getAnimation(effect: Effect, callback: Callback<Animation>?) {
        val calls = this.get<JalnerelNetworking>().call()
        val key = effect.key
        if (key != null) {
            // The body is requested as a raw Response so it can be read as text here and parsed
            // with org.json rather than through a converter.
            calls.getAnimation(key, object : Callback<Response> {
                override fun success(animationData: Response?, response: Response) {
                    try {
                        // A null body calls neither success nor failure on the callback.
                        animationData?.body?.`in`()?.let {
                            // "\\A" makes the scanner read the whole stream as one token
                            Scanner(it).useDelimiter("\\A").let { scanner ->
                                val animationString = if (scanner.hasNext()) scanner.next() else ""
                                JalnerelLog.d(TAG, "Animation String: $animationString")
                                val animation = Animation(JSONObject(animationString), null)
                                callback?.success(animation, response)
                            }
                        }
                    } catch (e: IOException) {
                        Log.e(TAG, "IO Error ", e)
                    } catch (e: JSONException) {
                        Log.e(TAG, "Json Error ", e)
                        // A parse error is wrapped as an unexpected error for the request URL, so
                        // callers see every failure as a RetrofitError.
                        callback?.failure(RetrofitError.unexpectedError(response.url, e))
                    }
                }

                override fun failure(error: RetrofitError) {
                    callback?.failure(error)
                }
            })
        }
    }

    /**
     * Reads the raw body as text and parses it with Gson. Gson parse errors reach the callback as
     * failures, while IO errors and JSONException are only logged.
     */
    fun getPlaylistDetail(playlistUUID: String, callback: Callback<Playlist>?) {
        this.get<JalnerelNetworking>().call().getPlaylist(playlistUUID, object : Callback<Response> {
            override fun success(playlistData: Response?, response: Response) {
                try {
                    playlistData?.body?.`in`()?.let {
                        // "\\A" makes the scanner read the whole stream as one token
                        Scanner(it).useDelimiter("\\A").let { scanner ->
                            val playlistString = if (scanner.hasNext()) scanner.next() else ""
                            JalnerelLog.d(TAG, "Playlist String: $playlistString")
                            val jParser = JsonParser()
                            // asJsonObject throws IllegalStateException when the top-level JSON is
                            // an array or a primitive; that exception is caught below and reported
                            // as a failure.
                            val jsonObject = jParser.parse(playlistString).asJsonObject
                            val playlist = Playlist(jsonObject)
                            callback?.success(playlist, response)
                        }
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "IO Error ", e)
                } catch (e: JSONException) {
                    Log.e(TAG, "Json Error ", e)
                } catch (e: JsonParseException) {
                    Log.e(TAG, "Json Error ", e)
                    callback?.failure(RetrofitError.unexpectedError(response.url, e))
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "Json Error ", e)
                    callback?.failure(RetrofitError.unexpectedError(response.url, e))
                }
            }

            override fun failure(error: RetrofitError) {
                callback?.failure(error)
            }
        })
    }

    /**
     * Forwards success and failure unchanged to the caller's callback.
     */
    fun downloadPlaylist(uuid: String, callback: Callback<Void>) {
        this.get<JalnerelNetworking>().call().downloadPlaylist(uuid, object : Callback<Void> {
            override fun success(voidRes: Void?, response: Response) {
                callback.success(voidRes, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Forwards success and failure unchanged, like downloadPlaylist.
     */
    fun saveAnimation(uuid: String, callback: Callback<Void>) {
        this.get<JalnerelNetworking>().call().saveAnimation(uuid, object : Callback<Void> {
            override fun success(voidRes: Void?, response: Response) {
                callback.success(voidRes, response)
            }

            override fun failure(error: RetrofitError) {
                callback.failure(error)
            }
        })
    }

    /**
     * Requires a signed-in user: if User.currentUser is null, the !! throws in the caller's thread
     * before any request is sent.
     */
    fun uploadEffect(effect: EffectUploadRequest, callback: Callback<Void>) {
        val currentUser = User.currentUser
        this.get<JalnerelNetworking>().call().uploadEffect(authorizationToken(currentUser!!), effect, object : Callback<Void> {
            override fun success(voidRes: Void?, response: Response) {
                callback.success(voidRes, response)
            }

            override fun failure(error: RetrofitError) {
                Log.e(TAG, "Error uploading effect: ", error)
                callback.failure(error)
            }
        })

    }


    /**
     * Success is called only when both the response and its data are non-null; otherwise neither
     * callback method runs.
     */
    fun getTags(language: String, callback: Callback<List<TagCategory>>?) {
        this.get<JalnerelNetworking>().call().getTags(language, object : Callback<TagsResponse> {
            override fun success(tagResponse: TagsResponse?, response: Response) {
                if (tagResponse != null) {
                    val categories = tagResponse.data
                    if (categories != null) {
                        callback?.success(categories, response)
                    }
                }
            }

            override fun failure(error: RetrofitError) {
                Log.e(TAG, "Error uploading effect: ", error)
                callback?.failure(error)
            }
        })
    }

    private fun authorizationToken(user: User): String {
        // Joins the token type and access token with one space, e.g. "Bearer" and "xyz" give
        // "Bearer xyz".
        return user.tokenType + " " + user.accessToken
    }
}
