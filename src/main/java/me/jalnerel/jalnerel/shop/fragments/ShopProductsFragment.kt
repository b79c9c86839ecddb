/*
 * Shows the products of one Shopify collection as a horizontal carousel that snaps one card at a
 * time, with one card per product variant, and lets the user add the centred variant to the cart.
 * onCreateView wires the views and the adapter, then sends a Storefront GraphQL query. Its
 * callback flattens the products into productVariantsList on the UI thread, notifies the adapter
 * and can scroll to a product named by the productToGoTo argument. Each card flips between a front
 * face (image, price, quantity) and a back face (description) through an AnimatorSet owned by the
 * fragment. The scroll and button listeners read the card at the current index to update the
 * title, the add-to-cart button and the quantity passed to ShopifyActivity.addProductToCart.
 */
package me.jalnerel.jalnerel.shop.fragments

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.shopify.buy3.GraphCall
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.RetryHandler
import com.shopify.buy3.Storefront
import com.shopify.buy3.Storefront.QueryRoot
import com.shopify.graphql.support.ID
import jp.wasabeef.blurry.Blurry
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R.color
import me.jalnerel.jalnerel.R.string
import me.jalnerel.jalnerel.shop.R
import me.jalnerel.jalnerel.shop.activities.ShopifyActivity
import me.jalnerel.jalnerel.shop.utils.ShopifyClient
import org.koin.android.ext.android.inject
import java.util.concurrent.TimeUnit

