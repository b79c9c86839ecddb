/*
 * Registers the app's networking singletons with Koin: one redirect-following OkHttpClient, a
 * single Gson set up for the Realm models, and Retrofit clients built on both Retrofit 1 and
 * Retrofit 2. Each Retrofit 1 adapter reaches OkHttp through the Ok3Client wrapper, and every
 * converter shares the same Gson. The firmware client follows its own path: a named OkHttpClient
 * builder carries a fallback-host interceptor, and a locale check picks its base URL. Koin builds
 * each single once, on its first get().
 */
package me.jalnerel.jalnerel.di

import androidx.core.os.LocaleListCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jakewharton.retrofit.Ok3Client
import io.realm.RealmList
import io.realm.RealmObject
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.Tag
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.nanoleafclient.typeadaptors.AccessoryTypeAdaptor
import me.jalnerel.jalnerel.nanoleafclient.typeadaptors.ActionSetTypeAdaptor
import me.jalnerel.jalnerel.nanoleafclient.typeadaptors.AnimationTypeAdapter
import me.jalnerel.jalnerel.nanoleafclient.typeadaptors.HomeTypeAdaptor
import me.jalnerel.jalnerel.nanoleafclient.typeadaptors.PaletteTypeAdaptor
import me.jalnerel.jalnerel.nanoleafclient.typeadaptors.RoomTypeAdaptor
import me.jalnerel.jalnerel.nanoleafclient.typeadaptors.TagTypeAdaptor
import me.jalnerel.jalnerel.nanoleafclient.typeadaptors.ThreadNetworkTypeAdaptor
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.text.DateFormat
import java.util.Locale

