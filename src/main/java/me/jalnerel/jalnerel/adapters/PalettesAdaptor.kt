/*
 * Lists palettes as swipeable rows and forwards taps on a row or its buttons to an optional
 * listener. setData swaps the whole list and rebinds every row. Each bind restores the row's swipe
 * state from a shared set of open palettes, which the row's swipe callbacks keep current, so an
 * opened row survives view recycling. Palettes flagged cameFromAurora get rename and delete
 * disabled and greyed.
 */
package me.jalnerel.jalnerel.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.SwipeLayout
import me.jalnerel.jalnerel.models.Palette

class PalettesAdaptor (private val context: Context, private var data: List<Palette> = listOf(), private val listener: PaletteChangeListener?): RecyclerView.Adapter<PaletteViewHolder>() {
    
    companion object {
        private const val TAG = "PalettesAdaptor"
    }
    
    /**
     * Palettes whose rows are currently swiped open; membership uses Palette equality, so two
     * equal palettes share one open state.
     */
    var openSwipePalettes = HashSet<Palette> ()
    
    //MARK: - Interface
    interface PaletteChangeListener {
        fun paletteClicked (palette: Palette)
        fun paletteEditButtonPressed (palette: Palette)
        fun paletteRenameButtonPressed (palette: Palette)
        fun paletteDeleteButtonPressed (palette: Palette)
    }
    
    //MARK: - Public methods
    fun getItem (position: Int): Palette = data [position]
    
    /**
     * Not copied; the adapter reads the caller's list directly.
     */
    fun setData (data: List<Palette>) {
        this.data = data
        notifyDataSetChanged ()
    }
    
    //MARK: - Overriding function
    override fun onCreateViewHolder (parent: ViewGroup, viewType: Int): PaletteViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_palette_new, parent, false)
        return PaletteViewHolder(view)
    }
    
    override fun onBindViewHolder (holder: PaletteViewHolder, position: Int) {
        val palette = data [position]
        
        holder.cellLayout.setOnClickListener {
            // Looks the palette up by the position captured at bind time; nothing is sent when no
            // listener was given.
            listener?.paletteClicked (getItem (position))
        }
        
        holder.editButton.setOnClickListener {
            listener?.paletteEditButtonPressed (getItem (position))
        }
        
        // Both branches set listeners and tint, since a recycled holder may still carry those of
        // the previous palette.
        if (palette.cameFromAurora) {
            holder.renameButton.setOnClickListener (null)
            holder.deleteButton.setOnClickListener (null)
            holder.renameButton.setColorFilter (context.resources.getColor (R.color.lightGray))
            holder.deleteButton.setColorFilter (context.resources.getColor (R.color.lightGray))
        } else {
            holder.renameButton.setOnClickListener {
                listener?.paletteRenameButtonPressed (getItem (position))
            }
            
            holder.deleteButton.setOnClickListener {
                listener?.paletteDeleteButtonPressed (getItem (position))
            }
            holder.renameButton.setColorFilter (context.resources.getColor (R.color.iconColor))
            holder.deleteButton.setColorFilter (context.resources.getColor (R.color.iconColor))
        }
        
        holder.colorsImageView.setImageDrawable (Helpers.createColourPaletteDrawable (palette.coloursArray))
        holder.colorsImageView.clipToOutline = true
        holder.nameTextView.text = palette.name
        
        // Restores the swipe position from the shared set, so a holder reused from an open row is
        // closed for a palette that wasn't open.
        if (openSwipePalettes.contains (palette)) {
            holder.swipeLayout.open (false)
        } else {
            holder.swipeLayout.close (false)
        }
        
        // The listener is replaced on each bind so its callbacks update the set for the palette
        // now shown, not the holder's earlier one.
        holder.swipeLayout.setSwipeListener (object: SwipeLayout.SwipeListener {
            override fun onStartOpen(layout: SwipeLayout) {
            
            }
            
            override fun onStartClose(layout: SwipeLayout) {
            
            }
            
            // Buttons become visible once sliding starts and are hidden again only on a full
            // close.
            override fun onSlide(view: SwipeLayout, slideOffset: Float) {
                holder.renameButton.visibility = View.VISIBLE
                holder.editButton.visibility = View.VISIBLE
                holder.deleteButton.visibility = View.VISIBLE
            }
            
            override fun onClose(layout: SwipeLayout) {
                holder.renameButton.visibility = View.INVISIBLE
                holder.editButton.visibility = View.INVISIBLE
                holder.deleteButton.visibility = View.INVISIBLE
                
                openSwipePalettes.remove (palette)
            }
            
            override fun onOpen(layout: SwipeLayout) {
                openSwipePalettes.add (palette)
            }
        })
    }
    
    override fun getItemCount(): Int = data.size
}
