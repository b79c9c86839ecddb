/*
 * Declares the cloud REST API as a Retrofit 1 interface: each annotation gives the HTTP verb and a
 * path relative to the endpoint of the RestAdapter that builds the implementation, and the final
 * Callback parameter makes every call asynchronous with no return value. Methods cover effects and
 * scenes, playlists, accounts and login, user devices, and home sync; calls that touch the user's
 * data pass an access token in the Authorization header. Non-2xx replies reach the callback's
 * failure method, and Callback<Void> methods only signal success or failure.
 */
package me.jalnerel.jalnerel.nanoleafclient

import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.AccessTokenReturn
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.EffectUploadRequest
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.HomeSyncRequest
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.SearchRequest
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.UpdateInformation
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.DiscoverItemResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.DiscoveredDeviceResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.EffectsContainerResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.MotionsResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.PlaylistResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.ProvisionedDevicesResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.SceneIdentifiersResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.TagsResponse
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.VersionResponse

import retrofit.Callback
import retrofit.client.Response
import retrofit.http.Body
import retrofit.http.GET
import retrofit.http.Header
import retrofit.http.POST
import retrofit.http.PUT
import retrofit.http.Path
import retrofit.http.Query
import retrofit.http.Streaming

interface UserCalls {

    /**
     * Posts lists of serial numbers keyed by string and receives a map of string keys to Long
     * values.
     */
    @POST("/v2/recency")
    fun lastTimeSync(@Header("Authorization") authorization: String,
                     @Body serials: Map<String, List<String>>,
                     callback: Callback<Map<String, Long>>)

    @Streaming
    @GET("/v2/playlist/download/{key}")
    fun getPlaylist(@Path("key") effectKey: String, callback: Callback<Response>)

    @GET("/v1/scenes/download/{id}")
    fun getFeaturedScene(@Path("id") sceneId: String, callback: Callback<Animation>)

    @GET("/v1/version/android")
    fun getVersion(callback: Callback<VersionResponse>)

    @GET("/v1/scenes/featured")
    fun getFeaturedSceneIdentifiers(callback: Callback<SceneIdentifiersResponse>)

    @GET("/v1/effects/download/{effect_id}")
    fun downloadEffect(@Path("effect_id") effectID: String, callback: Callback<Response>)

    /**
     * Shares its path with the shorter getPlaylists overload below; Kotlin tells them apart by
     * parameters, and this one adds query filters and decodes PlaylistResponse.
     */
    @POST("/v2/playlist/discover")
    fun getPlaylists(@Query("type") type: String, @Query("query") query: String, @Body searchRequest: SearchRequest, @Query("features") feature: String, @Query("sort") sort: String, @Query("filter") filter: String, @Query("items") items: Int, callback: Callback<PlaylistResponse>)

    /**
     * A null query or tags value leaves that parameter out of the URL; list and array values
     * become one repeated parameter per element, e.g. tags ["a","b"] gives tags=a&tags=b.
     */
    @GET("/v2/items/getFeatured")
    fun getFeaturedItems(@Query("page") page: Int, @Query("query") query: String?, @Query("tags") tags: List<String>?, @Query("sort") sort: String, @Query("filter") effectFilter: String, @Query("segment") typeFilters: Array<String>, @Query("items") items: Int, callback: Callback<DiscoverItemResponse>)

    @GET("/v1/effects/recent")
    fun getRecentEffects(@Query("page") page: Int, @Query("type") type: String, @Query("features") feature: String, @Query("items") items: Int, callback: Callback<EffectsContainerResponse>)

    @GET("/v1/effects/plugin")
    fun getNewAuroraModes(@Query("page") page: Int, @Query("type") type: String, @Query("features") feature: String, @Query("items") items: Int, callback: Callback<EffectsContainerResponse>)

    @GET("/v1/effects/author")
    fun getJalnerelFeaturedEffects(@Query("page") page: Int, @Query("type") type: String, @Query("features") feature: String, @Query("items") items: Int, callback: Callback<EffectsContainerResponse>)

