/*
 * Shows up to ten storefront collections, sorted by title, as a vertical list that reloads on
 * resume, on swipe and when countryChanged is called. getCollections sends one GraphQL query. Its
 * callback drops some edges, reports matching collection IDs and any pending name search to the
 * listener, then swaps the list and redraws on the UI thread. setListener must be called before
 * the first resume, because the callback reads listener.collection. A failed query shows the empty
 * state instead of the list.
 */
package me.jalnerel.jalnerel.shop.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.shopify.buy3.GraphCall
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.shop.R
import me.jalnerel.jalnerel.shop.utils.ShopifyClient
import me.jalnerel.jalnerel.shop.utils.toDecodedId
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import org.koin.android.ext.android.inject

class ShopCollectionsFragment : Fragment() {

    companion object {
        const val TAG = "ShopCollectionsFragment"

        /**
         * The optional name travels in the arguments and is read once in onCreateView; a null name
         * means no collection is opened automatically.
         */
        fun newInstance(collectionName: String? = null): ShopCollectionsFragment {
            return ShopCollectionsFragment().apply {
                arguments = bundleOf("COLLECTION_NAME" to collectionName)
            }
        }
    }

    private var collectionNameToSearch: String? = null
    /**
     * The callback and the cell click handler both read this, so it must be set before onResume
     * runs the first query, or the lateinit access throws.
     */
    internal lateinit var listener: CollectionsFragmentListener
    private var promoText: TextView? = null
    private val shopifyClient: ShopifyClient by inject()
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var emptyState: LinearLayout? = null
    private var recyclerView: RecyclerView? = null

