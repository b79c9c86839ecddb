/*
 * Combines Realm-backed LiveData for Thread networks, essentials and border router accessories
 * with the phone's IPv6 result and the eero cloud check into one EmptyStateType for the Thread
 * settings screen. Two mediators are chained: _shouldCheckForEeroNetwork merges essentials, empty
 * networks and the cloud check, and _emptyStateType merges that flag with border routers, IPv6 and
 * networks. Each mediator recomputes only once all of its inputs hold a value. Separately,
 * readThreadRoles reads roles from connected accessories on IO and drives refreshing, and
 * initiateEeroLogin sends a login URL or null through a buffered channel.
 */
package me.jalnerel.jalnerel.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ReadCommands
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO
import me.jalnerel.jalnerel.repository.EeroNetworkRepository

class ThreadSettingsViewModel(
    internal val eeroNetworkRepository: EeroNetworkRepository
) : ViewModel() {

    companion object {
        private const val TAG = "ThreadSettingsViewModel"
    }

    /**
     * The Realm queries below are tied to this instance, which stays open until onCleared.
     */
    private val realm = Realm.getDefaultInstance()

    /**
     * This has no value until updateIPv6Detected runs, so setEmptyState returns early and the
     * screen stays DEFAULT until then.
     */
    private val phoneHasIPv6 = MutableLiveData<Boolean>()
    // Thread networks
    val threadNetworks: LiveData<List<ThreadNetwork>> =
        realm.where(ThreadNetwork::class.java).findAllAsync().asLiveData()

    /**
     * This is true when the current home has any essentials, and it is one of the three conditions
     * for offering eero.
     */
    private val hasEssentials: LiveData<Boolean> =
        Transformations.map(
            HomeDAO.essentialsForCurrentHomeRealmResult().asLiveData(),
            EssentialsNotEmptyFunction()
        )

    private val borderRouterAccessories: LiveData<List<Accessory>> =
        HomeDAO.borderRouterAccessoriesForCurrentHome().asLiveData()

    /**
     * This is a trigger only. Setting it (true in init and refreshThreadNetwork) re-runs the cloud
     * check through the switch map, and the value itself is ignored.
     */
    private val checkEeroOnCloud = MutableLiveData<Boolean>()

    /**
     * switchMap drops the previous inner LiveData when a new trigger arrives, so only the latest
     * check result reaches the mediator.
     */
    private val emptyEeroOnCloud: LiveData<Boolean> =
        Transformations.switchMap(checkEeroOnCloud, EeroOnCloudSwitchFunction(this))

    /**
     * Each source passes only its own fresh value, and setShouldCheckForEero reads the other two
     * from their current LiveData values.
     */
    private val _shouldCheckForEeroNetwork = MediatorLiveData<Boolean>().apply {
        addSource(threadNetworks) { threadNetworks ->
            setShouldCheckForEero(emptyThreadNetwork = threadNetworks.isEmpty())
        }

        addSource(hasEssentials) { hasEssentials ->
            setShouldCheckForEero(hasEssentials = hasEssentials)
        }

        addSource(emptyEeroOnCloud) { emptyEeroOnCloud ->
            setShouldCheckForEero(emptyEeroOnCloud = emptyEeroOnCloud)
        }
    }

    /**
     * threadNetworks is a source here as well because network emptiness decides the DEFAULT reset
     * branch.
     */
    private val _emptyStateType = MediatorLiveData<EmptyStateType>().apply {
        addSource(_shouldCheckForEeroNetwork) { shouldCheckForEeroNetwork ->
            setEmptyState(shouldCheckForEero = shouldCheckForEeroNetwork)
        }

        addSource(borderRouterAccessories) { accessories ->
            setEmptyState(accessories = accessories)
        }

        addSource(phoneHasIPv6) { phoneHasIPv6 ->
            setEmptyState(phoneFoundIPv6 = phoneHasIPv6)
        }

        addSource(threadNetworks) { threadNetworks ->
            setEmptyState(emptyThreadNetwork = threadNetworks.isEmpty())
        }
    }

    val emptyStateType: LiveData<EmptyStateType> = _emptyStateType

    /**
     * This holds the latest job launched by readThreadRoles so cancelJob can stop it.
     */
    private var readThreadRolesJob: Job? = null

    /**
     * BUFFERED lets send return without a waiting collector until the buffer fills, and
     * receiveAsFlow hands each value to a single collector.
     */
    private val eeroLoginUrlChannel = Channel<String?>(Channel.BUFFERED)
    val eeroLoginUrlFlow = eeroLoginUrlChannel.receiveAsFlow()

    private val _refreshing = MutableLiveData<Boolean>(false)
    val refreshing: LiveData<Boolean> = _refreshing

    /**
     * User is logged into a Jalnerel account
     */
    private val userLoggedIn = User.isUserLoggedIn

    /**
     * Setting the trigger starts the first cloud check. DEFAULT is shown until every mediator
     * input is ready.
     */
    init {
        checkEeroOnCloud.value = true
        _emptyStateType.value = EmptyStateType.DEFAULT
    }

    fun updateIPv6Detected(found: Boolean) {
        phoneHasIPv6.value = found
    }

    /**
     * This starts a user-requested role read and re-triggers the cloud check. The two run
     * independently of each other.
     */
    fun refreshThreadNetwork(readCommands: ReadCommands) {
        readThreadRoles(readCommands, true)
        // Re-run the eero on cloud check
        checkEeroOnCloud.value = true
    }

    /**
     * The work runs on IO, so refreshing is updated with postValue rather than by setting value.
     */
    fun readThreadRoles(readCommands: ReadCommands, requestedByUser: Boolean = false) {
        readThreadRolesJob = viewModelScope.launch(Dispatchers.IO) {
            if (requestedByUser) {
                _refreshing.postValue(true)
            }

            val accessories = ThreadNetworkDAO.getAccessoriesInAThreadNetwork()

            // Border routers are skipped, and accessories without a live connection are passed
            // over without logging.
            accessories.forEachIndexed { i, accessory ->
                if (accessory.isThreadBorderRouter()) {
                    return@forEachIndexed
                }

                val connection = AccessoryConnectionManager.getConnection(accessory)
                if (connection?.isConnected == true) {
                    JalnerelLog.d(TAG, "Reading thread role for accessory ${accessory.name}")

                    if (readCommands.readThreadRole(accessory)) {
                        JalnerelLog.d(
                            TAG,
                            "Read thread role ${accessory.getThreadRole()} for accessory ${accessory.name}"
                        )
                    }

                    // This clears refreshing when the last list entry is connected, even if the
                    // call was not user requested. For example, with three accessories this
                    // happens at i == 2.
                    if (i == accessories.size - 1) {
                        _refreshing.postValue(false)
                    }
                }
            }

            if (requestedByUser) {
                _refreshing.postValue(false)
            }
        }
    }

    fun initiateEeroLogin() {
        viewModelScope.launch(Dispatchers.IO) {
            // Null tells the collector the user has no Jalnerel account. A null URL from the
            // repository sends nothing.
            if (!userLoggedIn) {
                eeroLoginUrlChannel.send(null)
                return@launch
            }
            val url = eeroNetworkRepository.getEeroUrl()
            if (url != null) {
                eeroLoginUrlChannel.send(url)
            }
        }
    }

    /**
     * The result of the repository check is discarded here. Afterwards the service is asked to
     * connect to each essential of the current home.
     */
    fun checkEeroOnCloud(service: HubConnectionService) {
        viewModelScope.launch(Dispatchers.IO) {
            eeroNetworkRepository.checkEeroOnCloud()

            val essentials = HomeDAO.essentialsForCurrentHomeRealmResult()

            essentials.forEach { essential ->
                service.connectToAccessory(essential, null)
            }
        }
    }

    /**
     * This runs on the caller's thread and sets value directly, writing only when refreshing is
     * currently true.
     */
    fun cancelJob() {
        readThreadRolesJob?.cancel()

        if (_refreshing.value == true) {
            _refreshing.value = false
        }
    }

    private fun setShouldCheckForEero(
        hasEssentials: Boolean? = null,
        emptyThreadNetwork: Boolean? = null,
        emptyEeroOnCloud: Boolean? = null
    ) {
        // Each missing argument falls back to its source's current value, and if any is still null
        // the method returns without updating. For example, true essentials, an empty network list
        // and an empty cloud result give true, while any false gives false.
        val keyGroup = hasEssentials ?: this.hasEssentials.value ?: return
        val emptyNetwork = emptyThreadNetwork ?: this.threadNetworks.value?.isEmpty() ?: return
        val noEeroResponse = emptyEeroOnCloud ?: this.emptyEeroOnCloud.value ?: return

        _shouldCheckForEeroNetwork.value = keyGroup && noEeroResponse && emptyNetwork
    }

    private fun setEmptyState(
        shouldCheckForEero: Boolean? = null,
        accessories: List<Accessory>? = null,
        phoneFoundIPv6: Boolean? = null,
        emptyThreadNetwork: Boolean? = null
    ) {
        // This uses the same fallback rule as setShouldCheckForEero. One unset input, typically
        // IPv6 before updateIPv6Detected, leaves the state unchanged.
        val checkForEero = shouldCheckForEero ?: _shouldCheckForEeroNetwork.value ?: return
        val accessoriesList = accessories ?: this.borderRouterAccessories.value ?: return
        val ipv6Set = phoneFoundIPv6 ?: this.phoneHasIPv6.value ?: return
        val emptyThreadNetwork = emptyThreadNetwork ?: this.threadNetworks.value?.isEmpty() ?: return

        // Branch order sets priority. A missing IPv6 address hides every other state, and eero
        // beats border router hints. If no branch matches, the previous state is kept, except that
        // NO_IPV6 falls back to DEFAULT once IPv6 is found.
        when {
            !ipv6Set -> {
                _emptyStateType.value = EmptyStateType.NO_IPV6
            }
            checkForEero -> {
                _emptyStateType.value = EmptyStateType.EERO_AVAILABLE
            }
            accessoriesList.any { it.isPotentialThreadBorderRouter() } -> {
                _emptyStateType.value = EmptyStateType.UPGRADE_BORDER_ROUTER
            }
            // This resets to DEFAULT when a real border router exists but no Thread network is
            // stored. If the state is already DEFAULT, the branch is not taken and the ULP check
            // below is tried.
            accessoriesList.any { it.isThreadBorderRouter() } && emptyThreadNetwork &&
                _emptyStateType.value != EmptyStateType.DEFAULT -> {
                _emptyStateType.value = EmptyStateType.DEFAULT
            }
           // This matches ULP accessories whose hardware version Helpers.versionLessThan reports
           // as below Constants.MIN_THREAD_SHAPES_HARDWARE_VERSION.
           accessoriesList.any { it.isULP && Helpers.versionLessThan(it.getHardwareVersion(), Constants.MIN_THREAD_SHAPES_HARDWARE_VERSION) } -> {
                _emptyStateType.value = EmptyStateType.SHOP_BORDER_ROUTER
            }
            else -> {
                if (_emptyStateType.value == EmptyStateType.NO_IPV6) {
                    _emptyStateType.value = EmptyStateType.DEFAULT
                }
            }
        }
    }

    /**
     * Closing here pairs with the open at construction, so the LiveData built on this instance's
     * results should not be used afterwards.
     */
    override fun onCleared() {
        realm.close()

        super.onCleared()
    }

    /**
     * Priority among these states comes from the branch order in setEmptyState, not from
     * declaration order.
     */
    enum class EmptyStateType {
        EERO_AVAILABLE,
        UPGRADE_BORDER_ROUTER,
        SHOP_BORDER_ROUTER,
        NO_IPV6,
        DEFAULT
    }
}
