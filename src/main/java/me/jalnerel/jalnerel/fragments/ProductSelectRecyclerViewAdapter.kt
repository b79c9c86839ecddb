/*
 * Shows one cell per accessory type in the chosen category, rebuilding the type list from the
 * current category each time it is read. The host calls setListener and updateCategory;
 * updateCategory switches the category and forces a full rebind. Each bound cell gets its
 * accessory type and the shared listener.
 */
package me.jalnerel.jalnerel.fragments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.ProductCardFragment
import me.jalnerel.jalnerel.models.Accessory

class ProductSelectRecyclerViewAdapter : RecyclerView.Adapter<ProductRecyclerCell>() {

    /**
     * This stays null until setListener runs, and setListener does not rebind cells that were
     * already bound.
     */
    private var listener: ProductCardFragment.ProductCardListener? = null
    private var category: Category = Category.DECOR

    fun setListener(listener: ProductCardFragment.ProductCardListener) {
        this.listener = listener
    }

    /**
     * The list is rebuilt on every read, so the item count and the bindings always follow the
     * current category. For example, ESSENTIALS gives 2 items, with A19 at position 0.
     */
    private val products: List<Accessory.TYPE>
        get() = when (category) {
            Category.DECOR -> listOf(
                Accessory.TYPE.LINES,
                Accessory.TYPE.ELEMENTS,
                Accessory.TYPE.ULP,
                Accessory.TYPE.CANVAS,
                Accessory.TYPE.AURORA
            )
            Category.ESSENTIALS -> listOf(
                Accessory.TYPE.A19,
                Accessory.TYPE.LIGHT_STRIPS
            )
            Category.SMARTER_PARTNERS -> {
                // Partner products are only listed in the partner build flavor
                if ("prod" == "partner") {
                    listOf(
                        Accessory.TYPE.SECRETLABS_LIGHT_STRIPS
                    )
                } else {
                    emptyList()
                }
            }
            Category.ACCESSORIES -> {
                listOf(Accessory.TYPE.REMOTE)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductRecyclerCell {
        // attachToRoot is false because the RecyclerView attaches the cell itself.
        val cell_view = LayoutInflater.from(parent.context).inflate(R.layout.cell_product_select, parent, false)
        return ProductRecyclerCell(cell_view)
    }

    override fun onBindViewHolder(holder: ProductRecyclerCell, position: Int) {
        val accessory = products[position]
        holder.bindSelf(accessory, listener)
    }

    override fun getItemCount(): Int = products.size

    fun updateCategory(category: Category) {
        this.category = category
        // The whole list is refreshed because categories differ in size and content.
        this.notifyDataSetChanged()
    }

    enum class Category {
        DECOR,
        ESSENTIALS,
        SMARTER_PARTNERS,
        ACCESSORIES
    }
}
