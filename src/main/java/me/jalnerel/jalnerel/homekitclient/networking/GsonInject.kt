/*
 * Provides a lazy delegate for any ComponentCallbacks, such as an Activity or Service. It resolves
 * Gson from the Koin root scope on first read, passing the given qualifier and parameters.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.content.ComponentCallbacks
import com.google.gson.Gson
import org.koin.android.ext.android.getKoin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
inline fun ComponentCallbacks.GsonInject(
    qualifier: Qualifier? = null,
    noinline parameters: ParametersDefinition? = null
) = lazy { getKoin().scopeRegistry.rootScope.get<Gson>(qualifier, parameters) }
