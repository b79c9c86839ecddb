/*
 * Lists the current home's schedule sets and turns user actions on them into writes to the light
 * panels and updates to the local store. The view model's schedules live data drives
 * notifySchedulesChanged, which reattaches and refreshes the sectioned adapter. onResume clears
 * queued writes and requests schedules from all accessories through the bound service's write
 * controller. Toggle and delete send one write per accessory in a set; success callbacks update
 * ScheduleDAO or delete the set, and failure callbacks restore flags or show a message. Add and
 * edit open ScheduleEditDynamicActivity only after a connectable panel passes a version check.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm

import java.util.Calendar

import kotlin.collections.emptyList
import kotlin.coroutines.CoroutineContext
import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.adapters.SectionedScheduleListAdapter
import me.jalnerel.jalnerel.customui.GradientPrompt
import me.jalnerel.jalnerel.customui.ScheduleListSection
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.listeners.MainActivityDelegate
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ScheduleSet
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.ScheduleDAO
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.ScheduleEditDynamicActivity
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.viewmodels.schedule.ScheduleListViewModel

import org.json.JSONException

/**
 * Acts as delegate for the main activity (scroll and position), for schedule cells (toggle,
 * delete, edit) and for the adapter. The MainScope delegation gives the fragment a coroutine scope
 * on the main dispatcher.
 */
