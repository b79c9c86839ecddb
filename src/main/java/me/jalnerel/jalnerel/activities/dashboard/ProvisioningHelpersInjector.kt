/*
 * Looks up ProvisioningHelpers in the Koin container reached from the given ComponentCallbacks,
 * using the stored qualifier and parameters. Each invoke does a fresh lookup, and any resolution
 * error from Koin passes to the caller.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.content.ComponentCallbacks
import me.jalnerel.jalnerel.utilities.ProvisioningHelpers
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class ProvisioningHelpersInjector(
        private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?,
        private val parameters: (() -> ParametersHolder)?
) : Function0<ProvisioningHelpers> {
    override fun invoke(): ProvisioningHelpers = callbacks.getKoin().get(qualifier, parameters)
}