val networkModule = module {
    single<OkHttpClient> {
        OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }
    // Lets Retrofit 1 adapters send requests through the shared OkHttpClient above.
    single<Ok3Client> {
        Ok3Client(get())
    }

    // A Koin single holds one builder, so any interceptor added to it later stays on it for every
    // later consumer.
    single<OkHttpClient.Builder>(named("firmwareClientBuilder")) {
        OkHttpClient()
            .newBuilder()
            .followRedirects(true)
            .followSslRedirects(true)
            // Retries an unsuccessful request against the fallback firmware host
            .addInterceptor(object : Interceptor {
                // A first reply that is not 2xx is closed and the request is sent once more to the
                // fallback host, keeping the scheme, path, query, method, body and headers. The
                // second reply is returned as is, even if it also fails. For example, a 404 from
                // /x?y is dropped and /x?y is then requested from the fallback host.
                override fun intercept(chain: Interceptor.Chain): Response {
                    var request = chain.request()
                    var url = request.url()

                    return try {
                        val originalResponse: Response = chain.proceed(request)
                        if (originalResponse.isSuccessful) {
                            // Returns from intercept at once, skipping the retry.
                            return originalResponse
                        }
                        // Closes the failed reply before proceeding a second time, which releases
                        // its body and connection.
                        originalResponse.close()

                        val newUrl = url.newBuilder()
                            .host(HttpUrl.parse("https://firmware-cn.vendor.example/")!!.host())
                            .build()
                        request = request.newBuilder()
                            .url(newUrl)
                            .method(request.method(), request.body())
                            .headers(request.headers())
                            .build()
                        // Updated so that if the retry throws, the fallback message names the
                        // fallback URL.
                        url = newUrl

                        chain.proceed(request);
                    } catch (e: Exception) {
                        val msg = e.message
                        JalnerelLog.e("FirmwareClientBuilder", msg)
                        FirebaseCrashlytics.getInstance().recordException(e);
                        val message = msg ?: "Failed to proceed with $url"

                        Response.Builder()
                            .request(request)
                            .protocol(Protocol.HTTP_1_1)
                            .code(500)
                            .message(message)
                            .body(ResponseBody.create(null, "{$message}"))
                            .build()
                    }
                }
            })
    }

    single<Gson> {
        val tagsListType = object : TypeToken<RealmList<Tag>>() {}.type
        val paletteType = object : TypeToken<Palette?>() {}.type

        GsonBuilder()
            .setDateFormat(DateFormat.LONG)
            .registerTypeAdapter(Home::class.java, HomeTypeAdaptor().HomeSerializer())
            .registerTypeAdapter(Home::class.java, HomeTypeAdaptor().HomeDeserializer())
            .registerTypeAdapter(Room::class.java, RoomTypeAdaptor().RoomSerializer())
            .registerTypeAdapter(Room::class.java, RoomTypeAdaptor().RoomDeserializer())
            .registerTypeAdapter(Accessory::class.java, AccessoryTypeAdaptor().AccessorySerializer())
            .registerTypeAdapter(Accessory::class.java, AccessoryTypeAdaptor().AccessoryDeserializer())
            .registerTypeAdapter(ActionSet::class.java, ActionSetTypeAdaptor().ActionSetSerializer())
            .registerTypeAdapter(ActionSet::class.java, ActionSetTypeAdaptor().ActionSetDeserializer())
            .registerTypeAdapter(Animation::class.java, AnimationTypeAdapter().AnimationSerializer())
            .registerTypeAdapter(ThreadNetwork::class.java, ThreadNetworkTypeAdaptor())
            .registerTypeAdapter(tagsListType, TagTypeAdaptor())
            .registerTypeAdapter(paletteType, PaletteTypeAdaptor())
            // Skips the fields Realm declares on RealmObject itself
            .setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipField(f: FieldAttributes): Boolean {
                    return f.declaringClass == RealmObject::class.java
                }

                // No whole class is skipped; only the fields matched above are.
                override fun shouldSkipClass(clazz: Class<*>): Boolean {
                    return false
                }
            })
            .create()
    }

    // Retrofit 1 adapter for the cloud API; its log callback writes each line to the Android log
    // at info level.
    single<retrofit.RestAdapter>(named("cloud")) {
        val builder = retrofit.RestAdapter.Builder()
            // FULL: each reply's body is read into a TypedByteArray (to log it), the raw body that the account refresh reads
            .setLogLevel(retrofit.RestAdapter.LogLevel.FULL)
            .setLog(object : retrofit.RestAdapter.Log {
                override fun log(message: String) {
                    android.util.Log.i("asdf", "Acme Network Requests $message")
                }
            })
            .setEndpoint("https://my.vendor.example/api")
            .setConverter(retrofit.converter.GsonConverter(get()))
            .setClient(get<Ok3Client>())
        builder.build()
    }

    // Retrofit 2 needs a base URL that ends in "/" before it can resolve relative service paths.
    // No call adapter is added, so services on this client return Call.
    single<retrofit2.Retrofit>(named("cloud2")) {
        val builder = retrofit2.Retrofit.Builder()
            .baseUrl("https://my.vendor.example/api/")
        builder
            .addConverterFactory(GsonConverterFactory.create(get()))
            .client(get())
            .build()
    }

    // Same client and Gson as the cloud adapter, but with logging turned off.
    single<retrofit.RestAdapter>(named("reliability")) {
        val builder = retrofit.RestAdapter.Builder()
            .setLogLevel(retrofit.RestAdapter.LogLevel.NONE)
            .setEndpoint("https://collector.vendor.example/parse")
            .setConverter(retrofit.converter.GsonConverter(get()))
            .setClient(get<Ok3Client>())
        builder.build()
    }

    single<retrofit2.Retrofit>(named("firmware")) {
        // Level NONE makes this interceptor log nothing. It runs after the fallback interceptor
        // because it is added after it.
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE

        val httpClient = get<OkHttpClient.Builder>(named("firmwareClientBuilder"))
            .addInterceptor(logging)
            .build()

        // Only the first locale in the default list counts, and it must equal zh_CN exactly. zh_TW
        // or plain zh falls through to the global host.
        val currentLocale = LocaleListCompat.getDefault().get(0)
        val firmwareApiUrl = if (currentLocale == Locale.CHINA) {
            "https://firmware-cn.vendor.example/"
        } else {
            "https://firmware.vendor.example/"
        }

        val builder = retrofit2.Retrofit.Builder()
            .baseUrl(firmwareApiUrl)

        builder
            .addConverterFactory(GsonConverterFactory.create(get()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient)
            .build()
    }
}