class SchedulesFragment : ServiceBoundFragment(), MainActivityDelegate,
    ScheduleListSection.ScheduleCellDelegate,
    SectionedScheduleListAdapter.FragmentDelegate, CoroutineScope by MainScope() {
    companion object {
        fun newInstance(): SchedulesFragment {
            return SchedulesFragment()
        }

        private const val TAG = "SchedulesFragment"
    }

    /**
     * Created in onViewCreated; its schedules live data is observed only for the lifetime of the
     * fragment's view.
     */
    private lateinit var vm: ScheduleListViewModel
    /**
     * The observer is registered on the line before this adapter is built, so
     * notifySchedulesChanged checks isInitialized before using it.
     */
    private lateinit var listAdapter: SectionedScheduleListAdapter
    /**
     * Set after the first inset pass, so the toolbar grows by the top inset only once even if
     * insets are dispatched again.
     */
    private var preventUpdateUIHeight: Boolean = false
    /**
     * Only ever set to 0, in setScroll, where it is compared with the incoming scroll value.
     */
    private var currentScroll: Int = 0

    /**
     * Cancels the fragment's coroutine scope, and any coroutine started in it, as the view is torn
     * down.
     */
    override fun onDestroyView() {
        cancel()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_schedules, container, false)

    }

    /**
     * Wires the view model observer, the adapter with its empty-state view, the toolbar inset
     * handling and the scroll-driven visibility of the top button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vm = ViewModelProvider(this).get(ScheduleListViewModel::class.java)
        vm.schedules.observe(viewLifecycleOwner, Observer { notifySchedulesChanged() })
        listAdapter = SectionedScheduleListAdapter(this.context!!, this, this)

        listAdapter.setEmptyStateView(requireView().findViewById(R.id.emptyState))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
        requireView().findViewById<RelativeLayout>(R.id.toolbarBackground).layoutParams.height
        requireView().findViewById<ImageButton>(R.id.addScheduleButton).setOnClickListener { addSchedule() }
        requireView().findViewById<ImageView>(R.id.topButton).setOnClickListener { onTopPressed() }
        requireView().findViewById<RelativeLayout>(R.id.toolbarBackground)
            .setOnApplyWindowInsetsListener { v, insets ->
                if (!preventUpdateUIHeight) {
                    val layoutParams = v.layoutParams
                    layoutParams.height += insets.systemWindowInsetTop
                    v.layoutParams = layoutParams
                    preventUpdateUIHeight = true
                }
                insets.consumeSystemWindowInsets()
            }

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            ?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // A downward scroll of more than 10px in one event shows the top button; it is
                    // hidden only when the list is within 20px of the top. Smaller scrolls further
                    // down leave its visibility unchanged.
                    if (dy > 10) {
                        requireView().findViewById<ImageView>(R.id.topButton).visibility =
                            View.VISIBLE
                    } else if (recyclerView.computeVerticalScrollOffset() < 20) {
                        requireView().findViewById<ImageView>(R.id.topButton).visibility =
                            View.GONE
                    }
                    super.onScrolled(recyclerView, dx, dy)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    ////////////////////////
    /////**Scrolling**///////
    ////////////////////////
    override fun setScroll(scrollValue: Int) {
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView) == null) {
            return
        }
        // Limits the offset to the range 0 to the header height.
        val clampedValue = Helpers.clamp(scrollValue, 0, resources.getDimensionPixelSize(R.dimen.headerHeight))
        // Example with a header height of 100: a value of 40 clamps to 40 and is applied. A value
        // of 150 clamps to 100, and 150 is greater than currentScroll (0), so 100 is applied.
        if (clampedValue < resources.getDimensionPixelSize(R.dimen.headerHeight) || clampedValue == resources.getDimensionPixelSize(R.dimen.headerHeight) && scrollValue > currentScroll) {
            currentScroll = 0
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!.scrollToPosition(0)
            // Jump to the top first, then apply the offset once the list has laid out
            Handler().post { requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollBy(0, clampedValue)}
        }
    }


    /**
     * Setting the adapter to null and back makes the RecyclerView drop its current item views
     * before refreshDataSet reloads the data.
     */
    private fun notifySchedulesChanged() {
        if (this::listAdapter.isInitialized) {
            JalnerelLog.d(TAG, "refresh schedules! ")
            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = null
            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = listAdapter
            listAdapter.refreshDataSet()
        } else {
            JalnerelLog.d(TAG, "listAdapter is null! ")
        }
        // Hides the top button when the attached adapter has no items, so it does not linger over
        // an empty list.
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 0) {
            requireView().findViewById<ImageView>(R.id.topButton).visibility = View.GONE
        }
    }

    /**
     * Clears pending writes before asking every accessory for its schedules. With no context or no
     * service, both calls are skipped, and the prompt is then re-evaluated.
     */
    override fun onResume() {
        super.onResume()
        JalnerelLog.d(TAG, "+++++++Onresume ")
        context?.getService()?.writeController?.clearQueuedWrites()
        context?.getService()?.writeController?.readSchedulesFromAllAccessory()
        setUpEssentialsSchedulesPrompt()
    }

    /**
     * Opens the editor with no UUID extra, which is the new-schedule path. A toast is chosen
     * otherwise: no accessories in the home gives the empty-state text, and accessories that all
     * fail the check give the incompatible text.
     */
    private fun addSchedule() {

        if (hasCompatibleOrReachableLightPanels(HomeDAO.accessoriesForCurrentHome())) {
            startActivityForResult(intentTo(ScheduleEditDynamicActivity), 9000)
        } else if (HomeDAO.accessoriesForCurrentHome().isEmpty()) {
            Toast.makeText(activity, R.string.deviceEmptyStateDescription, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, R.string.incompatibleOrUnreachableLightPanels, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This returns true at the first connectable accessory whose version meets the minimum: 2.2.5
     * for isAurora, otherwise 1.0.0. An empty list returns false. A connectable accessory without
     * this characteristic does not count as compatible.
     */
    private fun hasCompatibleOrReachableLightPanels(lightPanels: List<Accessory>): Boolean {
        for (panel in lightPanels) {
            // The characteristic is fetched for every panel but compared only when the panel can
            // be connected. For example, an Aurora panel at 2.2.4 fails and a non-Aurora panel at
            // 1.0.0 passes.
            val version = panel.getCharacteristic("3E", "52")
            if (panel.canBeConnected()) {
                if (version != null && Helpers.versionGreaterThanOrEqualTo(version.stringValue, if (panel.isAurora) "2.2.5" else "1.0.0")) {
                    return true
                }

            }

            panel.canBeConnected()
        }
        return false
    }

    /**
     * Shows a toast and returns when the service or write controller is missing, or the set is
     * null or no longer valid. Otherwise it writes once per accessory with that accessory's ids,
     * and each write's callbacks run independently.
     */
    override fun scheduleEnableToggled(scheduleSet: ScheduleSet?, enabled: Boolean) {
        if (getContext()?.getService() == null || getContext()?.getWriteController() == null || scheduleSet == null || !scheduleSet.isValid) {
            Toast.makeText(
                context,
                R.string.lightPanelUnreachable,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        for (lightPanel in scheduleSet.accessories ?: emptyList()) {
            getContext()?.getWriteController()?.writeEnableSchedules(
                lightPanel,
                scheduleSet.getIdsArray(lightPanel),
                enabled, {
                    // For an enabled one-off, the next occurrence is today at the stored hour and
                    // minute, or tomorrow if that has passed too. Example: at 14:00 a start of
                    // yesterday 09:30 becomes tomorrow 09:30, and yesterday 18:00 becomes today
                    // 18:00. Seconds come from the current time because only hour and minute are
                    // copied.
                    if (enabled && scheduleSet.repeatIntervalType == -1) {
                        if (scheduleSet.startTime!!.before(Calendar.getInstance())) {
                            // Handle one off with time passed.
                            // Set it to the next occurence
                            var finalCalendar: Calendar = Calendar.getInstance()
                            finalCalendar.set(
                                Calendar.HOUR_OF_DAY,
                                scheduleSet.startTime!!.get(Calendar.HOUR_OF_DAY)
                            )
                            finalCalendar.set(
                                Calendar.MINUTE,
                                scheduleSet.startTime!!.get(Calendar.MINUTE)
                            )
                            if (finalCalendar.before(Calendar.getInstance())) {
                                //If the calendar time is still before the current time then that means we already passed the passed time and are now at the next day
                                finalCalendar.add(Calendar.DAY_OF_MONTH, 1)

                            }
                            // Each schedule's time and enabled flag are stored together; a null
                            // schedule UUID is passed as an empty string.
                            for (schedule in scheduleSet.scheduleList!!) {
                                ScheduleDAO.setScheduleTimeAndEnabled(
                                    uuid = schedule.getUuid() ?: "",
                                    calendar = finalCalendar,
                                    enabled = true
                                )
                            }

                            ScheduleDAO.setScheduleSetEnabled(scheduleSet.uuid ?: "", enabled)
                        } else {
                            //Handle one off with time not passed. Don't change the time
                            for (schedule in scheduleSet.scheduleList!!) {
                                // The start time is still ahead, so only the enabled flags change.
                                ScheduleDAO.setScheduleEnabled(schedule.getUuid() ?: "", enabled)
                            }
                            ScheduleDAO.setScheduleSetEnabled(scheduleSet.uuid ?: "", enabled)

                        }
                    } else {
                        //Handle enable/disable for all other schedules
                        for (schedule in scheduleSet.scheduleList!!) {
                            // Repeating schedules keep their times; only the enabled flags of the
                            // schedules and the set are stored.
                            ScheduleDAO.setScheduleEnabled(schedule.getUuid() ?: "", enabled)
                        }
                        ScheduleDAO.setScheduleSetEnabled(scheduleSet.uuid ?: "", enabled)

                    }
                }, {
                    Toast.makeText(
                        context,
                        R.string.lightPanelUnreachable,
                        Toast.LENGTH_SHORT
                    ).show()
                    // On failure, the in-memory flags of the schedules and the stored set are set
                    // back to the opposite of the requested state.
                    for (s in scheduleSet.scheduleList!!) {
                        s.setEnabled(!enabled)
                    }
                    ScheduleDAO.setScheduleSetEnabled(scheduleSet.uuid ?: "", !enabled)

                })
        }
    }

    /**
     * Asks for confirmation first; cancelling closes the dialog and leaves the set untouched.
     */
    override fun scheduleDeletePressed(scheduleSet: ScheduleSet) {
        AlertDialog.Builder(context!!)
            .setTitle(R.string.deleteSchedule)
            .setMessage(R.string.deleteScheduleMessage)
            .setPositiveButton(R.string.delete) { dialog, which ->
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                    "SCHEDULE",
                    "delete_schedule"
                )
                // Works on a copy looked up by UUID rather than on the cell's instance. A null
                // result means the set is no longer stored, so the list is only refreshed.
                val schedules = scheduleSet.let { ScheduleDAO.scheduleSetsCopyForUUID(it.uuid) }
                schedules?.let { deleteSchedule(it) } ?: notifySchedulesChanged()

            }
            .setNegativeButton(R.string.cancel, null).create().show()
    }

    /**
     * Sends a delete for each accessory's schedule ids. On success the set is removed locally with
     * deleteIfValid, which reports its own success or failure message.
     */
    private fun deleteSchedule(scheduleSet: ScheduleSet) {
        if (getContext()?.getService() == null || getContext()?.getWriteController() == null || !scheduleSet.isValid) {
            showSnackbarMessage(R.string.lightPanelUnreachable)
            return
        }
        showSnackbarMessage(R.string.deletingScheduleFromPanels)
        try {
            for (lightPanel in scheduleSet.accessories!!) {
                getContext()?.getWriteController()?.writeDeleteSchedules(
                    accessory = lightPanel,
                    scheduleArray = scheduleSet.getIdsArray(lightPanel),
                    callback = {
                        scheduleSet.deleteIfValid({
                            // on success
                            showSnackbarMessage(R.string.deleteScheduleSuccessful)
                        }, {
                            // on failure
                            showSnackbarMessage(R.string.deleteScheduleFailed)
                        })
                    },
                    failure = { failureReason ->
                        JalnerelLog.d(TAG, " SCHEDULE DELETE")
                        when (failureReason) {
                            // Wi-Fi and connection failures only show a message and keep the set.
                            // Any other failure reason still removes the set locally, without a
                            // message.
                            Constants.FAILURE_REASON.WIFI_UNAVAILABLE -> showSnackbarMessage(R.string.networkUnavailable)
                            Constants.FAILURE_REASON.NO_CONNECTION -> showSnackbarMessage(R.string.lightPanelUnreachable)
                            else -> scheduleSet.deleteIfValid({}, {})
                        }
                    })

            }
            // A set with null or empty accessories has nothing to write to, so it is removed
            // locally straight away.
            if (scheduleSet.accessories == null || scheduleSet.accessories!!.isEmpty()) {
                scheduleSet.deleteIfValid({
                    // on success
                    showSnackbarMessage(R.string.deleteScheduleSuccessful)
                }, {})
            }
        } catch (e: JSONException) {
            // A JSONException from any per-accessory write attempt ends the loop and shows the
            // failure message.
            Log.e(TAG, e.toString())
            showSnackbarMessage(R.string.deleteScheduleFailed)
        }

    }
    /**
     * Fixed value reported through MainActivityDelegate.
     */
    override fun getPosition() = 3

    override fun onDismissButtonPressed() {

    }


    /**
     * Jumps to the first item without animation; the scroll listener then hides the top button
     * once the list is near the top.
     */
    private fun onTopPressed() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.scrollToPosition(0)

    }

    fun showSnackbarMessage(resID: Int) {
        // Does nothing when mMessagingListener is null.
        mMessagingListener?.showSnackbarMessage(resID)
    }

    /**
     * The prompt is shown only with a context, a service that is paired with Bluetooth
     * accessories, and a stored preference to show it. Every other path falls through and hides
     * it.
     */
    private fun setUpEssentialsSchedulesPrompt() {
        context?.let {
            it.getService()?.let { service ->
                if (service.isPairedWithBluetoothAccessories()) {
                    if (SharedPreferenceHelpers.getShouldShowEssentialsSchedulePrompt(it)) {
                        requireView().findViewById<GradientPrompt>(R.id.essentialsScheduleGradientPrompt).visibility = View.VISIBLE
                        // Saves the hide preference and calls this method again, which now hides
                        // the prompt, and then opens the help page in a viewer activity.
                        requireView().findViewById<GradientPrompt>(R.id.essentialsScheduleGradientPrompt).setActionOnClickListener {
                            context?.let { ctx ->
                                SharedPreferenceHelpers.putHideEssentialsSchedulePrompt(ctx)
                                setUpEssentialsSchedulesPrompt()
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://helpdesk.lighting.example/hc/en-us")))
                            }
                        }
                        // Closing saves the same hide preference and re-runs this method so the
                        // prompt disappears.
                        requireView().findViewById<GradientPrompt>(R.id.essentialsScheduleGradientPrompt).setCloseOnClickListener {
                            context?.let { ctx ->
                                SharedPreferenceHelpers.putHideEssentialsSchedulePrompt(ctx)
                                setUpEssentialsSchedulesPrompt()
                            }
                        }
                        return
                    }
                }
            }
        }
        requireView().findViewById<GradientPrompt>(R.id.essentialsScheduleGradientPrompt).visibility = View.GONE
    }

    override fun scheduleEditPressed(scheduleSet: ScheduleSet) {
        // Re-reads the set from the default Realm by UUID; use closes that Realm instance when the
        // block ends.
        Realm.getDefaultInstance().use {
            val set = it.where(ScheduleSet::class.java).equalTo("uuid", scheduleSet.uuid).findFirst()
            // Only repeat types 3 and -1 can be edited; any other type, or a set no longer stored,
            // shows the schedule_edit_only_supports_weekly toast.
            if (set != null && (set.repeatIntervalType == 3 || set.repeatIntervalType == -1)) {
                set.accessories?.let { list ->
                    if (hasCompatibleOrReachableLightPanels(list)) {
                        val intent = intentTo(ScheduleEditDynamicActivity)
                        // Only the UUID is passed to the editor, not the set object.
                        intent.putExtra("UUID", scheduleSet.uuid)
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                            "SCHEDULE",
                            "edit_schedule"
                        )
                        startActivityForResult(intent, 9000)
                    } else {
                        Toast.makeText(activity, R.string.lightPanelUnreachable, Toast.LENGTH_LONG)
                            .show()
                    }
                } ?: Toast.makeText(activity, R.string.lightPanelUnreachable, Toast.LENGTH_LONG)
                    .show()

            } else {
                Toast.makeText(activity, R.string.schedule_edit_only_supports_weekly, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }
}
