/*
 * Shows a dashboard list of effect cells that are either simple scenes or basic animations. Each
 * row's view type and content are worked out on every call from the view model: pairing state,
 * favourites mode and its favourites list, and getAllScenes(). The adapter's own two lists, set
 * through setSceneList and setBasicList, only affect the row count and the empty-list check. In
 * favourites mode with drag enabled, touching a cell starts an ItemTouchHelper drag, and
 * onViewMoved passes the reorder back to the view model.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.CloudSyncActivity
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.customui.EffectCell
import me.jalnerel.jalnerel.customui.EmptyViewHolder
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.viewmodels.dashboard.SimpleSceneSelectorViewModel

/**
 * editeEnabled is passed unchanged to every bindSelf call. selectable gates the selected
 * highlight. touchHelper may be null, and then touching a cell starts no drag.
 */
class DashboardSimpleSceneAdapter(private val context: Context, private val vm: SimpleSceneSelectorViewModel, private val editeEnabled: Boolean, private val selectable: Boolean, private val delegate: EffectCell.EffectCellDelegate, private val simpleSceneSupported: Boolean = false, private val touchHelper: ItemTouchHelper? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Used only by getItemCount and by the position-0 empty check in getItemViewType; bound rows
     * read vm.getAllScenes() instead.
     */
    var mSimpleSceneList: List<SimpleScene>? = null
    /**
     * Guard shared by both list setters: a setter called while either one is still running returns
     * at once and the new list is dropped, not queued.
     */
    var isRefreshing = false

    /**
     * Null-safe view so that counting and empty checks treat an unset list as empty.
     */
    private fun getSafeSceneList(): List<SimpleScene> {
        return mSimpleSceneList ?: emptyList()
    }

    var mBasicAnimationList: List<BasicAnimation>? = null

    private fun getSafeBasicAnimationList(): List<BasicAnimation> {
        return mBasicAnimationList ?: emptyList()
    }

    /**
     * The two cell types inflate the same layout into an EffectCell. The empty types build an
     * EmptyViewHolder. Unknown types fall back to the cloud-sync failure cell.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cell =
            when (viewType) {
                VIEW_TYPE_BASIC -> {
                    LayoutInflater.from(context)
                        .inflate(R.layout.cell_basic_scene, parent, false)
                        .let {
                            EffectCell(it, delegate)
                        }
                }
                VIEW_TYPE_SIMPLE -> {
                    LayoutInflater.from(context)
                        .inflate(R.layout.cell_basic_scene, parent, false)
                        .let {
                            EffectCell(it, delegate)
                        }
                }

                // Differs from the colour empty cell only in its layout and the third constructor
                // argument.
                VIEW_TYPE_EMPTY_FAV -> LayoutInflater.from(context)
                    .inflate(R.layout.cell_fav_empty, parent, false)
                    .let { EmptyViewHolder(it, true, true, simpleSceneSupported) }

                VIEW_TYPE_EMPTY_COLOUR -> LayoutInflater.from(context)
                    .inflate(R.layout.cell_colour_empty, parent, false)
                    .let { EmptyViewHolder(it, true, false, simpleSceneSupported) }

                VIEW_TYPE_ERROR_EMPTY_ACCESSORY -> LayoutInflater.from(context)
                    .inflate(R.layout.cell_cloud_sync_failed, parent, false)
                    .let {
                        // The resolve link opens CloudSyncActivity from the adapter's context.
                        it.findViewById<View>(R.id.resolveIssueTextView).setOnClickListener {
                            val intent =
                                Intent(context, CloudSyncActivity::class.java)
                            context.startActivity(intent)
                        }
                        EmptyViewHolder(it)
                    }

                VIEW_TYPE_EMPTY_SEARCH_RESULT -> LayoutInflater.from(context)
                    .inflate(R.layout.empty_search_layout, parent, false)
                    .let {
                        EmptyViewHolder(it)
                    }
                else -> LayoutInflater.from(context)
                    .inflate(R.layout.cell_cloud_sync_failed, parent, false)
                    .let {
                        it.findViewById<View>(R.id.resolveIssueTextView).setOnClickListener {
                            val intent =
                                Intent(context, CloudSyncActivity::class.java)
                            context.startActivity(intent)
                        }
                        EmptyViewHolder(it)
                    }
            }
        return cell
    }

    /**
     * Drops the call while a refresh is running. Outside favourites mode it sorts the caller's
     * list in place by name string, so the caller sees the new order too. The comparison is
     * case-sensitive: "b", "A", "a" sorts to "A", "a", "b".
     */
    fun setSceneList(newList: List<SimpleScene>) {
        if (isRefreshing) return
        isRefreshing = true
        if (!vm.favToggled)
            Collections.sort(newList) { o1, o2 ->
                when {
                    o1.name.toString() < (o2.name.toString()) -> -1
                    o1.name.toString() > (o2.name.toString()) -> 1
                    else -> 0
                }
            }

        JalnerelLog.d(TAG, "update simple scene list")
        val oldSceneList = mSimpleSceneList
        // Both branches replace the whole list and redraw every row; no per-item diff is computed.
        if (oldSceneList.isNullOrEmpty()) {
            JalnerelLog.d(TAG, "update entire list")
            mSimpleSceneList = newList
            notifyDataSetChanged()
            isRefreshing = false
        } else {
            mSimpleSceneList = newList
            notifyDataSetChanged()
            isRefreshing = false
        }
    }

    /**
     * Unlike setSceneList, this sorts a mutable copy, so the caller's list keeps its order.
     * Passing null clears the list, which counts as zero rows.
     */
    fun setBasicList(newList: List<BasicAnimation>?) {
        val list = newList?.toMutableList()
        if (isRefreshing) return
        isRefreshing = true
        if (!vm.favToggled && list != null)
            list.sortWith { o1, o2 ->
                when {
                    o1.name.toString() < (o2.name.toString()) -> -1
                    o1.name.toString() > (o2.name.toString()) -> 1
                    else -> 0
                }
            }

        JalnerelLog.d(TAG, "update simple scene list")
        JalnerelLog.d(TAG, "update entire list")
        mBasicAnimationList = list
        notifyDataSetChanged()
        isRefreshing = false
    }

    /**
     * Items are looked up by runtime class. A row counts as current when currentScene's name
     * matches the item name or, for scenes, the sceneId string. It counts as selected only when
     * selectable is true and selectedScenes contains the name.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (vm.isSecretLabs()) {
            Helpers.setCustomFont(
                holder.itemView,
                ResourcesCompat.getFont(context, R.font.secretlabs)!!
            )
        }

        // A position past the favourites size is the empty placeholder and gets no binding.
        if (vm.favToggled) {
            if (holder is EffectCell && position < (vm.favListLiveData.value?.size ?: 0)) {
                when {
                    vm.favListLiveData.value?.get(position) is SimpleScene -> {
                        val scene = vm.favListLiveData.value?.get(position) as SimpleScene
                        holder.bindSelf(
                            position,
                            editeEnabled,
                            scene,
                            vm.currentScene.value != null && ((scene.name.equals(vm.currentScene.value!!.name)) ||
                                    (scene.sceneId.toString() == vm.currentScene.value!!.name)),
                            selectable && vm.selectedScenes.contains(scene.name),
                            vm.currentAurora
                        )
                    }
                    vm.favListLiveData.value?.get(position) is BasicAnimation -> {
                        val ani = vm.favListLiveData.value?.get(position) as BasicAnimation
                        holder.bindSelf(
                            position,
                            editeEnabled,
                            ani,
                            vm.currentScene.value != null && (ani.name == vm.currentScene.value!!.name),
                            selectable && vm.selectedScenes.contains(ani.name),
                            vm.currentAurora
                        )
                    }
                }
                // Returning false from the listener lets the touch event carry on to the cell's
                // other handlers. The else branch clears a listener left on a recycled holder.
                if (vm.isDragEnabled) {
                    holder.swipeLayout.setLockDrag(true)
                    holder.sceneView.setOnTouchListener { _, event ->
                        if ((event.actionMasked == MotionEvent.ACTION_DOWN) || (event.actionMasked == MotionEvent.ACTION_MOVE)) {
                            touchHelper?.startDrag(holder)
                        }
                        false
                    }
                } else holder.sceneView.setOnTouchListener { _, _ -> false }
            }
        } else when {
            // A basic animation row is bound only when its isValid flag is set.
            getItemViewType(position) == VIEW_TYPE_BASIC -> {
                if (holder is EffectCell && (vm.getAllScenes()[position] as BasicAnimation).isValid) {
                    holder.bindSelf(
                        position,
                        editeEnabled,
                        vm.getAllScenes()[position],
                        vm.currentScene.value != null && ((vm.getAllScenes()[position] as BasicAnimation).name == vm.currentScene.value!!.name),
                        selectable && vm.selectedScenes.contains((vm.getAllScenes()[position] as BasicAnimation).name),
                        vm.currentAurora
                    )
                }
            }
            holder is EffectCell -> {
                // The cell is bound with the result of copy() rather than the view model's list
                // element.
                val scene = (vm.getAllScenes()[position] as SimpleScene).copy()
                    holder.bindSelf(
                        position, editeEnabled, scene,
                        vm.currentScene.value != null && ((scene.name.equals(vm.currentScene.value!!.name)) ||
                                (scene.sceneId.toString() == vm.currentScene.value!!.name)),
                        selectable && vm.selectedScenes.contains((vm.getAllScenes()[position] as SimpleScene).name),
                        vm.currentAurora
                    )
                if (vm.favToggled && vm.isDragEnabled) {
                    holder.swipeLayout.setLockDrag(true)
                    holder.sceneView.setOnTouchListener { _, event ->
                        if ((event.actionMasked == MotionEvent.ACTION_DOWN) || (event.actionMasked == MotionEvent.ACTION_MOVE)) {
                            touchHelper?.startDrag(holder)
                        }
                        false
                    }
                }
            }

            holder is EmptyViewHolder -> { /* no-op */ }
        }
    }

    /**
     * The checks run in order. An unpaired accessory turns every row into the error cell; a null
     * currentAurora does not, because null is not equal to false. Favourites mode comes next, then
     * the empty-catalogue case, then a class check. For example, position 0 with an empty adapter
     * scene list and an empty vm.sceneList gives the search-empty cell.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            vm.currentAurora?.isPaired() == false -> VIEW_TYPE_ERROR_EMPTY_ACCESSORY
            vm.favToggled -> {
                when {
                    position < (vm.favListLiveData.value?.size ?: 0) -> {
                        when {
                            vm.favListLiveData.value?.get(position) is SimpleScene -> VIEW_TYPE_SIMPLE
                            vm.favListLiveData.value?.get(position) is BasicAnimation -> VIEW_TYPE_BASIC
                            else -> VIEW_TYPE_EMPTY_FAV
                        }
                    }
                    else -> VIEW_TYPE_EMPTY_FAV
                }
            }
            vm.getAllScenes().isEmpty() -> VIEW_TYPE_EMPTY_COLOUR
            vm.getAllScenes()[position] is BasicAnimation -> VIEW_TYPE_BASIC
            // vm.sceneList.value must be non-null when this branch is reached, or the !! throws.
            position == 0 && getSafeSceneList().isEmpty() ->
                if (vm.sceneList.value!!.isEmpty()) VIEW_TYPE_EMPTY_SEARCH_RESULT else VIEW_TYPE_EMPTY_COLOUR
            else -> VIEW_TYPE_SIMPLE
        }
    }

    /**
     * Shows zero rows unless currentAurora is valid, and one error row when it is valid but
     * unpaired. Otherwise it never returns fewer than one, so a placeholder always shows. Example:
     * 3 basic animations and 0 scenes give 3 rows, and 0 plus 0 gives 1.
     */
    override fun getItemCount(): Int {
        return when {
            (vm.currentAurora?.isValid == true) -> {
                when {
                    (vm.currentAurora != null && vm.currentAurora?.isPaired() != true) -> 1
                    vm.favToggled -> Math.max(1, vm.favListLiveData.value?.size ?: 0)
                    else -> Math.max(1, getSafeBasicAnimationList().size + getSafeSceneList().size)
                }
            }
            else -> 0
        }
    }

    /**
     * Only looks at attached child views, so cells scrolled off screen are not closed here.
     */
    fun closeAllViewsExcept(recyclerView: RecyclerView, position: Int) {
        for (i in 0 until recyclerView.childCount) {
            try {
                if (recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) is EffectCell) {
                    val cell = recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as EffectCell
                    // Every EffectCell whose adapter position differs from the given position is
                    // closed, so at most the cell at that position stays open.
                    if (cell.adapterPosition != position) cell.close()
                }
            } catch (e: ClassCastException) {
                // A failed cast is logged and the loop goes on to the next child.
                Log.e(TAG, "Error closing effect cell: ", e)
            }
        }
    }

    /**
     * Does not call notifyItemMoved itself. The view model's itemMoved and then redrawFav are
     * expected to bring the favourites list and the display up to date.
     */
    fun onViewMoved(oldPosition: Int, newPosition: Int) {
        vm.itemMoved(oldPosition, newPosition)
        JalnerelLog.d(TAG, "View Moved: $oldPosition, $newPosition")
        vm.redrawFav()
    }

    /**
     * The view type values only need to be distinct. A value missing from onCreateViewHolder gets
     * the fallback cell.
     */
    companion object {
        const val TAG = "DashboardSimpSceneAdap"
        private const val VIEW_TYPE_BASIC = 0
        private const val VIEW_TYPE_SIMPLE = 1
        private const val VIEW_TYPE_EMPTY_FAV = 14
        private const val VIEW_TYPE_EMPTY_SEARCH_RESULT = 15
        private const val VIEW_TYPE_ERROR_EMPTY_ACCESSORY = 11
        private const val VIEW_TYPE_EMPTY_COLOUR = 4
    }
}
