/*
 * Supplies a RecyclerView with dashboard cells: effect cells, playlist cells, and placeholder
 * cells for empty, search and cloud-sync states. View-model flags decide which list backs the
 * rows. Favourites mode reads favList and playlist mode reads playlists. Otherwise basic
 * animations come first, followed by the name-sorted animation list. The setters replace a list
 * and call notifyDataSetChanged, so getItemCount, getItemViewType and onBindViewHolder must read
 * the same flags and sizes to agree on each row. In favourites mode with dragging enabled, touches
 * start drags through the ItemTouchHelper, and onViewMoved passes each move on to the view model.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import kotlin.math.max
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.CloudSyncActivity
import me.jalnerel.jalnerel.customui.EffectCell
import me.jalnerel.jalnerel.customui.EmptyViewHolder
import me.jalnerel.jalnerel.customui.PlaylistCell
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.utils.Ordered
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationSelectorViewModel

/**
 * editeEnabled and selectable are passed through to the cell bindings. touchHelper is only used to
 * start favourite drags, and no drag starts while it is null.
 */
class DashboardAnimationAdapter(
  private val context: Context,
  private val vm: AnimationSelectorViewModel,
  private val editeEnabled: Boolean,
  private val selectable: Boolean,
  private val delegate: EffectCell.EffectCellDelegate,
  private val touchHelper: ItemTouchHelper? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Yields an empty list while mAnimationList is null, so counting and indexing in the default
   * mode treat an unset list as empty.
   */
  private val safeAnimationList: List<Animation>
    get() = if (mAnimationList == null) emptyList() else mAnimationList!!

  /**
   * Null until setAnimationList first runs.
   */
  var mAnimationList: List<Animation>? = null
  private var playlists = ArrayList<Playlist>()
  private var basicAnimationList = ArrayList<BasicAnimation>()
  /**
   * Holds a mix of Animation, BasicAnimation and Playlist entries, and getItemViewType picks the
   * cell type from each entry's runtime class.
   */
  private var favList = ArrayList<Ordered>()

  /**
   * Set for the duration of setAnimationList, and any call made while it is true returns without
   * changing the list.
   */
  var isRefreshing = false

  /**
   * Each view type from getItemViewType maps to one layout, and placeholder rows use
   * EmptyViewHolder.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      ViewTypes.ANIMATION -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_dashboard_scene, parent, false)
        EffectCell(view, delegate)
      }
      ViewTypes.BASIC_ANIMATION -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_basic_scene, parent, false)
        EffectCell(view, delegate)
      }
      ViewTypes.PLAYLIST -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_dashboard_playlist, parent, false)
        PlaylistCell(view, delegate)
      }
      ViewTypes.CLOUD_SYNC_FAILURE -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_cloud_sync_failed, parent, false)
        // Uses the adapter's own context rather than the parent's to launch CloudSyncActivity.
        view.findViewById<View>(R.id.resolveIssueTextView).setOnClickListener {
          val intent = Intent(context, CloudSyncActivity::class.java)
          context.startActivity(intent)
        }
        EmptyViewHolder(view)
      }
      ViewTypes.AURORA_UPGRADE -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_upgrade_aurora, parent, false)
        view.findViewById<View>(R.id.upgradeHelpButton).setOnClickListener {
          Helpers.showAuroraNotRhythmCompatibleMessage(context)
        }
        EmptyViewHolder(view)
      }
      ViewTypes.EMPTY_PLAYLIST -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_playlist_empty, parent, false)
        EmptyViewHolder(view)
      }
      ViewTypes.EMPTY_COLOUR -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_colour_empty, parent, false)
        EmptyViewHolder(view, true)
      }
      ViewTypes.EMPTY_BASIC_ANIMATION -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_basic_anim_empty, parent, false)
        EmptyViewHolder(view)
      }
      ViewTypes.EMPTY_FAV -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_fav_empty, parent, false)
        EmptyViewHolder(view, true)
      }
      ViewTypes.EMPTY_MUSIC -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_music_empty, parent, false)
        // Opens a fixed web address with ACTION_VIEW, so the system chooses which app handles it.
        view.findViewById<View>(R.id.watchVideoButton).setOnClickListener {
          val browserIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=BAghu2GuLqc"))
          context.startActivity(browserIntent)
        }
        EmptyViewHolder(view)
      }
      ViewTypes.EMPTY_SEARCH -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_search_layout, parent, false)
        EmptyViewHolder(view)
      }
      else -> {
        // Any unlisted view type falls back to the cloud sync failure layout and its click
        // handler.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_cloud_sync_failed, parent, false)
        view.findViewById<View>(R.id.resolveIssueTextView).setOnClickListener {
          val intent = Intent(context, CloudSyncActivity::class.java)
          context.startActivity(intent)
        }
        EmptyViewHolder(view)
      }
    }
  }

  /**
   * Sorts by name unless favourites are shown, because the favourites keep their own order. Then
   * it replaces the list and redraws every row.
   */
  fun setAnimationList(newList: List<Animation>) {
    if (isRefreshing) return

    isRefreshing = true

    if (!vm.favToggled) {
      // Collections.sort sorts in place, so the caller's list is reordered as well. The comparison
      // is plain String ordering, so "Zebra" sorts before "apple" because uppercase letters come
      // first.
      Collections.sort(newList) { a, b ->
        when {
          a.name.toString() < b.name.toString() -> -1
          a.name.toString() > b.name.toString() -> 1
          else -> 0
        }
      }
    }


    JalnerelLog.d(TAG, "update Animation")
    // True when the current list is null or empty.
    if (mAnimationList?.isEmpty() != false) {
      JalnerelLog.d(TAG, "update entire list")
      mAnimationList = newList
      notifyDataSetChanged()
      isRefreshing = false
      return
    }

    mAnimationList = newList
    notifyDataSetChanged()
    isRefreshing = false
  }

  fun setFavList(favList: List<Ordered>) {
    // Copies into a new ArrayList so that later changes to the caller's list do not alter the rows
    // until the next call.
    this.favList = ArrayList<Ordered>(favList)
    notifyDataSetChanged()
  }

  fun setBasicAnimationList(animList: List<BasicAnimation>) {
    basicAnimationList = ArrayList(animList)
    notifyDataSetChanged()
  }

  fun setPlaylists(playlists: List<Playlist>) {
    this.playlists = ArrayList(playlists)
    Log.d("DashboardAnimAdapter", playlists.size.toString())
    notifyDataSetChanged()
  }

  /**
   * Picks the branch with the same priority as getItemViewType: favourites, then playlists, then
   * basic animations, then animations.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when {
      vm.favToggled -> {
        // The size check skips the placeholder row that getItemCount adds when favList is empty.
        if (holder is EffectCell && position < favList.size) {
          val ord = favList[position]
          if (ord is Animation) {
            // Marks the cell as current when the view model's current adapter animation has the
            // same name. The selected state is shown only when the adapter is selectable.
            holder.bindSelf(
              position,
              editeEnabled,
              ord,
              vm.currentAdapterAnimation.value?.let { it.name == ord.name } == true,
              selectable && vm.isAnimationSelected(ord.name),
              vm.currentAurora
            )
          } else if (ord is BasicAnimation) {
            holder.bindSelf(
              position,
              editeEnabled,
              ord,
              vm.currentAdapterAnimation.value?.let { it.name == ord.name } == true,
              selectable && vm.isAnimationSelected(ord.name),
              vm.currentAurora
            )
          }

          if (vm.isDragEnabled) {
            // Reordering favourites: lock swiping and start a drag on touch
            holder.swipeLayout.setLockDrag(true)
            // Returning false leaves the touch unconsumed, so the cell's own click and swipe
            // handling still receives it.
            holder.sceneView.setOnTouchListener { _, motionEvent ->
              if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN || motionEvent.actionMasked == MotionEvent.ACTION_MOVE) {
                touchHelper?.startDrag(holder)
              }
              false
            }
          } else {
            // Replaces any drag-starting listener left on a recycled holder from an earlier bind.
            holder.sceneView.setOnTouchListener { _, _ -> false }
          }
        } else if (holder is PlaylistCell && position < favList.size) {
          // The cast relies on getItemViewType having returned PLAYLIST for this position.
          val playlist = favList[position] as Playlist
          holder.bindSelf(
            position,
            editeEnabled,
            playlist,
            vm.currentAurora?.uuid,
            false,
            false
          )

          if (vm.isDragEnabled) {
            holder.swipeLayout?.setLockDrag(true)
            holder.cellLayout?.setOnTouchListener { _, motionEvent ->
              if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN || motionEvent.actionMasked == MotionEvent.ACTION_MOVE) {
                touchHelper?.startDrag(holder)
              }
              false
            }
          } else {
            holder.cellLayout?.setOnTouchListener { _, motionEvent -> false }
          }
        }
      }
      vm.playlistToggled -> {
        if (holder is PlaylistCell && position < playlists.size) {
          val playlist = playlists[position]
          // An invalid playlist is not bound, and the holder keeps its previous content.
          if (!playlist.isValid) return
          holder.bindSelf(
            position,
            editeEnabled,
            playlist,
            vm.currentAurora?.uuid,
            false,
            false
          )
        }
      }
      // In the default mode, basic animations occupy positions 0 until basicAnimationList.size.
      getItemViewType(position) == ViewTypes.BASIC_ANIMATION -> {
        if (holder is EffectCell) {
          val animation = basicAnimationList[position]
          if (position < basicAnimationList.size) {
            if (!basicAnimationList[position].isValid) {
              return
            }
            holder.bindSelf(
              position,
              editeEnabled,
              animation,
              vm.currentAdapterAnimation.value?.let { it.name == animation.name } == true,
              selectable && vm.isAnimationSelected(animation.name),
              vm.currentAurora
            )
          }
        }
      }
      else -> {
        if (holder is EffectCell) {
          // Animations follow the basic ones, so the position is shifted down. With 3 basic
          // animations, position 5 reads safeAnimationList[2].
          val animation = safeAnimationList[position - basicAnimationList.size]
          holder.bindSelf(
            position,
            editeEnabled,
            animation,
            vm.currentAdapterAnimation.value?.let { it.name == animation.name } == true,
            selectable && vm.isAnimationSelected(animation.name),
            vm.currentAurora
          )

          if (vm.favToggled && vm.isDragEnabled) {
            holder.swipeLayout.setLockDrag(true)
            holder.sceneView.setOnTouchListener { _, motionEvent ->
              if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN || motionEvent.actionMasked == MotionEvent.ACTION_MOVE) {
                touchHelper?.startDrag(holder)
              }
              false
            }
          }
        }
      }
    }
  }

  /**
   * The order of checks matters. Pairing state overrides every mode, then favourites, playlists,
   * basic animations, the empty placeholder and finally animations.
   */
  override fun getItemViewType(position: Int): Int {
    // An unpaired device only shows the cloud sync failure cell
    if (vm.currentAurora != null && !vm.currentAurora!!.isPaired()) {
      return ViewTypes.CLOUD_SYNC_FAILURE
    }

    if (vm.favToggled) {
      when {
        // Covers the single placeholder row that getItemCount keeps when favList is empty.
        position >= favList.size -> return ViewTypes.EMPTY_FAV
        favList[position] is Animation -> return ViewTypes.ANIMATION
        favList[position] is BasicAnimation -> return ViewTypes.BASIC_ANIMATION
        favList[position] is Playlist -> return ViewTypes.PLAYLIST
        else -> return ViewTypes.EMPTY_FAV
      }
    }

    return when {
      vm.playlistToggled -> {
        when {
          // Every row is a playlist once any playlists exist. Otherwise the one row shows the
          // search placeholder when a search string is set, even an empty one, or the
          // empty-playlist cell.
          playlists.isNotEmpty() -> ViewTypes.PLAYLIST
          vm.searchString.value != null -> ViewTypes.EMPTY_SEARCH
          else -> ViewTypes.EMPTY_PLAYLIST
        }
      }
      vm.favToggled -> {
        if (position == 0 && safeAnimationList.isEmpty()) return ViewTypes.EMPTY_FAV
        ViewTypes.ANIMATION
      }
      // With 2 basic animations, positions 0 and 1 are basic, and animations start at position 2.
      position < basicAnimationList.size -> ViewTypes.BASIC_ANIMATION
      // Reached only when basicAnimationList is empty, because otherwise position 0 is taken by a
      // basic animation. getItemCount then reports max(1, 0) = 1 row for this placeholder.
      position == 0 && safeAnimationList.isEmpty() -> {
        if (vm.searchString.value != null) ViewTypes.EMPTY_SEARCH
        else ViewTypes.EMPTY_COLOUR
      }
      else -> ViewTypes.ANIMATION
    }
  }

  /**
   * No rows at all unless currentAurora exists and is valid. An unpaired device gets exactly one
   * row, and each mode keeps at least one row for its placeholder.
   */
  override fun getItemCount(): Int {
    return when {
      vm.currentAurora?.isValid != true -> 0
      (vm.currentAurora != null) && !vm.currentAurora!!.isPaired() -> 1
      vm.favToggled -> max(1, favList.size)
      vm.playlistToggled -> max(1, playlists.size)
      else -> max(1, (basicAnimationList.size + safeAnimationList.size))
    }
  }

  /**
   * Closes each attached EffectCell whose adapter position differs from the given one. Rows
   * scrolled off screen are not visited.
   */
  fun closeAllViewsExcept(recyclerView: RecyclerView, position: Int) {
    for (i in 0 until recyclerView.childCount) {
      try {
        if (recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) is EffectCell) {
          val cell: EffectCell = recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as EffectCell
          if (cell.adapterPosition != position) {
            cell.close()
          }
        }
      } catch (e: ClassCastException) {
        // A failed cast is logged and the loop moves on to the next child.
        Log.e(TAG, "Error closing effect cell: ", e)
      }
    }
  }

  /**
   * The view model reorders its data and redraws the favourites, and this method sends no
   * notifyItemMoved of its own.
   */
  fun onViewMoved(oldPosition: Int, newPosition: Int) {
    vm.itemMoved(oldPosition, newPosition)
    JalnerelLog.d(TAG, "View Moved: $oldPosition, $newPosition")
    vm.redrawFav()
  }

  /**
   * RecyclerView view type ids only need to be distinct, so the gaps in the numbering have no
   * effect.
   */
  private object ViewTypes {
    const val BASIC_ANIMATION = 0
    const val ANIMATION = 1
    const val EMPTY_BASIC_ANIMATION = 3
    const val EMPTY_COLOUR = 4
    const val EMPTY_MUSIC = 5
    const val AURORA_UPGRADE = 9
    const val CLOUD_SYNC_FAILURE = 11
    const val PLAYLIST = 12
    const val EMPTY_PLAYLIST = 13
    const val EMPTY_FAV = 14
    const val EMPTY_SEARCH = 15
  }

  companion object {
    const val TAG = "DashboardAnimationAdap"
  }
}