/**
 * Use the [ShopProductsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ShopProductsFragment : Fragment() {

  /**
   * Contract for something that accepts a variant and a quantity to put into a cart.
   */
  interface CartChangeListener {
    fun addProductToCart(productVariant: Storefront.ProductVariant, quantity: Int)
  }

  /**
   * Becomes true the first time position 0 is bound, so the header title and button are set from
   * the first card only once per view creation. onCreateView resets it.
   */
  private var firstItemLoaded = false
  private var currentIndex = 0

  /**
   * Assigned in onCreateView before the query is enqueued, so the response callback can always
   * notify it.
   */
  internal lateinit var shopProductsAdapter: ShopProductsAdapter
  /**
   * The host activity, cast in onCreateView. Add-to-cart requests go to it.
   */
  private var shopifyActivity: ShopifyActivity? = null
  private var recyclerView: RecyclerView? = null
  private var addToCart: Button? = null
  private var productName: TextView? = null

  /**
   * Loaded once per view creation and shared by every card, so only one card's flip can use them
   * at a time.
   */
  private var flipOutAnimation: Animator? = null
  private var flipInAnimation: Animator? = null
  /**
   * Replaced each time a flip starts. Because it is shared by all cards, its isRunning check
   * blocks a second flip anywhere until the first one ends.
   */
  internal var animationSet = AnimatorSet()

  /**
   * Product name to scroll to after loading. It is cleared after the first match so later updates
   * do not scroll again.
   */
  internal var productToGoTo: String? = null

  private val shopifyClient: ShopifyClient by inject()
  /**
   * Backs the adapter. The query callback replaces the whole list on the UI thread.
   */
  internal var productVariantsList = mutableListOf<Storefront.ProductVariant>()

  companion object {
    const val TAG = "ShopProductsFragment"

    const val BUNDLE_DATA = "BUNDLE_DATA"
    const val BUNDLE_IMAGE = "BUNDLE_IMAGE"
    const val BUNDLE_PRODUCT = "BUNDLE_PRODUCT"

    // Packs the collection id, the optional background image URL and the optional product name
    // into arguments, so they survive when the fragment is recreated.
    fun newInstance(
      collectionId: String,
      url: String?,
      productToGoTo: String?,
    ) =
      ShopProductsFragment().apply {
        arguments = Bundle().apply {
          putString(BUNDLE_DATA, collectionId)
          putString(BUNDLE_IMAGE, url)
          putString(BUNDLE_PRODUCT, productToGoTo)
        }
      }

  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {

    shopifyActivity = activity as ShopifyActivity?

    currentIndex = 0
    firstItemLoaded = false
    val view = inflater.inflate(R.layout.fragment_shop_products, container, false)

    recyclerView = view.findViewById(R.id.recyclerView)
    addToCart = view.findViewById(R.id.addToCart)
    productName = view.findViewById(R.id.productName)

    flipOutAnimation = AnimatorInflater.loadAnimator(activity, R.animator.shop_card_flip_out)
    flipInAnimation = AnimatorInflater.loadAnimator(activity, R.animator.shop_card_flip_in)

    productToGoTo = requireArguments().getString(BUNDLE_PRODUCT)

    shopProductsAdapter = ShopProductsAdapter()
    recyclerView!!.adapter = shopProductsAdapter
    recyclerView!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    // Snapping lets one card settle fully in view, which getCurrentIndex and the idle scroll
    // listener depend on.
    PagerSnapHelper().attachToRecyclerView(recyclerView)

    // The query is asynchronous. The listeners below are attached before any response can reach
    // the adapter.
    getProductsByCollectionId(ID(requireArguments().getString(BUNDLE_DATA)))

    setUpListeners()

    return view
  }

  /**
   * Loads the optional BUNDLE_IMAGE URL as a bitmap and draws a blurred copy into the background
   * view, using a radius of 20 and a downsampling factor of 4.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val blurryBackground = view.findViewById<ImageView>(R.id.blurredImage)
    arguments?.takeIf { it.getString(BUNDLE_IMAGE) != null }?.let { bundle ->
      Glide.with(this)
        .asBitmap()
        .load(Uri.parse(bundle.getString(BUNDLE_IMAGE)))
        .into(object : CustomTarget<Bitmap>() {
          override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?
          ) {
            blurryBackground?.let {
              Blurry.with(context)
                .radius(20)
                .sampling(4)
                .from(resource)
                .into(it)
            }
          }

          // Left empty because this target keeps no field that references the bitmap.
          override fun onLoadCleared(placeholder: Drawable?) {
          }
        })
    }
  }

  /**
   * Returns the larger of the first fully visible position and the first visible position.
   * Mid-swipe, with no card fully shown (-1) and card 3 first visible, it returns 3. At rest, with
   * card 4 fully shown and card 3 peeking in, it returns 4.
   */
  private fun getCurrentIndex(): Int {
    val pos = (recyclerView!!.layoutManager as LinearLayoutManager)
      .findFirstCompletelyVisibleItemPosition()
    val pos2 = (recyclerView!!.layoutManager as LinearLayoutManager)
      .findFirstVisibleItemPosition()
    return if (pos <= pos2) pos2 else pos
  }

  private fun setUpListeners() {
    // Acts only once scrolling has stopped, after the snap helper has settled on a card.
    recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          val variant = shopProductsAdapter.getItem(getCurrentIndex())
          productName!!.text = variant.product.title

          // The card's stock views are refreshed here because setLayoutViews depends on which face
          // is showing.
          val holder = recyclerView.findViewHolderForAdapterPosition(
            getCurrentIndex()
          ) as ShopProductsAdapter.ProductViewHolder
          holder.setLayoutViews(variant.availableForSale)
          productName!!.text = variant.product.title

          // INVISIBLE keeps the button's space, so the layout does not shift when a card is out of
          // stock.
          addToCart!!.visibility = if (variant.availableForSale) VISIBLE else INVISIBLE
        }
      }
    })

    // Adds the centred variant with the quantity held in that card's view holder.
    addToCart!!.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        val variant = shopProductsAdapter.getItem(getCurrentIndex())
        if (variant.availableForSale) {
          val holder = recyclerView!!.findViewHolderForAdapterPosition(getCurrentIndex()) as ShopProductsAdapter.ProductViewHolder
          shopifyActivity!!.addProductToCart(variant, holder.quantity)
          Toast.makeText(activity, string.addedToCart, LENGTH_SHORT).show()
        }
      }
    })
  }

  /**
   * An inner class, so it can read productVariantsList, the shared animators and the fragment's
   * header views.
   */
  inner class ShopProductsAdapter : RecyclerView.Adapter<ShopProductsAdapter.ProductViewHolder>() {

    override fun onCreateViewHolder(
      parent: ViewGroup,
      viewType: Int
    ): ProductViewHolder {
      val v = LayoutInflater.from(parent.context).inflate(
        R.layout.cell_shop_product_card,
        parent, false
      )
      return ProductViewHolder(v)
    }

    override fun onBindViewHolder(
      holder: ProductViewHolder,
      position: Int
    ) {
      val variant = getItem(position)

      // Holders are recycled, so the quantity is reset to 1 on each bind. A quantity chosen for
      // one variant does not carry over to another.
      holder.quantity = 1
      holder.quantityText.text = holder.quantity.toString()

      // Keeps a recycled holder on its current face but reapplies every visibility for the new
      // position.
      when (holder.flipped) {
        true -> holder.flipToBack()
        false -> holder.flipToFront()
      }

      // If the application context reference is empty, no image is loaded and the card keeps its
      // previous image.
      JalnerelApplication
        .context
        .get()
        ?.let {
          Glide.with(it)
            .load(ShopifyActivity.getFirstImageSource(variant))
            .centerCrop()
            .placeholder(color.jalnerelMediumDarkGrey)
            .into(holder.productImage)
        }

      // A variant titled "Default Title" shows its product's title instead.
      holder.variantName.text = if (variant.title == "Default Title") variant.product.title else variant.title
      holder.flipName.text = if (variant.title == "Default Title") variant.product.title else variant.title
      holder.variantCost.text = shopifyClient.formatCost(variant.price.toDouble())

      // fromHtml converts the markup to styled text. The regex then removes leftover comment text
      // without '>' inside, so "Soft <!--x--> light" becomes "Soft  light". replace returns a
      // String, so the styling is lost.
      Html.fromHtml(variant.product.descriptionHtml).let {

        holder.description.text = it.replace(Regex("<!--[^>]*-->"), "")
      }

      holder.setLayoutViews(variant.availableForSale)

      // Only the first bind of position 0 sets the header. Later changes come from the idle scroll
      // listener.
      if (position == 0 && !firstItemLoaded) {
        firstItemLoaded = true
        productName!!.text = variant.product.title
        addToCart!!.visibility = if (variant.availableForSale) VISIBLE else INVISIBLE
      }

    }

    override fun getItemCount(): Int {
      return productVariantsList.size
    }

    /**
     * Clamps the index into the list, so -1 (no fully visible card) maps to item 0 and an index
     * past the end maps to the last item.
     */
    fun getItem(i: Int): Storefront.ProductVariant {
      return productVariantsList[Helpers.clamp(i, 0, itemCount - 1)]
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    /**
     * Holds one card's views, its quantity, and whether the back face is showing.
     */
    inner class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      internal var quantity: Int = 0

      internal val productImage: ImageView = itemView.findViewById(R.id.variantImage)
      internal val variantName: TextView = itemView.findViewById(R.id.variantName)
      internal val variantCost: TextView = itemView.findViewById(R.id.costView)

      private val informationImage: ImageView = itemView.findViewById(R.id.informationView)
      internal val description: TextView = itemView.findViewById(R.id.description)
      private val scrollView: ScrollView = itemView.findViewById(R.id.scrollBar)

      internal val flipName: TextView = itemView.findViewById(R.id.flipName)
      internal val quantityText: TextView = itemView.findViewById(R.id.quantity)
      private val minusButton: ImageView = itemView.findViewById(R.id.minusIcon)
      private val plusButton: ImageView = itemView.findViewById(R.id.plusIcon)

      private val addLayout: RelativeLayout = itemView.findViewById(R.id.panelButtonLayout)
      private val outOfStockText: TextView = itemView.findViewById(R.id.outOfStock)
      var flipped = false
      /**
       * Marks a flip the user started, so flipLayout swaps the faces only once when the flip-out
       * ends.
       */
      private var pressed = false

      init {
        quantity = 1
        quantityText.text = quantity.toString()
        variantCost.setSingleLine()
        // Fixed width of 300 pixels on a single line, so long prices do not wrap.
        variantCost.width = 300
        setupListeners()
      }

      private fun setupListeners() {
        // Tapping the info icon, the description, its scroll area or the back-face title flips the
        // card.
        informationImage.setOnClickListener { animate() }
        scrollView.setOnClickListener { animate() }
        description.setOnClickListener { animate() }
        flipName.setOnClickListener { animate() }

        // The quantity never goes below 1.
        minusButton.setOnClickListener {
          if (quantity != 1) {
            quantity--
            quantityText.text = quantity.toString()
          }
        }

        plusButton.setOnClickListener {
          quantity++
          quantityText.text = quantity.toString()
        }
      }

      /**
       * Ignored while any card's flip is running. The listeners are cleared first because the same
       * flipOutAnimation object is reused by every card, and otherwise each flip would add another
       * one. The faces swap when the flip-out ends, before the flip-in plays, so the change
       * happens while the card is turned away.
       */
      internal fun animate() {
        if (!animationSet.isRunning) {
          animationSet = AnimatorSet()
          pressed = true

          flipOutAnimation!!.removeAllListeners()
          flipOutAnimation!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
              flipLayout()
            }

            override fun onAnimationCancel(animation: Animator) {}


            override fun onAnimationRepeat(animation: Animator) {}
          })

          animationSet.playSequentially(flipOutAnimation, flipInAnimation)
          // Points both animators of the set at this card's root view.
          animationSet.setTarget(itemView)
          animationSet.start()
        }
      }

      /**
       * Reads availability from adapterPosition through getItem, whose clamp maps -1 (no position)
       * to the first item.
       */
      fun flipToFront() {
        informationImage.visibility = VISIBLE
        variantName.visibility = VISIBLE
        variantCost.visibility = VISIBLE
        productImage.visibility = VISIBLE
        addLayout.visibility = if (getItem(adapterPosition).availableForSale) VISIBLE else INVISIBLE
        outOfStockText.visibility = if (getItem(adapterPosition).availableForSale) INVISIBLE else VISIBLE
        flipName.visibility = GONE
        scrollView.visibility = GONE
        flipped = false
      }

      fun flipToBack() {
        informationImage.visibility = INVISIBLE
        variantName.visibility = INVISIBLE
        variantCost.visibility = INVISIBLE
        productImage.visibility = INVISIBLE
        addLayout.visibility = INVISIBLE
        outOfStockText.visibility = INVISIBLE
        flipName.visibility = VISIBLE
        scrollView.visibility = VISIBLE
        flipped = true
      }

      /**
       * Chooses the face from the back title's current visibility and does nothing unless animate
       * started this flip.
       */
      internal fun flipLayout() {
        if (pressed) {
          if (flipName.visibility == VISIBLE) {
            flipToFront()
          } else {
            flipToBack()
          }
          pressed = false
        }
      }

      /**
       * On the front face, an available variant shows the quantity panel and an unavailable one
       * shows the out-of-stock text. On the back face, both are hidden.
       */
      fun setLayoutViews(isAvailableForSale: Boolean) {
        addLayout.visibility = if (isAvailableForSale && scrollView.visibility != VISIBLE) VISIBLE else INVISIBLE
        outOfStockText.visibility = if (isAvailableForSale || scrollView.visibility == VISIBLE) INVISIBLE else VISIBLE
      }
    }
  }

  /**
   * Asks for the node with this id as a Collection. The query requests its first 10 products, each
   * with the first image source, title, description and HTML description, plus the first 10
   * variants with price, title, availability and image source, so at most 100 variants load.
   */
  private fun getProductsByCollectionId(id: ID) {
    val query: Storefront.QueryRootQuery = Storefront.query { rootQuery ->
      rootQuery.node(
        id
      ) { rootQuery1 ->
        rootQuery1.onCollection { collectionQuery ->
          collectionQuery.products(
            { args -> args.first(10) }
          ) { productConnectionQuery ->
            productConnectionQuery.edges { productEdgeQueryDefinition ->
              productEdgeQueryDefinition.node { productQueryDefinition ->
                productQueryDefinition.images(
                  { args ->
                    args.first(1)
                  }
                ) { imageQuery ->
                  imageQuery.edges { productImageEdgeQueryDefinition ->
                    productImageEdgeQueryDefinition.node { imageQueryDefinition ->
                      imageQueryDefinition.src()
                    }
                  }
                }.title()
                  .description()
                  .descriptionHtml()
                  .variants(
                    { args -> args.first(10) }
                  ) { variantConnectionQuery ->
                    variantConnectionQuery.edges { productVariantEdgeQueryDefinition ->
                      productVariantEdgeQueryDefinition.node { productVariantQueryDefinition ->
                        productVariantQueryDefinition.price()
                          .title()
                          .availableForSale()
                          .image { getImageQueryDefinition ->
                            getImageQueryDefinition.src()
                          }
                      }
                    }
                  }
              }
            }
          }
        }

      }
    }

    // The retry handler makes up to 2 more attempts, 300 ms apart, while the response contains a
    // node but no products. onFailure handles transport and GraphQL errors.
    shopifyClient.graphClient.queryGraph(query).enqueue(object : GraphCall.Callback<QueryRoot?> {
      override fun onResponse(response: GraphResponse<QueryRoot?>) {
        val products = mutableListOf<Storefront.Product>()

        val variants = mutableListOf<Storefront.ProductVariant>()

        // A missing node, or a node that is not a Collection, becomes null and yields an empty
        // list.
        val collection = response.data()?.node as? Storefront.Collection

        // In the empty case an empty list is still swapped in, so the adapter shows no cards.
        if (collection == null || collection.products.edges.size == 0) {
          Log.d(TAG, "No items Detected")
        } else {
          collection.products.edges.forEach { edgesEdge ->
            products.add(edgesEdge.node)
          }

          // Each variant is linked to its product because the adapter reads variant.product for
          // titles and descriptions, and the query does not request that field.
          products.forEach { shopProduct ->
            shopProduct.variants.edges.forEach { variantEdge ->
              variantEdge.node.product = shopProduct
              variants.add(variantEdge.node)
            }

          }
        }

        // The callback runs off the main thread, so the list is swapped and the adapter notified
        // on the UI thread.
        activity?.runOnUiThread {
          productVariantsList = variants
          shopProductsAdapter.notifyDataSetChanged()


        // Scrolls to the first variant whose product title contains the name, ignoring case. For
        // "canvas" and "light panels", titles that contain "expansion" are skipped, so "Canvas
        // Expansion Pack" is passed over for "Canvas Starter Kit".
        productToGoTo?.let { product ->
          for (i in 0 until productVariantsList.size) {
            val isStandAlone = product == "canvas" || product == "light panels"
            val standAloneContains =
              productVariantsList[i].product.title.lowercase(java.util.Locale.getDefault())
                .contains(product.lowercase(java.util.Locale.getDefault()))
            val doesContainExpansion =
              productVariantsList[i].product.title.lowercase(java.util.Locale.getDefault())
                .contains("expansion")

            if (isStandAlone) {
              if (standAloneContains && !doesContainExpansion) {
                scrollToPosition(i)
                productToGoTo = null
                break
              }
            } else {
              if (productVariantsList[i].product.title.lowercase(java.util.Locale.getDefault())
                  .contains(product.lowercase(java.util.Locale.getDefault()))) {
                scrollToPosition(i)
                productToGoTo = null
                break
              } else {
                continue
              }
            }
          }
        }
        }
      }

      // Shows a no-internet toast and leaves the screen through the activity's back handling.
      override fun onFailure(error: GraphError) {
        Log.e(TAG, "Error fetching product details", error)

        activity?.runOnUiThread {
          Helpers.showErrorToast(string.noInternetAvailable)
          activity!!.onBackPressed()
        }
      }
    }, null, RetryHandler.delay(300, TimeUnit.MILLISECONDS)
      .maxCount(2)
      .whenResponse<QueryRoot?> { response ->
        response.data()?.node != null && (response.data()?.node as? Storefront.Collection)?.products?.edges?.size == 0
      }
      .build()
    )
  }

  /**
   * Ignores positions outside the adapter's range. The scroll runs on the UI thread, directly if
   * the call is already there.
   */
  fun scrollToPosition(position: Int) {
    if (position < 0 || position >= recyclerView!!.adapter!!.itemCount) return
    requireActivity().runOnUiThread { recyclerView!!.layoutManager!!.scrollToPosition(position) }
  }

}
