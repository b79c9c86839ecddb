/*
 * Lets the user choose what one side of a remote does for one accessory: either a simple option or
 * a color, rhythm or interactive animation, each shown on its own tab. onCreate resolves the
 * accessory, remote and side from intent extras and builds the tab strip and list. The selected
 * tab index is shared state that the adapter reads for its row count, view type and binding. A
 * press on a cell sets the activity result, sends an analytics event and writes the choice through
 * the write controller. A successful write refreshes the list; a failed write shows a toast.
 */
package me.jalnerel.jalnerel.nanoleafremote.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable
import java.util.HashMap

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.customui.EmptyViewHolder
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.RemoteSide
import me.jalnerel.jalnerel.models.RemoteSideAction
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.nanoleafremote.R
import me.jalnerel.jalnerel.nanoleafremote.customui.RemoteEffectSimpleViewHolder
import me.jalnerel.jalnerel.nanoleafremote.customui.RemoteEffectViewHolder
import me.jalnerel.jalnerel.nanoleafremote.utils.RemoteSideHelper

/**
 * Receives tab changes from the tab strip and presses from both kinds of effect cell. Delegating
 * CoroutineScope to MainScope makes the launch calls here run on the main thread until onDestroy
 * cancels the scope.
 */
class RemoteAnimationsActivity : ServiceBoundActivity(),
        CustomTabStrip.CustomTabStripDelegate,
        RemoteEffectViewHolder.RemoteEffectCellDelegate,
        RemoteEffectSimpleViewHolder.RemoteEffectSimpleCellDelegate,
        CoroutineScope by MainScope() {
    private var customTabStrip: CustomTabStrip? = null
    private var recyclerView: RecyclerView? = null
    private var remote: Remote? = null
    private var remoteSide: RemoteSide? = null
    private var remoteSideAction: RemoteSideAction? = null
    /**
     * Must be resolved before the lazy lists below are first read, because each lazy block
     * captures the accessory at that first access and never recomputes.
     */
    var mAccessoryCopy: Accessory? = null
    // Indexed by REMOTE_AURORA_SIMPLE_OPTION ordinal
    val simpleAnimationsArray: Array<String> by lazy { Constants.REMOTE_AURORA_SIMPLE_OPTION.values().map { it.toString() }.toTypedArray() }
    /**
     * Each list is loaded once and then kept, so animations added for the device while this screen
     * is open do not appear.
     */
    val animationsArray: List<Animation> by lazy { AnimationDAO.getAnimationsCopyForDevice(mAccessoryCopy, Animation.PluginType.COLOR) }
    val rhythmAnimationsArray: List<Animation> by lazy { AnimationDAO.getAnimationsCopyForDevice(mAccessoryCopy, Animation.PluginType.RHYTHM) }
    val interactiveAnimationsArray: List<Animation> by lazy { AnimationDAO.getAnimationsCopyForDevice(mAccessoryCopy, Animation.PluginType.INTERACTIVE) }
    /**
     * Holds one of the companion tab constants; 0 is the simple tab, which the strip shows first.
     */
    private var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_animations)

        if (intent != null) {
            intent.extras?.let {
                val accessoryPairingId = intent.getStringExtra(ACCESSORY_PAIRING_ID_EXTRA)
                // The lookup runs twice, once to test for emptiness and once to take the first
                // match; any further accessories with the same pairing id are ignored.
                if (AccessoryRealmFinder.findAccessoryListCopyByPairingId(accessoryPairingId).isNotEmpty()) {
                    mAccessoryCopy = AccessoryRealmFinder.findAccessoryListCopyByPairingId(accessoryPairingId)[0]
                }
                val remoteUuid   = intent.getStringExtra("REMOTE_UUID_EXTRA")
                val remoteSideUuid = intent.getStringExtra("REMOTE_SIDE_UUID_EXTRA")
                this.remote = Remote.getCopyFromUUID(remoteUuid)
                this.remoteSide = RemoteSideHelper.getCopyFromUUID(remoteSideUuid)
                // A missing accessory, remote or side cancels the screen and returns early, so no
                // views or adapter are set up.
                if (mAccessoryCopy == null || remote == null || remoteSide == null) {
                    Log.e(TAG, "Could not find lightPanel! Make sure $ACCESSORY_PAIRING_ID_EXTRA is set")
                    setResult(RESULT_CANCELED)
                    finish()
                    return
                }
            }
        }

        customTabStrip = findViewById(R.id.customTabStrip)
        recyclerView = findViewById(R.id.recyclerView)

        // Only these accessory types get the fourth, interactive tab, so INTERACTIVE_EFFECTS_TAB
        // can only be selected for them.
        if (mAccessoryCopy!!.isCanvas || mAccessoryCopy!!.isULP) {
            customTabStrip!!.setTabs(intArrayOf(me.jalnerel.jalnerel.R.string.simple, me.jalnerel.jalnerel.R.string.color, me.jalnerel.jalnerel.R.string.rhythm, me.jalnerel.jalnerel.R.string.interactive), "Remote Config", this, true)
        } else {
            customTabStrip!!.setTabs(intArrayOf(me.jalnerel.jalnerel.R.string.simple, me.jalnerel.jalnerel.R.string.color, me.jalnerel.jalnerel.R.string.rhythm), "Remote Config", this, false)
        }

        // Reuses the side's stored action for this accessory, or builds a new one so that binding
        // always has an action to read animationName from; nothing is saved here.
        remoteSideAction = remoteSide!!.remoteSideActionForAccessory(mAccessoryCopy!!)

        if (remoteSideAction == null) {
            remoteSideAction = RemoteSideAction(remoteSide!!, mAccessoryCopy!!)
        }

        // The inner adapter reads currentTab, the lazy lists and remoteSideAction straight from
        // this activity.
        recyclerView?.adapter = RecyclerViewAdapter()
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.apply {
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }

    /**
     * Cancelling the scope drops any refresh still pending from a write callback.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    /**
     * Throws if called before onCreate has found the accessory.
     */
    override fun getAccessory(): Accessory {
        return mAccessoryCopy!!
    }

    /**
     * Maps the toolbar home button to the normal back behaviour.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The whole list is rebound because the row count, view types and data source all depend on
     * currentTab.
     */
    override fun tabSelectedAtIndex(index: Int) {
        currentTab = index

        recyclerView?.adapter?.notifyDataSetChanged()
    }

    internal inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * viewType comes from getItemViewType below; unknown values fall back to the simple cell
         * layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                EFFECT_CELL -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_remote_effect, parent, false)
                    RemoteEffectViewHolder(view, this@RemoteAnimationsActivity)
                }
                EMPTY_COLOUR_CELL -> {
                    val view = LayoutInflater.from(parent.context).inflate(me.jalnerel.jalnerel.R.layout.cell_colour_empty, parent, false)
                    EmptyViewHolder(view)
                }
                EMPTY_MUSIC_CELL -> {
                    val view = LayoutInflater.from(parent.context).inflate(me.jalnerel.jalnerel.R.layout.cell_music_empty, parent, false)

                    view.findViewById<View>(me.jalnerel.jalnerel.R.id.watchVideoButton).setOnClickListener { }

                    EmptyViewHolder(view)
                }
                SIMPLE_EFFECT_CELL -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_remote_effect_simple, parent, false)
                    RemoteEffectSimpleViewHolder(view, this@RemoteAnimationsActivity)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_remote_effect_simple, parent, false)
                    RemoteEffectSimpleViewHolder(view, this@RemoteAnimationsActivity)
                }
            }
        }

        /**
         * On the simple tab the position equals the option's ordinal, so the same position indexes
         * simpleAnimationsArray; a row is marked as chosen when that name equals the stored
         * animationName.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (currentTab) {
                SIMPLE_EFFECTS_TAB -> {
                    if (holder is RemoteEffectSimpleViewHolder) {
                        val option = Constants.REMOTE_AURORA_SIMPLE_OPTION.values()[position]
                        holder.bindSelf(option, (simpleAnimationsArray[position] == remoteSideAction!!.animationName))
                    }
                    if (holder is RemoteEffectViewHolder) {
                        val effect = animationsArray[position]
                        holder.bindSelf(animationsArray[position], (remoteSideAction!!.animationName != null && remoteSideAction!!.animationName == effect.name))
                    }
                }
                // For an empty list the single row is an EmptyViewHolder, so the type check skips
                // indexing into the empty list.
                COLOUR_EFFECTS_TAB -> {
                    if (holder is RemoteEffectViewHolder) {
                        val effect = animationsArray[position]
                        holder.bindSelf(animationsArray[position], (remoteSideAction!!.animationName != null && remoteSideAction!!.animationName == effect.name))
                    }
                }
                RHYTHM_EFFECTS_TAB -> {
                    if (holder is RemoteEffectViewHolder) {
                        val effect = rhythmAnimationsArray[position]
                        holder.bindSelf(rhythmAnimationsArray[position], (remoteSideAction!!.animationName != null && remoteSideAction!!.animationName == effect.name))
                    }
                }
                INTERACTIVE_EFFECTS_TAB -> {
                    if (holder is RemoteEffectViewHolder) {
                        val effect = interactiveAnimationsArray[position]
                        holder.bindSelf(interactiveAnimationsArray[position], (remoteSideAction!!.animationName != null && remoteSideAction!!.animationName == effect.name))
                    }
                }
            }
        }

        /**
         * Example: on the rhythm tab with no rhythm animations, position 0 gets EMPTY_MUSIC_CELL;
         * with three animations every position gets EFFECT_CELL. The interactive tab reuses the
         * music placeholder.
         */
        override fun getItemViewType(position: Int): Int {
            return when (currentTab) {
                SIMPLE_EFFECTS_TAB -> SIMPLE_EFFECT_CELL
                COLOUR_EFFECTS_TAB -> if (position == 0 && animationsArray.isEmpty()) EMPTY_COLOUR_CELL else EFFECT_CELL
                RHYTHM_EFFECTS_TAB -> if (position == 0 && rhythmAnimationsArray.isEmpty()) EMPTY_MUSIC_CELL else EFFECT_CELL
                INTERACTIVE_EFFECTS_TAB -> if (position == 0 && interactiveAnimationsArray.isEmpty()) EMPTY_MUSIC_CELL else EFFECT_CELL
                else -> EMPTY_COLOUR_CELL
            }
        }

        /**
         * max(1, size) keeps one row for the placeholder: 0 animations gives 1 row, 7 gives 7.
         */
        override fun getItemCount(): Int {
            return when (currentTab) {
                SIMPLE_EFFECTS_TAB -> Constants.REMOTE_AURORA_SIMPLE_OPTION.values().size
                COLOUR_EFFECTS_TAB -> max(1, animationsArray.size)
                RHYTHM_EFFECTS_TAB -> max(1, rhythmAnimationsArray.size)
                INTERACTIVE_EFFECTS_TAB -> max(1, interactiveAnimationsArray.size)
                else -> 0
            }
        }
    }

    /**
     * The position indexes the list of the current tab; on the simple tab no list matches, so only
     * the refresh runs.
     */
    override fun effectPressed(position: Int) {
        var animation: Animation? = null

        when (currentTab) {
            COLOUR_EFFECTS_TAB -> {
                animation = animationsArray[position]
            }
            RHYTHM_EFFECTS_TAB -> {
                animation = rhythmAnimationsArray[position]
            }
            INTERACTIVE_EFFECTS_TAB -> {
                animation = interactiveAnimationsArray[position]
            }
        }

        recyclerView?.adapter?.notifyDataSetChanged()

        // The result intent is set before the write is attempted, so it stays set whether or not
        // the write succeeds.
        if (animation != null) {
            val intent = Intent()
            intent.putExtra(ANIMATION_UUID_EXTRA, animation.uuid)
            intent.putExtra(ACCESSORY_PAIRING_ID_EXTRA, mAccessoryCopy!!.accessoryPairingId)
            setResult(RESULT_OK, intent)
            setAnimationForSide(animation.name)
        }
    }

    /**
     * option is put in the intent as a Serializable extra so the caller can read the enum back.
     */
    override fun effectSimpleOptionPressed(option: Constants.REMOTE_AURORA_SIMPLE_OPTION?) {
        val intent = Intent()
        intent.putExtra(REMOTE_AURORA_SIMPLE_OPTION_EXTRA, option as Serializable?)
        intent.putExtra(ACCESSORY_PAIRING_ID_EXTRA, mAccessoryCopy!!.accessoryPairingId)
        setResult(RESULT_OK, intent)
        // The ordinal picks the option's string from simpleAnimationsArray, which holds the
        // toString of each enum value.
        setAnimationForSide(simpleAnimationsArray[option!!.ordinal])
    }

    /**
     * The event always carries the side index. scene_type is chosen by tab: 4, 5 or 6 for the
     * color, rhythm or interactive tabs. On the simple tab it is 1, 2 or 3 when the name equals
     * the localized on, off or unassigned string; if no string matches, the key is left out.
     */
    private fun setAnimationForSide(animationName: String?) {
        if (mAccessoryCopy != null) {
            val event = HashMap<String, Any>()
            event["side"] = remoteSide!!.index

            when (currentTab) {
                SIMPLE_EFFECTS_TAB -> {
                    when (animationName) {
                        getString(me.jalnerel.jalnerel.R.string.on) -> event["scene_type"] = 1
                        getString(me.jalnerel.jalnerel.R.string.off) -> event["scene_type"] = 2
                        getString(me.jalnerel.jalnerel.R.string.unassigned) -> event["scene_type"] = 3
                    }
                }
                COLOUR_EFFECTS_TAB -> {
                    event["scene_type"] = 4
                }
                RHYTHM_EFFECTS_TAB -> {
                    event["scene_type"] = 5
                }
                INTERACTIVE_EFFECTS_TAB -> {
                    event["scene_type"] = 6
                }
            }

            // The analytics event is sent before the write, so it is logged even if the write is
            // skipped or fails.
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(event, "REMOTE", "set_side")

            // The write happens only when a write controller exists and the accessory, remote,
            // side and name are all non-null; otherwise nothing is written and no toast is shown.
            getWriteController()?.let { writeController ->
                mAccessoryCopy?.let { accessory ->
                    remote?.let { remote ->
                        remoteSide?.let { remoteSide ->
                            animationName?.let { animationName ->
                                writeController.writeRemoteSideAction(accessory, remote, remoteSide, animationName, {
                                    // Launching in the activity's MainScope runs the refresh on
                                    // the main thread, and it is dropped once onDestroy has
                                    // cancelled the scope.
                                    launch {
                                        recyclerView?.adapter?.notifyDataSetChanged()
                                    }
                                }, { reason: Constants.FAILURE_REASON ->
                                    Log.d(TAG, "setAnimationForSide - Could not write command 'configureRemotes' to AURORA with error: $reason")
                                    // Shows a short toast on failure and does not change the
                                    // result intent that was already set.
                                    Toast.makeText(this, me.jalnerel.jalnerel.R.string.remoteUnreachable, Toast.LENGTH_SHORT).show()
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "RemoteAnimations"

        /**
         * View type ids only need to be distinct from one another, since RecyclerView pools and
         * reuses holders by these values.
         */
        const val SIMPLE_EFFECT_CELL = 5
        const val EFFECT_CELL = 1
        const val EMPTY_COLOUR_CELL = 3
        const val EMPTY_MUSIC_CELL = 4

        /**
         * The keys below name extras in the result intent; ACCESSORY_PAIRING_ID_EXTRA is also read
         * from the launching intent.
         */
        const val REMOTE_AURORA_SIMPLE_OPTION_EXTRA = "REMOTE_AURORA_SIMPLE_OPTION_EXTRA"

        const val ANIMATION_UUID_EXTRA = "ANIMATION_UUID_EXTRA"
        const val ACCESSORY_PAIRING_ID_EXTRA = "ACCESSORY_PAIRING_ID_EXTRA"

        /**
         * Tab indices must match the order of the string ids passed to setTabs in onCreate:
         * simple, color, rhythm, then interactive.
         */
        private const val SIMPLE_EFFECTS_TAB = 0
        private const val COLOUR_EFFECTS_TAB = 1
        private const val RHYTHM_EFFECTS_TAB = 2

        private const val INTERACTIVE_EFFECTS_TAB = 3
    }
}
