/*
 * Provides a lazy delegate that looks up ProvisionRepository in the Koin root scope. The lookup
 * happens on first read, using the optional qualifier and parameter definition, and the result is
 * kept for later reads.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.content.ComponentCallbacks
import me.jalnerel.jalnerel.repository.ProvisionRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
inline fun ComponentCallbacks.ProvisionRepositoryInject(
    qualifier: Qualifier? = null,
    noinline parameters: ParametersDefinition? = null
) = lazy { getKoin().scopeRegistry.rootScope.get<ProvisionRepository>(qualifier, parameters) }