    /**
     * The adapter reads this list; it is only ever replaced whole on the UI thread, never changed
     * in place.
     */
    private var collectionList: MutableList<Storefront.Collection> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_shop_collections, container, false) as ViewGroup
        // The layout's root view is itself the SwipeRefreshLayout, so this cast depends on that
        // root type.
        swipeRefreshLayout = view as SwipeRefreshLayout
        emptyState = view.findViewById(R.id.emptyState)
        recyclerView = view.findViewById(R.id.recyclerView)
        promoText = view.findViewById(R.id.promoTextView)
        recyclerView!!.adapter = ShopCollectionAdapter()
        recyclerView!!.layoutManager = LinearLayoutManager(JalnerelApplication.context.get())
        swipeRefreshLayout!!.setOnRefreshListener {
            getCollections()
        }
        collectionNameToSearch = arguments?.getString("COLLECTION_NAME")
        // Once the argument is removed, any later onCreateView reads null and clears the pending
        // search, so the name is used only by the first view.
        arguments?.remove("COLLECTION_NAME")
        return view
    }

    private fun getCollections() {
        shopifyClient.getCountry()
        val query = Storefront.query { rootQuery ->
            rootQuery.shop { rootShop ->
                rootShop.collections({
                    // Only the first ten collections by title are requested, so any beyond ten
                    // never appear.
                    it.first(10)
                    it.sortKey(Storefront.CollectionSortKeys.TITLE)
                }, { collection ->
                    collection.edges { edge ->
                        edge.node { node ->
                            node.title()
                            node.image { image ->
                                image.src()
                            }
                        }
                    }
                })
            }
        }

        shopifyClient.graphClient.queryGraph(query)
            .enqueue(object : GraphCall.Callback<Storefront.QueryRoot> {
                override fun onResponse(response: GraphResponse<Storefront.QueryRoot>) {
                    // This return, like the one for zero edges below it, comes before the UI
                    // block, so the refresh indicator and the current list stay as they are.
                    val shop = response.data()?.shop ?: return
                    val collections = shop.collections
                    if (collections.edges.size == 0) return
                    val allCollections = response.data()!!.shop.collections.edges
                    // A new list is built rather than clearing the old one. The adapter keeps
                    // showing the previous items until it is assigned on the main thread.
                    val newList = mutableListOf<Storefront.Collection>()
                    // If the fragment is detached, the callback stops here, before any listener
                    // call or view update.
                    val ctx = context ?: return
                    // Picks which ShopHelper ID list marks the series collection. For example, 2
                    // selects the canvas IDs, and any value outside 0..3 falls through to the
                    // lines list.
                    val collectionIds: List<String> = when (listener.collection) {
                        0 -> ShopHelper.elementsCollectionVariantIds
                        1 -> ShopHelper.shapesCollectionVariantIds
                        2 -> ShopHelper.canvasCollectionVariantIds
                        3 -> ShopHelper.lightPanelsCollectionVariantIds
                        else -> ShopHelper.linesCollectionVariantIds
                    }
                    // Each edge is first checked against the ID list, so the listener hears of
                    // every match, possibly more than once. Only then is the store filter applied,
                    // so a match is reported even if the filter leaves it out of the list.
                    response.data()!!.shop.collections.edges.forEach { edge ->
                        if (collectionIds.contains(edge.node.id.toDecodedId())) {
                            listener.onSmarterSeriesCollectionLoaded(edge.node.id)
                        }

                        // Remove light panels from the Japan store (7)
                        if (SharedPreferenceHelpers.getSelectedStore(ctx, 0) == 7 && edge.node.title.contains(
                                "Light Panels"
                            )
                        ) {
                            JalnerelLog.d(TAG, "No Light Panels in Japan")
                        } else {
                            newList.add(edge.node)
                        }
                    }
                    // Uses a substring match on the title and takes the first hit in title order.
                    // On a hit the field is cleared, so later refreshes do not reopen it. With no
                    // hit the name is kept for the next refresh. The listener is called here,
                    // before the UI-thread block.
                    if (collectionNameToSearch != null) {
                        val collection =
                            newList.firstOrNull { it.title.contains(collectionNameToSearch!!) }
                        if (collection != null) {
                            collectionNameToSearch = null
                            val collectionId = collection.id.toString()
                            val collectionImageSrc = collection.image?.src
                            listener.onCollectionClicked(collectionId, collectionImageSrc)
                        }
                    }
                    // All view changes run inside this block. The list is assigned here so the
                    // adapter's count and items change together with notifyDataSetChanged. If the
                    // activity is gone, the update is skipped.
                    activity?.runOnUiThread {
                        if (swipeRefreshLayout!!.isRefreshing) {
                            swipeRefreshLayout!!.isRefreshing = false
                        }
                        emptyState!!.visibility = View.GONE
                        recyclerView!!.visibility = View.VISIBLE
                        collectionList = newList
                        recyclerView!!.adapter!!.notifyDataSetChanged()
                    }
                }

                // On failure, collectionList is left untouched; only the visibility changes and
                // the refresh indicator stops.
                override fun onFailure(error: GraphError) {
                    Log.d(TAG, "Error fetching collections details", error)
                    activity?.runOnUiThread {
                        emptyState!!.visibility = View.VISIBLE
                        recyclerView!!.visibility = View.GONE
                        if (swipeRefreshLayout!!.isRefreshing) {
                            swipeRefreshLayout!!.isRefreshing = false
                        }
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Every resume queries again, so a name search still pending can still fire after
        // returning to the screen.
        getCollections()
    }

    interface CollectionsFragmentListener {
        val collection: Int
        fun onSmarterSeriesCollectionLoaded(smarterSeriesCollection: ID)
        fun onCollectionClicked(collectionId: String, url: String?)
    }

    fun setListener(listener: CollectionsFragmentListener) {
        this.listener = listener
    }

    /**
     * Runs the same query again; the callback reads the selected store at that moment, so the
     * Japan store filter follows the new choice.
     */
    fun countryChanged() {
        getCollections()
    }

    inner class ShopCollectionAdapter :
        RecyclerView.Adapter<ShopCollectionAdapter.AccessoryViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, index: Int): AccessoryViewHolder {
            val holderView = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_shop_collection, parent, false)
            // Each cell is one third of the list's measured height and its full width. For
            // example, a 1500 px tall list gives 500 px cells, about three rows per screen.
            val height = parent.measuredHeight / 3
            val width = parent.measuredWidth
            holderView.layoutParams = RelativeLayout.LayoutParams(width, height)
            return AccessoryViewHolder(holderView)
        }

        override fun onBindViewHolder(holder: AccessoryViewHolder, index: Int) {
            // The cast holds because getItem only returns entries from collectionList.
            val item = getItem(index) as Storefront.Collection
            holder.collectionName.text = item.title

            holder.relativeLayout.setOnClickListener {
                listener.onCollectionClicked(item.id.toString(), item.image?.src)
            }
            // Collections without an image get the plain grey colour set directly, so a recycled
            // holder does not keep an earlier image. Glide loads only while the application
            // context is still available.
            if (item.image != null) {
                JalnerelApplication.context.get()?.run {
                    Glide.with(this)
                        .load(item.image.src)
                        .centerCrop()
                        .placeholder(me.jalnerel.jalnerel.R.color.jalnerelMediumDarkGrey)
                        .into(holder.collectionImage)
                }
            } else {
                holder.collectionImage.setImageResource(me.jalnerel.jalnerel.R.color.jalnerelMediumDarkGrey)
            }
        }

        override fun getItemCount(): Int {
            return collectionList.size
        }

        fun getItem(position: Int): Any? {
            return collectionList[position]
        }

        /**
         * The IDs are just positions, so they shift whenever the list contents change.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        inner class AccessoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The cell's root view is cast to RelativeLayout, and the click listener is set on it,
             * so the whole cell opens the collection.
             */
            internal val relativeLayout = view as RelativeLayout
            internal val collectionImage: ImageView = view.findViewById(R.id.collectionImage)
            internal val collectionName: TextView = view.findViewById(R.id.collectionTitle)
        }
    }
}
