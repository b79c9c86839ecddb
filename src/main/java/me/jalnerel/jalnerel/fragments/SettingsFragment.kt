/*
 * Shows the dashboard's settings screen: a list of menu rows supplied by SettingsAdapter, a
 * version label, and a badge that adds up firmware and warning counts. The counts and current user
 * come from a DashboardViewModel shared with the host activity, and each change of them refreshes
 * the badge or redraws the list. The adapter reports a tapped row back to profileItemClicked,
 * which logs the choice and starts the matching activity. An inner item decoration draws a theme
 * divider under each row whose cell asks for a separator.
 */
package me.jalnerel.jalnerel.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.CircadianSettingActivity
import me.jalnerel.jalnerel.activities.HelpActivity
import me.jalnerel.jalnerel.activities.HubsAndLightsActivity
import me.jalnerel.jalnerel.activities.SettingsActivity
import me.jalnerel.jalnerel.activities.ThreadSettingActivity
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity
import me.jalnerel.jalnerel.adapters.SettingsAdapter
import me.jalnerel.jalnerel.customui.SettingsCell
import me.jalnerel.jalnerel.listeners.MainActivityDelegate
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.dashboard.CanvasLayoutCreator
import me.jalnerel.jalnerel.utilities.dashboard.ManageHomesActivity
import me.jalnerel.jalnerel.utilities.dashboard.Remotes
import me.jalnerel.jalnerel.utilities.dashboard.RoomsActivity
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

/**
 * The fragment acts as the adapter's ProfileChangeListner, so row taps come back to
 * profileItemClicked.
 */
