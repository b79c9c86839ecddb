/*
 * Shows the stored homes in a RecyclerView and lets the user add, rename, delete, set primary or
 * switch the current home. Home data flows one way: HomeDAO.allHomesCopy() fills the homes list,
 * which becomes the HomeAdapter's data. Each change runs a DAO call in a MainScope coroutine, then
 * homesChanged() reloads the list and usually asks HomeSyncV2 to auto-sync. onCreateView must
 * build homeAdapter before onViewCreated attaches it and calls homesChanged(). onDestroyView
 * cancels pending coroutines so they stop touching the view.
 */
package me.jalnerel.jalnerel.homes.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.homes.R as moduleR
import me.jalnerel.jalnerel.homes.adapters.HomeAdapter
import me.jalnerel.jalnerel.homes.utils.HomeItemDecoration
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2

/**
 * Acts as its own click listener for adapter row actions, and its MainScope runs DAO work on the
 * main thread, so UI updates after a DAO call need no thread switch.
 */
class HomeFragment : ServiceBoundFragment(), HomeAdapter.OnHomeClickListener,
    CoroutineScope by MainScope() {

    companion object {
        private const val TAG = "HomeFragment"
        private const val FIREBASE_EVENT_LABEL = "Home"
    }

    /**
     * Created in onCreateView; homesChanged() and every listener assume it is already set.
     */
    internal lateinit var homeAdapter: HomeAdapter
    /**
     * Positions given by the adapter index into this list, so it must match the adapter's data;
     * homesChanged() replaces both together.
     */
    internal var homes: MutableList<Home>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Loads the list before the adapter is built, because the adapter constructor takes it.
        homes = HomeDAO.allHomesCopy().toMutableList()

        homeAdapter = HomeAdapter(requireContext(), homes!!).also {
            it.setOnAddHomeClickListener(OnAddHomeClickListener())
            it.setOnHomeClickListener(this)
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(moduleR.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(moduleR.id.homesRecyclerView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(moduleR.id.homesRecyclerView).adapter = homeAdapter
        requireView().findViewById<RecyclerView>(moduleR.id.homesRecyclerView)
            .addItemDecoration(HomeItemDecoration())

        // First refresh also triggers an auto-sync, since the default argument is true.
        homesChanged()

        requireView().findViewById<FloatingActionButton>(moduleR.id.fabAddHome).setOnClickListener {
            addHome()
        }
    }

    /**
     * Switching the current home reloads the list but passes false, so no auto-sync is started.
     */
    override fun homeWasClicked(position: Int, home: Home) {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
            FIREBASE_EVENT_LABEL,
            "current home changed"
        )
        launch {
            // Reads the home from the fragment's list at the given position rather than the home
            // argument; with a null uuid the coroutine ends and nothing changes.
            val uuid = homes!![position].uuid ?: return@launch
            HomeDAO.changeCurrentHome(uuid)
            homeAdapter.notifyDataSetChanged()
            homesChanged(false)
        }
    }

    override fun homeRename(position: Int, home: Home) {
        editHome(position)
    }

    override fun homeSetPrimary(position: Int, home: Home) {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
            FIREBASE_EVENT_LABEL,
            "set_primary"
        )
        // Unlike switching the current home, setting primary refreshes with sync and then closes
        // any open row views.
        launch {
            val uuid = homes!![position].uuid ?: return@launch
            HomeDAO.changePrimaryHome(uuid)
            homeAdapter.notifyDataSetChanged()
            homesChanged()
            requireView().findViewById<RecyclerView>(moduleR.id.homesRecyclerView)
                ?.let { homeAdapter.closeAllViews(it) }
        }
    }

    /**
     * Open rows are closed before the confirm dialog appears, whether or not the user later
     * confirms.
     */
    override fun homeWasDeleted(position: Int, home: Home) {
        requireView().findViewById<RecyclerView>(moduleR.id.homesRecyclerView)
            .let { homeAdapter.closeAllViews(it) }
        deleteHome(position)
    }

    fun addHome() {
        val dialog = TextInputDialog(
            getString(R.string.addHome),
            "",
            object : TextInputDialog.OnCompletionListener {
                override fun onCancel() {
                    // Do nothing
                }

                override fun onComplete(text: String): Boolean {
                    // Removes leading and trailing characters with code up to space, so "  Loft
                    // \n" becomes "Loft"; the uniqueness check and the saved name both use the
                    // trimmed text.
                    val trimmedText = text.trim { it <= ' ' }
                    // Check name is unique
                    if (HomeDAO.isHomeNameUnique(trimmedText)) {
                        launch {
                            // Creates the home together with a room labelled with the
                            // unassigned-devices string; homesSize is the count before adding, or
                            // 0 when the list is null.
                            RoomsDAO.createRoomAndHome(
                                requireContext().getString(R.string.unassignedDevices),
                                text = trimmedText,
                                homesSize = homes?.size ?: 0
                            )
                            homesChanged()
                        }

                    } else {
                        anotherHomeByThatNameExists()
                        // A duplicate name shows a toast and returns false, and no DAO call is
                        // made.
                        return false
                    }

                    return true
                }

            })
        dialog.show(requireActivity().supportFragmentManager, TAG)
    }

    /**
     * The dialog opens with the current name, so it needs a non-null homes list and name at
     * position.
     */
    fun editHome(position: Int) {
        val dialog = TextInputDialog(
            getString(R.string.editHome),
            homes!![position].name!!,
            object : TextInputDialog.OnCompletionListener {
                override fun onCancel() {
                    // Do nothing
                }

                override fun onComplete(text: String): Boolean {
                    val trimmedText = text.trim { it <= ' ' }
                    // Check name is unique
                    if (HomeDAO.isHomeNameUnique(trimmedText)) {
                        // Save name
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                            FIREBASE_EVENT_LABEL,
                            "rename"
                        )
                        // Looks up position again when the dialog completes; a null uuid skips the
                        // save but still returns true.
                        val homeUUID = homes?.get(position)?.uuid
                        if (homeUUID != null) {
                            launch {
                                HomeDAO.changeNameAndSave(
                                    homeUUID,
                                    trimmedText
                                )
                                homesChanged()
                                // Runs after the DAO save, so the row views close only after the
                                // renamed list is shown.
                                requireView().findViewById<RecyclerView>(moduleR.id.homesRecyclerView)
                                    .let { homeAdapter.closeAllViews(it) }
                            }
                        }
                    } else {
                        anotherHomeByThatNameExists()
                        return false
                    }
                    return true
                }
            })
        dialog.show(activity!!.supportFragmentManager, TAG)
    }

    /**
     * At least two homes must exist before deletion is offered; with one home only a toast is
     * shown.
     */
    fun deleteHome(position: Int) {
        // Confirm delete dialog
        if (homes!!.size > 1) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                FIREBASE_EVENT_LABEL,
                "delete"
            )
            val builder = AlertDialog.Builder(context!!)
            builder
                .setTitle(getString(R.string.deleteHome))
                .setMessage(getString(R.string.deleteHomeInfo))
                .setPositiveButton(
                    getString(R.string.delete),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            JalnerelLog.d(TAG, "Removed home: " + homes!![position])

                            // If primary determine who will become new primary
                            var newPrimaryIndex = 0
                            // Picks the home that inherits the deleted one's roles: deleting index
                            // 0 of three homes hands them to index 1, while deleting index 2 hands
                            // them to index 0.
                            if (position == 0) {
                                if (homes!!.size > 1) {
                                    newPrimaryIndex = 1
                                } else {
                                    // Won't be a new primary
                                }
                            }

                            // Check is primary & is current home
                            val isPrimary = homes?.get(position)?.isPrimary == true
                            val isCurrentHome = homes?.get(position)?.isCurrentHome == true

                            // Unpair the home from the hub connection service
                            val service =
                                context!!.service
                            // Unpairing happens right away on confirm, before any database change
                            // in the coroutine below.
                            service.unPairHome(homes?.get(position))

                            // Delete home from DB
                            launch {
                                // Move is-primary to other home
                                if (isPrimary) {
                                    // The list still contains the deleted home here, so the chosen
                                    // index points to a remaining home only because of the index
                                    // rule above.
                                    if ((homes?.size ?: 0) > 0) {
                                        val homeUUID = homes?.get(newPrimaryIndex)?.uuid
                                        if (homeUUID != null) {
                                            HomeDAO.changePrimaryHome(
                                                homeUUID
                                            )
                                        }
                                    }
                                }

                                // Move is-current-home to other home
                                if (isCurrentHome) {
                                    if (homes!!.size > 0) {
                                        val homeUUID = homes?.get(newPrimaryIndex)?.uuid
                                        if (homeUUID != null) {
                                            HomeDAO.changeCurrentHome(
                                                homeUUID
                                            )
                                        }
                                    }
                                }

                                // The uuid is read by position from the unchanged list, so it is
                                // still the confirmed home's uuid.
                                val homeUUID = homes?.get(position)?.uuid
                                if (homeUUID != null) {
                                    HomeDAO.delete(
                                        homeUUID,
                                        requireContext()
                                    )
                                }
                                homesChanged()
                            }
                        }
                    })
                .setNegativeButton(getString(R.string.cancel), null).show()
        } else {
            Helpers.sendCustomToast(R.string.couldNotDeleteLastHome)
        }
    }

    /**
     * Reloads from the DAO, hands the new list to the adapter and redraws every row; sync false
     * skips the HomeSyncV2 call.
     */
    private fun homesChanged(sync: Boolean = true) {
        homes = HomeDAO.allHomesCopy().toMutableList()
        val currentHomes = homes
        if (currentHomes != null) {
            homeAdapter.data = currentHomes
            homeAdapter.notifyDataSetChanged()

            // Sync homes
            if (sync)
                HomeSyncV2.getInstance(context).tryToAutoSync(true)
        }
    }

    /**
     * Shared by the add and rename dialogs when the trimmed name is already taken.
     */
    internal fun anotherHomeByThatNameExists() {
        Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
    }

    override fun onDestroyView() {
        // Cancelling the scope's children stops pending DAO coroutines, so none of them reaches
        // requireView() after the view is gone.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Inner class so its click can call the fragment's addHome(); the adapter gets an instance in
     * onCreateView, so its add action opens the same dialog as the floating button.
     */
    private inner class OnAddHomeClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            JalnerelLog.d(TAG, "Clicked add home")
            addHome()
        }
    }
}
