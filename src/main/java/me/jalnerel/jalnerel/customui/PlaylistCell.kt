/*
 * Row holder for a playlist in a swipeable list that reports taps, long presses and swipe events
 * to an EffectCell delegate by row position. Listeners are attached once in init and read
 * effectPosition, which bindSelf refreshes on every bind, so a recycled holder always reports its
 * current row. bindSelf also sets the selected background, a bold name for the current playlist,
 * the favourite icon, the scene count and which swipe actions are shown.
 */
package me.jalnerel.jalnerel.customui

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.dao.AnimationDAO

class PlaylistCell(itemView: View, private val delegate: EffectCell.EffectCellDelegate?) : RecyclerView.ViewHolder(itemView), SwipeLayout.SwipeListener {


    val swipeLayout = itemView.findViewById<SwipeLayout>(R.id.swipeLayout)!!
    val cellLayout = itemView.findViewById<ConstraintLayout>(R.id.cellLayout)!!
    private val deleteButton = itemView.findViewById<View>(R.id.deleteButton)
    private val editButton = itemView.findViewById<View>(R.id.editButton)
    private val renameButton: View? = itemView.findViewById(R.id.renameButton)
    private val favButton: ImageView? = itemView.findViewById(R.id.fav_btn)
    private val playlistNameTextView: TextView? = itemView.findViewById(R.id.playlistNameTextView)
    private val numberOfScenesView: TextView? = itemView.findViewById(R.id.numberOfScenesView)


    /**
     * Position from the last bindSelf. Every callback passes it to the delegate, so bindSelf must
     * run before any click.
     */
    private var effectPosition = 0

    init {
        swipeLayout.setSwipeListener(this)
        // Each action forwards to the delegate and then animates the swipe panel closed.
        cellLayout.setOnClickListener{
            delegate?.effectPressed(effectPosition)
            swipeLayout.close(true)
        }
        favButton?.setOnClickListener(  {
            delegate?.effectToggleFav(effectPosition)
            swipeLayout.close(true)
        })
        deleteButton.setOnClickListener({
            delegate?.effectDeleteButtonPressed(effectPosition)
            swipeLayout.close(true)
        })
        editButton.setOnClickListener({
            delegate?.effectEditButtonPressed(effectPosition)
            swipeLayout.close(true)
        })
        renameButton?.setOnClickListener({
            delegate?.effectRenameButtonPressed(effectPosition)
            swipeLayout.close(true)
        })

        // A long press opens the swipe panel. onStartOpen is called directly first so the delegate
        // hears that the swipe began, and returning true consumes the event.
        cellLayout.setOnLongClickListener {
            onStartOpen(swipeLayout)
            swipeLayout.open(true)
            true
        }


    }


    fun close(){
        swipeLayout?.close(true)
    }

    fun bindSelf(position : Int, swipeEnabled : Boolean, item : Playlist, deviceID : String?, currentPlaylist : Boolean, selected: Boolean){
        effectPosition = position
        //check editmode to lock swiping or not
        swipeLayout.setLockDrag(!swipeEnabled)
        //set selected state


        if(selected){
            swipeLayout.setBackgroundResource(R.drawable.cell_dashboard_scene_background_green)
        }else{
            swipeLayout.setBackgroundResource(R.drawable.cell_dashboard_scene_background_normal)

        }


        playlistNameTextView?.text = item.name

        playlistNameTextView?.typeface = if(currentPlaylist) Typeface.DEFAULT_BOLD else Typeface.DEFAULT



        if(item.isFav){
            favButton?.setImageResource(R.drawable.ic_heart_fill)
        }
        else{
            favButton?.setImageResource(R.drawable.ic_heart)
        }

        JalnerelLog.d("playlist","binding playllist ${item.type}")

        // Types 1, 2 and 3 ask AnimationDAO for a count with deviceID, or with an empty string
        // when deviceID is null. Any other type uses the animNameList size when that list is
        // non-empty, then the effects size, then 0. For example, an empty animNameList with four
        // effects gives 4.
        val numberofscenes : Int? = when (item.type){
            1 -> AnimationDAO.getAnimationCountPlaylist(deviceID?:"",1)
            2 -> AnimationDAO.getAnimationCountPlaylist(deviceID?:"",2)
            3 ->  AnimationDAO.getAnimationCountPlaylist(deviceID?:"",3)
            else -> {
                val size = item.animNameList?.size?:0
                if(size > 0){
                    item.animNameList?.size
                }
                else{
                    item.effects?.size?:0
                }
            }
        }

        // The same three types hide rename and delete, so only other playlists can be renamed or
        // removed from the row.
        if(item.type == 1 || item.type == 2 || item.type == 3){
            renameButton?.visibility = View.GONE
            deleteButton.visibility = View.GONE
        }
        else{
            renameButton?.visibility = View.VISIBLE
            deleteButton.visibility = View.VISIBLE
        }
        // If the application context reference yields null, the text is set to null instead of the
        // formatted count.
        numberOfScenesView?.text = JalnerelApplication.context.get()?.getString(R.string.scenesBrackets,numberofscenes)
        favButton?.visibility = View.VISIBLE

    }


    /**
     * Swipe callbacks pass three events to the delegate: the start of opening, fully open, and the
     * start of closing.
     */
    override fun onStartOpen(layout: SwipeLayout) {
        delegate?.effectBeganSwipe(effectPosition)
    }

    override fun onOpen(layout: SwipeLayout) {
        delegate?.effectFinishSwipe(effectPosition)

    }
    override fun onStartClose(layout: SwipeLayout) {
        delegate?.effectFinishedClose(effectPosition)

    }
    override fun onClose(layout: SwipeLayout) {
    }
    override fun onSlide(view: SwipeLayout, slideOffset: Float) {}

    fun setTextColor(color : Int) {

    }
}
