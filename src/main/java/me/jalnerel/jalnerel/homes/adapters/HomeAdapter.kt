package me.jalnerel.jalnerel.homes.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.SwipeLayout
import me.jalnerel.jalnerel.models.Home

/**
 * RecyclerView adapter to manage all the Home cells.
 */
class HomeAdapter(val context: Context, var data: List<Home>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    SwipeLayout.SwipeListener {

    /**
     * Both values are only produced by getItemViewType; onCreateViewHolder treats any type other
     * than EMPTY_HOME_TYPE as a swipe cell.
     */
    companion object {
        const val TAG = "HomeAdapter"

        const val EMPTY_HOME_TYPE = 0
        const val NON_EMPTY_HOME_TYPE = 1
    }

    /**
     * Callback to notify when a cell in the RecyclerView was clicked.
     */
    private var onHomeClickListener: OnHomeClickListener? = null

    /**
     * Callback to notify the caller when the "Add home" button was clicked
     */
    private var addHomeClickListener: View.OnClickListener? = null

    // Various colors and UI values, either initialized lazily or at construction
    private val defaultHomeIconColor by lazy { ColorStateList.valueOf(ContextCompat.getColor(context, R.color.iconColor)) }
    private val nanoGreenColor by lazy { ContextCompat.getColor(context, R.color.jalnerelGreen) }
    private val defaultBorderColor by lazy { ContextCompat.getColor(context, R.color.borderGrey) }
    /**
     * Built eagerly, so reading it resolves the lazy nanoGreenColor during construction and the
     * context must already resolve colors then.
     */
    private val primaryHomeIconColor: ColorStateList = ColorStateList.valueOf(nanoGreenColor)

    /**
     * Inflates a new view holder on demand to be used in the RecyclerView.
     *
     * @param parent Reference to the parent view, used to get/create the layout params.
     * @param viewType The view type, i.e. empty home view or non-empty home view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            EMPTY_HOME_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.fragment_empty_homes_cell,
                    parent,
                    false
                )
                EmptyHomeViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_home_swipe,
                    parent,
                    false
                )
                HomeViewHolder(view)
            }
        }
    }

    /**
     * Returns the number of distinct views present in the recycler view.
     *
     * This depends on whether there is only one view for the empty home view, or an actual Home
     * or if there are N views for N homes.
     */
    override fun getItemCount(): Int {
        // An empty list still reports one row so that the "empty home" placeholder is shown.
        return if (data.isEmpty()) {
            1
        } else {
            data.size
        }
    }

    /**
     * Overrides the "bind" method to match any information from an Home object to a UI element,
     * in this case a HomeViewHolder.
     *
     * @param holder The view holder that's going to be used in the RecyclerView.
     * @param position The position of the view holder in the recycler view.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (data.isEmpty()) {

            // If the data is empty, show a simple view stating that there are no homes.
            // Taps on this view are forwarded to the "Add home" listener
            holder.itemView.setOnClickListener {
                addHomeClickListener?.onClick(it)
            }

            // With no homes the holder is an EmptyHomeViewHolder, so the HomeViewHolder cast below
            // would throw if this return were removed.
            return
        }

        // Get the current home object
        val home = data[position]

        (holder as HomeViewHolder).apply {

            // Update the label with the home name
            homeNameLabel.text = getItem(position)?.name

            // If this home is primary, use green accent, otherwise default icon color
            val homeIconColor = when {
                home.isPrimary -> primaryHomeIconColor
                else -> defaultHomeIconColor
            }
            ImageViewCompat.setImageTintList(homeImageView, homeIconColor)

            // If this home is the primary home, show the "primary home" label, otherwise, show the button to set this home as primary
            homePrimaryLabel.visibility = if (home.isPrimary) View.VISIBLE else View.GONE
            // Exactly one of the primary label and the set-primary button is visible at a time.
            primaryHomeButton.visibility = if (!home.isPrimary) View.VISIBLE else View.GONE

            // If it is the current home, show a checkmark, otherwise hide it
            when (home.isCurrentHome) {
                true -> {
                    checkmark.visibility = View.VISIBLE
                }
                else -> {
                    checkmark.visibility = View.GONE
                }
            }

            // If it is the current home, highlight the outline in green, otherwise use a muted grey color
            when (home.isCurrentHome) {
                // Both branches are always set because recycled holders keep the stroke color from
                // their previous bind.
                true -> homeCellCard.strokeColor = nanoGreenColor
                else -> homeCellCard.strokeColor = defaultBorderColor
            }

            // Setup all the button click listeners
            primaryHomeButton.setOnClickListener {
                // Each listener uses the position captured at bind time and reads data[position]
                // on click, so data must not change without a rebind.
                onHomeClickListener?.homeSetPrimary(position, data[position]) }

            deleteHomeButton.setOnClickListener {
                onHomeClickListener?.homeWasDeleted(position, data[position])
            }

            renameHomeButton.setOnClickListener {
                onHomeClickListener?.homeRename(position, data[position])
            }

            // Clicking anywhere inside the cell's container notifies that this home was clicked
            homeCellContainer.setOnClickListener {
                onHomeClickListener?.homeWasClicked(position, data[position])
            }
        }
    }

    /**
     * Returns a home object from a given [position] or null if the position exceeds the maximum size of the data list.
     */
    private fun getItem(position: Int): Home? {
        // Returns null once position reaches data.size, e.g. position 3 with 3 homes.
        return if (position >= data.size) null else data[position]
    }

    /**
     * Returns the type of view to be used for a given position in the recycler view, in this case either
     * a view for an empty home or for a non-empty home.
     */
    override fun getItemViewType(position: Int): Int {
        // The empty type only occurs at position 0, the single row getItemCount reports for an
        // empty list.
        return if (position == 0 && data.isEmpty()) EMPTY_HOME_TYPE else NON_EMPTY_HOME_TYPE
    }

    /**
     * Sets the callback listener for whenever the "Add home" button is clicked.
     */
    fun setOnAddHomeClickListener(listener: View.OnClickListener) {
        this.addHomeClickListener = listener
    }

    /**
     * Sets the callback listener for when the user is interacting with one of the cells, for example,
     * renaming the home, deleting the home or just selecting the home as the current home.
     */
    fun setOnHomeClickListener(listener: OnHomeClickListener) {
        this.onHomeClickListener = listener
    }

    /**
     * Closes all swipe views currently shown in the given recycler view.
     */
    fun closeAllViews(recyclerView: RecyclerView) {
        for (i in 0 until recyclerView.childCount) {
            try {
                // The type check skips the empty-home row, which has no swipe layout. Only
                // children currently attached to the recycler view are visited.
                if (recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) is HomeViewHolder) {
                    val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as HomeViewHolder
                    holder.swipeLayout.close(true)
                }
            } catch (e: ClassCastException) {
                Log.e(TAG, "Error closing effect cell: ", e)
            }
        }
    }

    /** Interface definition for a callback to be invoked when a user tap's on one of the Home's cells.
     */
    interface OnHomeClickListener {
        fun homeRename(position: Int, home: Home)
        fun homeSetPrimary(position: Int, home: Home)
        fun homeWasDeleted(position: Int, home: Home)
        fun homeWasClicked(position: Int, home: Home)
    }

    /**
     * The id follows the position, so a home that moves to another row gets a different id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The adapter does not react to swipe events; these callbacks are intentionally empty.
     */
    override fun onClose(layout: SwipeLayout?) {}
    override fun onOpen(layout: SwipeLayout?) {}
    override fun onSlide(view: SwipeLayout?, slideOffset: Float) {}
    override fun onStartClose(layout: SwipeLayout?) {}
    override fun onStartOpen(layout: SwipeLayout?) {}
}