    /**
     * Two searchEffects overloads hit the same path: this one has no paging and decodes
     * DiscoverItemResponse, the other adds page and items and decodes EffectsContainerResponse.
     */
    @POST("/v1/effects/search")
    fun searchEffects(@Body searchRequest: SearchRequest, callback: Callback<DiscoverItemResponse>)

    @POST("/v2/playlist/discover")
    fun getPlaylists(@Body searchRequest: SearchRequest, callback: Callback<DiscoverItemResponse>)

    @POST("/v1/effects/search")
    fun searchEffects(@Query("page") page: Int, @Body searchRequest: SearchRequest, @Query("items") items: Int, callback: Callback<EffectsContainerResponse>)

    @GET("/v1/effects/top")
    fun getTopEffects(@Query("page") page: Int, @Query("type") type: String, @Query("features") feature: String, @Query("items") items: Int, callback: Callback<EffectsContainerResponse>)

    @Streaming
    @GET("/v1/effects/download/{key}")
    fun getAnimation(@Path("key") effectKey: String, callback: Callback<Response>)

    @PUT("/v1/effects/save/{uuid}")
    fun saveAnimation(@Path("uuid") effectUuid: String, callback: Callback<Void>)

    @GET("/v1/effects/tagstranslated")
    fun getTags(@Query("language") language: String, callback: Callback<TagsResponse>)

    /**
     * The authorization value is sent as the header exactly as given; the body is a map of string
     * options.
     */
    @POST("/v1/user/devices/delete")
    fun deleteDevice(@Header("Authorization") authorization: String, @Body options: Map<String, String>, callback: Callback<Void>)

    @POST("/v1/user/devices/new")
    fun addDevice(@Header("Authorization") authorization: String, @Body options: Map<String, String>, callback: Callback<Void>)

    @GET("/v1/user/profile")
    fun getAccountInfo(@Header("Authorization") authorization: String, callback: Callback<User>)

    @GET("/v2/user/devices")
    fun getProvisionedDevices(@Header("Authorization") authorization: String, callback: Callback<ProvisionedDevicesResponse>)

    @POST("/v1/users/local/create")
    fun signUp(@Body options: Map<String, String>, callback: Callback<User>)

    @POST("/v1/users/local/login")
    fun logIn(@Body options: Map<String, String>, callback: Callback<User>)

    @POST("/v1/users/facebook/auth")
    fun facebookLogin(@Body options: Map<String, String>, callback: Callback<User>)

    /**
     * The header value is nullable; Retrofit 1 leaves out a header whose value is null, so the
     * request then goes without Authorization.
     */
    @POST("/v1/users/local/edit")
    fun update(@Header("Authorization") authorization: String?, @Body options: Map<String, String>, callback: Callback<User>)

    @POST("/v1/users/local/edit/email")
    fun updateEmail(@Header("Authorization") authorization: String?, @Body options: Map<String, String>, callback: Callback<Void>)

    @POST("/v1/users/google/auth")
    fun googleLogin(@Body options: Map<String, String>, callback: Callback<User>)

    @POST("/v1/users/wechat/auth")
    fun wechatLogin(@Body options: Map<String, String>, callback: Callback<User>)

    @POST("/v1/users/local/forgot")
    fun forgotPassword(@Body options: Map<String, String>, callback: Callback<Void>)

    /**
     * The token is placed in the path; Retrofit 1 rejects a null path value with
     * IllegalArgumentException when building the request.
     */
    @GET("/v1/users/token/refresh/{token}")
    fun refreshToken(@Path("token") id: String?, callback: Callback<AccessTokenReturn>)

    /**
     * The single parameter is the callback despite its name; the request itself takes no
     * arguments.
     */
    @GET("/v1/devices/discover")
    fun getDevice(response: Callback<List<DiscoveredDeviceResponse>>)

    /**
     * Both values are URL-encoded before they replace the path segments.
     */
    @GET("/v2/plugins/{model_number}/{firmware_version}")
    fun getMoreMotions(@Path("model_number") model: String, @Path("firmware_version") firmware: String, callback: Callback<List<MotionsResponse>>)

