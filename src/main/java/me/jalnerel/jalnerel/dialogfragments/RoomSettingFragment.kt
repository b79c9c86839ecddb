/*
 * Shows a room's settings as a dialog pinned to the bottom of the screen. It holds the room name,
 * a three-tab strip, an AnimationSelectorFragment hosted as a child, and a circadian card. Tab
 * taps come back through tabSelectedAtIndex and become plugin-type and toggle changes on
 * AnimationSelectorViewModel and the child fragment. The card reports its events through the
 * CircadianCellDelegate methods. The window's size and position are applied in onResume from the
 * width and height passed in.
 */
package me.jalnerel.jalnerel.dialogfragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.CircadianSettingActivity
import me.jalnerel.jalnerel.customui.CircadianCell
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.fragments.dashboard.AnimationSelectorFragment
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationSelectorViewModel

class RoomSettingFragment(val width: Int = 0, val height: Int = 0, val roomPosition: Int = 0, val roomName: String = ""): DialogFragment(), CustomTabStrip.CustomTabStripDelegate, CircadianCell.CircadianCellDelegate {
    companion object {
        const val TAG = "RoomSettingsFragment"
        /**
         * These indices follow the order of the string ids given to setTabs, so reordering either
         * side changes which tab does what.
         */
        const val ALL_FRAG_INDEX = 0
        const val FAV_FRAG_INDEX = 1
        const val ONE_FILL_FRAG_INDEX = 2

        fun newInstance(width: Int, height: Int, roomPosition: Int, roomName: String) =
            RoomSettingFragment(width, height, roomPosition, roomName)

        fun newInstance() =
            RoomSettingFragment(0, 0, 0, "")

    }

    private var circadianCell: CircadianCell? = null
    /**
     * Set in setUpVM from onViewCreated; tabSelectedAtIndex reads it, so tab callbacks must not
     * arrive before the view exists.
     */
    lateinit var animVM : AnimationSelectorViewModel
    private var animationSelectorFragment : AnimationSelectorFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the framework (a rotation, a restored process), the dialog has lost its
        // size and room, so it closes at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_room_settings,
            container
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.roomNameTextView).text = roomName
        setUpUI()
        setUpVM()
    }

    private fun setUpUI() {
        requireView().findViewById<CustomTabStrip>(R.id.animationTab).setTabs(intArrayOf(R.string.all, R.string.favorites, R.string.one_fill), "RoomsSetting", this)
    }

    private fun setUpVM() {
        // ViewModelProvider(this) scopes the view model to this dialog fragment.
        animVM = ViewModelProvider(this).get(AnimationSelectorViewModel::class.java)
        // The selector is built once and reused if the view is created again.
        if (animationSelectorFragment == null) {
            animationSelectorFragment = AnimationSelectorFragment.newInstance(null, true, true, false, false, true)
        }

        // replace removes any fragment already in the container, so only one selector is shown.
        childFragmentManager.beginTransaction().replace(
            R.id.animationSelector,
            animationSelectorFragment!!
        ).commit()
        circadianCell = CircadianCell(requireView().findViewById(R.id.circadian_card), this)
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Applied in onResume, once the dialog's window exists. setLayout takes the width and
        // height exactly as passed to the constructor, in pixels.
        dialog?.window?.setLayout(width, height)
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }

    override fun tabSelectedAtIndex(index: Int) {
        when (index) {
            // Switching to All resets the plugin type. It calls each toggle only while that
            // toggle's flag is set, so a toggle that is already off is left alone.
            ALL_FRAG_INDEX -> {
                animVM.setPluginType(Animation.PluginType.ALL)
                if (animVM.favToggled) {
                    animationSelectorFragment?.toggleFav()
                }
                if (animVM.playlistToggled) {
                    animationSelectorFragment?.togglePlaylist()
                }
            }
            // toggleFav is called only when favToggled is false. The plugin type and the playlist
            // toggle stay as they were.
            FAV_FRAG_INDEX -> {
                if (!animVM.favToggled) {
                    animationSelectorFragment?.toggleFav()
                }
            }
            // One fill sets the COLOR type but leaves both toggles unchanged. Indices outside 0 to
            // 2 do nothing.
            ONE_FILL_FRAG_INDEX -> {
                animVM.setPluginType(Animation.PluginType.COLOR)

            }
        }
    }

    /**
     * The circadian card's swipe, press, close and edit events are not acted on in this dialog;
     * only the setting button does something.
     */
    override fun effectBeganSwipe() {

    }

    override fun effectFinishSwipe() {

    }

    override fun effectPressed() {

    }

    override fun effectFinishedClose() {

    }

    override fun effectEditButtonPressed() {
    }

    override fun effectSettingButtonPressed() {
        val intent = Intent(getContext(), CircadianSettingActivity::class.java)
        context?.startActivity(intent)
    }
}
