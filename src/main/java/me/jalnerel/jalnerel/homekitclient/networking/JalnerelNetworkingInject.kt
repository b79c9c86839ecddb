package me.jalnerel.jalnerel.homekitclient.networking

import android.content.ComponentCallbacks
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import org.koin.android.ext.android.getKoin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Returns a lazy delegate, so JalnerelNetworking is fetched from the Koin root scope on first
 * read, not at declaration.
 */
@OptIn(KoinInternalApi::class)
inline fun ComponentCallbacks.JalnerelNetworkingInject(
    qualifier: Qualifier? = null,
    noinline parameters: ParametersDefinition? = null
) = lazy { getKoin().scopeRegistry.rootScope.get<JalnerelNetworking>(qualifier, parameters) }