    /**
     * The v1 home sync calls key data by an id in the path; getHomes and syncHomes are overloaded
     * by v2 calls below that use a timestamp instead.
     */
    @POST("/v1/users/homesync/set/{id}")
    fun syncHomes(@Header("Authorization") authorization: String, @Path("id") id: String, @Body homeSyncRequest: HomeSyncRequest, callback : Callback<Void>)

    @GET("/v1/users/homesync/get/{id}")
    fun getHomes(@Header("Authorization") authorization: String, @Path("id") id: String, callback: Callback<HomeSyncRequest>)

    @GET("/v1/users/homesync/latest/{id}")
    fun checkHomeSync(@Header("Authorization") authorization: String, @Path("id") id: String, callback: Callback<UpdateInformation>)

    @POST("/v1/effects/upload")
    fun uploadEffect(@Header("Authorization") authorization: String, @Body effect: EffectUploadRequest, callback: Callback<Void>)

    /**
     * A GET with the playlist uuid in the path; any reply body is ignored.
     */
    @GET("/v2/playlist/userdownloaded/{uuid}")
    fun downloadPlaylist(@Path("uuid") playlistUUID: String, callback: Callback<Void>)

    /**
     * The v2 home sync pairs each record type (homes, rooms, devices, thread networks, action
     * sets) with a GET and a POST on the same path; the Long timestamp goes into the path as
     * decimal text, and the callback gets a list of the same model type.
     */
    @GET("/v2/homesync/home/{timestamp}")
    fun getHomes(@Header("Authorization") authorization: String, @Path("timestamp") timestamp: Long, callback: Callback<List<Home>>)

    /**
     * The body comes before the path parameter in the signature; Retrofit matches by annotation,
     * so parameter order does not change the request.
     */
    @POST("/v2/homesync/home/{timestamp}")
    fun syncHomes(@Header("Authorization") authorization: String, @Body homes: List<Home>, @Path("timestamp") timestamp: Long, callback: Callback<List<Home>>)

    @GET("/v2/homesync/room/{timestamp}")
    fun getRooms(@Header("Authorization") authorization: String, @Path("timestamp") timestamp: Long, callback: Callback<List<Room>>)

    @POST("/v2/homesync/room/{timestamp}")
    fun syncRooms(@Header("Authorization") authorization: String, @Body rooms: List<Room>, @Path("timestamp") timestamp: Long, callback: Callback<List<Room>>)

    @GET("/v2/homesync/device/{timestamp}")
    fun getAccessories(@Header("Authorization") authorization: String, @Path("timestamp") timestamp: Long, callback: Callback<List<Accessory>>)

    @POST("/v2/homesync/device/{timestamp}")
    fun syncAccessories(@Header("Authorization") authorization: String, @Body accessories: List<Accessory>, @Path("timestamp") timestamp: Long, callback: Callback<List<Accessory>>)

    @POST("/v2/homesync/threadNetwork/{timestamp}")
    fun syncThreadNetworks(@Header("Authorization") authorization: String, @Body threadNetworks: List<ThreadNetwork>, @Path("timestamp") timestamp: Long, callback: Callback<List<ThreadNetwork>>)

    @GET("/v2/homesync/threadNetwork/{timestamp}")
    fun getThreadNetworks(@Header("Authorization") authorization: String, @Path("timestamp") timestamp: Long, callback: Callback<List<ThreadNetwork>>)

    @GET("/v2/homesync/actionSet/{timestamp}")
    fun getActionSets(@Header("Authorization") authorization: String, @Path("timestamp") timestamp: Long, callback: Callback<List<ActionSet>>)

    @POST("/v2/homesync/actionSet/{timestamp}")
    fun syncActionSets(@Header("Authorization") authorization: String, @Body actionSets: List<ActionSet>, @Path("timestamp") timestamp: Long, callback: Callback<List<ActionSet>>)

}