class SettingsFragment : ServiceBoundFragment(), MainActivityDelegate, CoroutineScope by MainScope(),
    SettingsAdapter.ProfileChangeListner {

    companion object {
        fun newInstance(): SettingsFragment = SettingsFragment()

        private const val TAG = "SettingsFragment"
    }

    /**
     * Scoped to the host activity, so these LiveData values are shared with it and with other
     * fragments of that activity.
     */
    private val vm: DashboardViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is attached before the observers are registered, so the currentUser
        // observer's notifyDataSetChanged has an adapter to redraw.
        setUpView()
        setUpViewModel()
    }

    private fun setUpView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = profileListAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(SettingsItemDecoration(requireContext()))

        // Formats to " 7.0.1 (260)", which is appended straight after the localized version label
        // text.
        val versionCode =  " %s (%d)".format("7.0.1", 260)
        val versionLabelText = String.format(resources.getString(R.string.version))
        requireView().findViewById<TextView>(R.id.versionLabel).text = "$versionLabelText$versionCode"
    }
    private fun setUpViewModel() {
        // Both count observers call the same method, which reads both values, so a change to
        // either one recomputes the combined badge.
        vm.firmwareCount.observe(viewLifecycleOwner, {
            showFirmwareCount()
        })

        vm.warningCount.observe(viewLifecycleOwner, {
            showFirmwareCount()
        })

        // The new user value itself is not read; any change just redraws every row.
        vm.currentUser.observe(viewLifecycleOwner, {
           requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        })
    }
    //Show Warning count
    override fun onResume() {
        super.onResume()
        // The badge is recomputed on each resume as well as by the observers. The circadian row is
        // then removed through the adapter and the whole list is redrawn.
        showFirmwareCount()
        profileListAdapter.removeCircadianLightingSetting()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }



    /**
     * A missing LiveData value counts as 0. For example, 0 firmware and 2 warnings show "2" with
     * the warning tint, 1 firmware and 0 warnings show "1" in red, and 0 and 0 hide both badge
     * views.
     */
    private fun showFirmwareCount() {
        val firmwareCount: Int = vm.firmwareCount.value ?: 0
        val warningCount: Int = vm.warningCount.value ?: 0
        val count: Int = firmwareCount + warningCount
        if (count > 0) {
            JalnerelLog.d("Warnings", "show warning count more")

            requireView().findViewById<TextView>(R.id.firmwareCountTextView)?.text = count.toString()
            requireView().findViewById<TextView>(R.id.firmwareCountTextView)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.firmwareCountImageView)?.visibility = View.VISIBLE
            // The warning colour is used only when every counted item is a warning. Any firmware
            // count makes the badge red.
            if (firmwareCount == 0)
                requireView().findViewById<ImageView>(R.id.firmwareCountImageView)?.drawable
                    ?.setTint(ContextCompat.getColor(requireContext(), R.color.jalnerelWarningBadge))
            else
                requireView().findViewById<ImageView>(R.id.firmwareCountImageView)?.drawable
                    ?.setTint(ContextCompat.getColor(requireContext(), R.color.jalnerelBadgeRed))
        } else {
            JalnerelLog.d("Warnings", "show warning count empty")
            requireView().findViewById<TextView>(R.id.firmwareCountTextView)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.firmwareCountImageView)?.visibility = View.GONE
        }
        //Set Warning Count in profilePage
        profileListAdapter.setFirmwareCount(vm.firmwareCount.value ?: 0, vm.warningCount.value ?: 0)
    }

    /**
     * Fixed answers for MainActivityDelegate. Scroll values passed in are ignored.
     */
    override fun getPosition() = 4
    override fun setScroll(scrollValue: Int) {}

    /**
     * Created lazily on first use and kept by the fragment instance, so a recreated view
     * reattaches the same adapter with its state.
     */
    private val profileListAdapter by lazy { SettingsAdapter(this) }

    /**
     * Dispatches on the string resource id of the tapped row. An id not listed here does nothing.
     * Rows started through the activity send their result to the host activity, while
     * startActivity calls on the fragment expect no result.
     */
    override fun profileItemClicked(resourceId: Int) {
        when(resourceId) {
            R.string.settings -> {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("MENU", "settings_selected")
                JalnerelLog.d("MainActivity", "Settings: Settings Selected")
                // Started through the host activity, so the ACCOUNT_CHANGED_RESULT result goes to
                // the activity's onActivityResult. If the fragment is detached, activity is null
                // and nothing starts.
                activity?.startActivityForResult(Intent(context, SettingsActivity::class.java), MainActivity.ACCOUNT_CHANGED_RESULT)
            }
            // Uses the same ACCOUNT_CHANGED_RESULT request code as the settings row, so the
            // activity cannot tell these results apart by request code.
            R.string.thread_network ->{
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("MENU", "thread_network_selected")
                JalnerelLog.d("MainActivity", "Settings: Thread Network Selected")
                activity?.startActivityForResult(Intent(context, ThreadSettingActivity::class.java), MainActivity.ACCOUNT_CHANGED_RESULT)
            }
            R.string.circadian_lighting -> {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("MENU", "circadian_lighhting_selected")
                JalnerelLog.d("MainActivity", "Settings: Circadian Lighting Selected")
                activity?.startActivityForResult(Intent(context, CircadianSettingActivity::class.java), MainActivity.ACCOUNT_CHANGED_RESULT)
            }
            R.string.rooms -> {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("MENU", "room_selected")
                JalnerelLog.d("MainActivity", "Settings: Manage Rooms Selected")
                startActivity(intentTo(RoomsActivity))
            }
            // The only row that sends no analytics event before starting its activity.
            R.string.signInCloudTitle -> {
                Log.w("MainActivity", "Log in")
                val intent = Intent(context, LoginActivity::class.java)
                activity?.startActivityForResult(intent, MainActivity.ACCOUNT_CHANGED_RESULT)
            }
            R.string.feedback -> {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("MENU", "help_and_feedback_selected")
                JalnerelLog.d("MainActivity", "Settings: Help & Feedback")
                startActivity(Intent(context, HelpActivity::class.java))
            }
            R.string.layoutAssistant -> {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("MENU", "layout_assistant_selected")
                JalnerelLog.d("MainActivity", "Settings: Layout Creator Selected")
                startActivity(intentTo(CanvasLayoutCreator))
            }
            R.string.shop -> {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("MENU", "shop_selected")
                ShopHelper.goToShopForProduct(context!!,null)
            }
            R.string.devices -> {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("MENU", "my_devices_selected")
                JalnerelLog.d("MainActivity", "Settings: My Devices Selected")
                Log.w("MainActivity", "My Devices")
                // Started through the host activity with request code 9001, so any result is
                // handled there, not in this fragment.
                activity?.startActivityForResult(Intent(context, HubsAndLightsActivity::class.java), 9001)
            }
            R.string.homes ->{
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("MENU", "homes_selected")
                JalnerelLog.d("MainActivity", "Settings: Homes Selected")
                Log.w("MainActivity", "Manage Homes")
                startActivity(intentTo(ManageHomesActivity))
            }

            R.string.remote ->{
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("MENU", "remote_selected")
                JalnerelLog.d("MainActivity", "Settings: Remote Selected")
                Log.w("MainActivity", "Remote")
                startActivity(intentTo(Remotes))
            }
        }
    }

    /**
     * SettingsItemDecoration. Custom divider will be used
     */
    inner class SettingsItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
        /**
         * Reads the theme's list divider attribute. This is the only drawable used for separators.
         */
        private val attrs = intArrayOf(android.R.attr.listDivider)
        private val bounds = Rect()
        /**
         * Stays null when the theme defines no divider. onDraw then draws nothing.
         */
        private var divider: Drawable?

        init {
            // The styled attributes are recycled right after the single drawable is read.
            val a = context.obtainStyledAttributes(attrs)
            divider = a.getDrawable(0)
            a.recycle()
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Without a layout manager or a divider there is nothing to lay out or draw, so the
            // frame has no separators.
            if (parent.layoutManager == null || divider == null) {
                return
            }
            drawVertical(c, parent)
        }

        /**
         * Draws after the rows, so the divider lies over each row's bottom edge. This class
         * reserves no item offsets for it.
         */
        private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
            canvas.save()
            val left: Int
            val right: Int
            // With clipToPadding the divider spans only the padded content area and is clipped to
            // it. Without it, the divider spans the full width.
            if (parent.clipToPadding) {
                left = parent.paddingLeft
                right = parent.width - parent.paddingRight
                canvas.clipRect(left, parent.paddingTop, right,
                    parent.height - parent.paddingBottom)
            } else {
                left = 0
                right = parent.width
            }
            val childCount = parent.childCount
            // Assumes the list's adapter is a SettingsAdapter and that its data items are
            // SettingsCell. The casts throw if either assumption fails.
            val adapter = parent.adapter as SettingsAdapter
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                // Child index differs from the item position once the list is scrolled
                val itemPosition = parent.getChildAdapterPosition(child)
                // NO_POSITION is skipped because a row being removed or not yet bound has no valid
                // index into the adapter data.
                if (itemPosition != RecyclerView.NO_POSITION &&
                    (adapter.data[itemPosition] as SettingsCell).showSeparator) {
                    parent.getDecoratedBoundsWithMargins(child, bounds)
                    // Adding translationY makes the divider follow a row while it animates. With
                    // bounds.bottom 200, translationY 0 and a divider 2 high, the divider covers
                    // 198 to 200.
                    val bottom = bounds.bottom + Math.round(child.translationY)
                    val top = bottom - divider!!.intrinsicHeight
                    divider?.setBounds(left, top, right, bottom)
                    divider?.draw(canvas)
                }

            }
            // Restores the canvas saved before the padding clip, so the clip does not leak into
            // later drawing.
            canvas.restore()
        }
    }
}
