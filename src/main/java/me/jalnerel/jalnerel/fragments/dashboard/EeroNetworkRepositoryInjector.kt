/*
 * Acts as a function that, when invoked, resolves an EeroNetworkRepository from the Koin container
 * of the given component, passing along the optional qualifier and parameter supplier.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.content.ComponentCallbacks
import me.jalnerel.jalnerel.repository.EeroNetworkRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class EeroNetworkRepositoryInjector(
	private val thisInject: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?
) : () -> EeroNetworkRepository {
	override fun invoke(): EeroNetworkRepository {
		return thisInject.getKoin().get<EeroNetworkRepository>(qualifier = qualifier, parameters = parameters)
	}
}
