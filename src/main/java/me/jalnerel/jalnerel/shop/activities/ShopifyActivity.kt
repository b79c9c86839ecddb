/*
 * Runs the shop screen: it shows a collections fragment and swaps in a products fragment when a
 * collection is picked. It keeps an in-memory cart that goes to the cart activity as an intent
 * extra and comes back as a result. When the screen is opened with layout-assistant products, it
 * queries the loaded collection through Storefront GraphQL and matches variant ids to those
 * products. For the GLOBAL store it may first ask the user to choose a starter kit, and then it
 * adds the matched variants to the cart. The cart, pending layout products, promo code and badge
 * view are shared between the fragment callbacks and activity results. onCreateOptionsMenu must
 * run before a new product is added, because the badge it finds is force-unwrapped there.
 */
package me.jalnerel.jalnerel.shop.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.shopify.buy3.GraphCall
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.RetryHandler
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

import java.util.concurrent.TimeUnit

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Product
import me.jalnerel.jalnerel.shop.R as ShopR
import me.jalnerel.jalnerel.shop.fragments.ShopCollectionsFragment
import me.jalnerel.jalnerel.shop.fragments.ShopProductsFragment
import me.jalnerel.jalnerel.shop.utils.ShopifyClient
import me.jalnerel.jalnerel.shop.utils.injectFeatures
import me.jalnerel.jalnerel.shop.utils.toDecodedId
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.LayoutAssistantProduct
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import me.jalnerel.jalnerel.utilities.logging.JalnerelLoggingInstance

import org.koin.android.ext.android.inject

/**
 * Acts as the listener for both fragments: collection clicks, loading of the smarter series
 * collection, and cart additions all arrive through the overridden members.
 */
class ShopifyActivity : AppCompatActivity(), ShopCollectionsFragment.CollectionsFragmentListener, ShopProductsFragment.CartChangeListener {

    /**
     * Overrides a listener property; it is set from the PRODUCT_COLLECTION_TYPE extra, which
     * defaults to 3, only when layout-creator products are passed in.
     */
    override var collection = 0
    private var shoppingCartBadge: View? = null
    /**
     * Comes from the GO_TO_PRODUCT extra, goes to the first products fragment opened, and is then
     * cleared.
     */
    private var productToGoTo: String? = null
    /**
     * Sent to the cart activity and replaced by whatever that activity returns with RESULT_OK.
     */
    private var promoCode: String? = null
    private var regionTextView: TextView? = null

    private val shopifyClient: ShopifyClient by inject()
    private val firebaseLoggingInstance: JalnerelLoggingInstance by inject()

    /**
     * Lives only in this activity; it is cleared when the store changes and replaced by the cart
     * activity's result.
     */
    private val cartList: ArrayList<Product> by lazy { arrayListOf<Product>() }
    /**
     * Filled once from the launching intent; while it is non-empty, loading the smarter series
     * collection triggers getLayoutParts, and parseLayoutAssistantProducts empties it.
     */
    val layoutAssistantProducts: ArrayList<LayoutAssistantProduct> by lazy { arrayListOf<LayoutAssistantProduct>() }

    /**
     * Cannot be cancelled by the user, so it is closed by the 4-second timer in onCreate or when
     * the layout query responds.
     */
    val loadingDialog: AlertDialog by lazy {
        AlertDialog.Builder(this)
            .setView(View.inflate(this, ShopR.layout.dialog_adding_to_cart, null))
            .setCancelable(false)
            .create()
    }

    /**
     * Non-null only while the starter-kit dialog is open, which stops
     * onSmarterSeriesCollectionLoaded from querying again; the dialog's dismiss listener resets
     * it.
     */
    var starterPackChoiceDialog: AlertDialog? = null

    private var shopCollectionsFragment: ShopCollectionsFragment? = null
    private var shopProductsFragment: ShopProductsFragment? = null

    /**
     * Given to renewAccessToken and logOutFromShop; runOnUiThread makes sure the dialog is built
     * on the main thread whichever thread invokes it. Confirming opens the login screen with
     * GO_TO_LOGIN set.
     */
    private val shopifyCallback: () -> Unit = {

        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(R.string.loggedOut)
                .setMessage(R.string.youHaveBeenLoggedOutShopify)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val intent = Intent(this, ShopLoginActivity::class.java)
                    intent.putExtra("GO_TO_LOGIN", true)
                    startActivity(intent)
                }.setNegativeButton(R.string.no, null)
                .show()
        }
    }

    companion object{

        const val TAG = "ShopifyActivity"

        /**
         * Prefers the variant's own image, then the first image edge of its parent product; it
         * returns null when both are absent. The variant's product must be set, as getLayoutParts
         * does.
         */
        fun getFirstImageSource(product: Storefront.ProductVariant): String? {
            return if (product.image != null)
                product.image.src
            else {
                 if (!product.product.images.edges.isEmpty())  {
                     if (product.product.images.edges[0].node != null)
                         product.product.images.edges[0].node.src
                     else null
                 } else null
            }
        }

        /**
         * Caps both the products and the variants requested per product in the layout query.
         */
        const val QUANTITY_ITEMS_FETCH = 10
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ShopR.layout.activity_shopify)
        injectFeatures()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            //When called from layout creator
            if (intent.hasExtra("SHOP_FROM_LAYOUT_CREATOR")) {
                // The list is rebuilt from the extra rather than appended to.
                if (layoutAssistantProducts.isNotEmpty()) layoutAssistantProducts.clear()

                val arrayExtra = intent.getParcelableArrayListExtra<LayoutAssistantProduct>("SHOP_FROM_LAYOUT_CREATOR")
                // The extra must hold a non-null list whenever the key is present.
                layoutAssistantProducts.addAll(arrayExtra!!)
                collection = intent.getIntExtra("PRODUCT_COLLECTION_TYPE", 3)

                // Both extras are removed after reading, so this branch runs only once for this
                // intent object.
                intent.removeExtra("SHOP_FROM_LAYOUT_CREATOR")
                intent.removeExtra("PRODUCT_COLLECTION_TYPE")
                loadingDialog.show()

                // A fallback that closes the loading dialog after 4000 ms even if the layout query
                // never responds.
                Handler().postDelayed({
                    if (loadingDialog.isShowing) loadingDialog.dismiss()
                },4000)
            }
        }


        productToGoTo = intent.getStringExtra("GO_TO_PRODUCT")

        var collectionName = intent.getStringExtra("COLLECTION_NAME")

        // A product to jump to takes precedence over a collection name.
        shopCollectionsFragment = ShopCollectionsFragment.newInstance(productToGoTo ?: collectionName)
        shopCollectionsFragment!!.setListener(this)

        supportFragmentManager.beginTransaction()
                .replace(ShopR.id.container, shopCollectionsFragment!!, "ShopCollectionsFragment")
                .commit()

        // If the token cannot be renewed, the callback prompts the user to log in again.
        shopifyClient.renewAccessToken(shopifyCallback)

    }

    override fun onResume() {
        super.onResume()

        // regionTextView stays null until onPrepareOptionsMenu has run.
        regionTextView?.text = shopifyClient.getCurrencyCode()

        shoppingCartBadge?.visibility = if (cartList.isEmpty()) View.INVISIBLE else View.VISIBLE

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(ShopR.menu.menu_shop, menu)

        // Assumes the cart is the second item in menu_shop.
        val cartMenuItem = menu.getItem(1)

        val view = cartMenuItem.actionView

        // addProductToCart relies on this assignment having happened.
        shoppingCartBadge = view!!.findViewById(ShopR.id.shopping_cart_badge)

        view.setOnClickListener {

            firebaseLoggingInstance.sendFirebaseEvent("SHOP", "cart_selected")

            val intent = Intent(this, ShopCartActivity::class.java)
            // The cart is sent as parcelables; request code 234 brings back the edited list.
            intent.putParcelableArrayListExtra("CART_LIST", cartList)
            intent.putExtra("PROMO_CODE", promoCode)
            startActivityForResult(intent, 234)
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        val worldViewMenuItem = menu.findItem(ShopR.id.worldView)
        // The action view is set again on every prepare; its click listener forwards to
        // onOptionsItemSelected, because a click on an action view does not select the item by
        // itself.
        worldViewMenuItem.setActionView(ShopR.layout.globe_action_view)

        worldViewMenuItem.actionView.setOnClickListener {
            onOptionsItemSelected(menu.findItem(ShopR.id.worldView))
        }

        regionTextView = menu.findItem(ShopR.id.worldView).actionView.findViewById(ShopR.id.regionText)
        regionTextView!!.text = shopifyClient.getCurrencyCode()

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            ShopR.id.worldView -> {
                // Request code 1 is the store selection, handled in onActivityResult.
                startActivityForResult(Intent(this, SelectStoreActivity::class.java), 1)
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Only the first matching branch runs.
        when {
            requestCode == 1 && resultCode == Activity.RESULT_OK -> {

                // A confirmed store change empties the cart, since the items belong to the
                // previous store.
                cartList.clear()

                if (shopCollectionsFragment?.isVisible == true) {
                    // Rebuilds the menu so the region text shows the new currency, then tells the
                    // visible collections fragment to reload.
                    invalidateOptionsMenu()
                    shopCollectionsFragment?.countryChanged()

                    if (SharedPreferenceHelpers.getIsLoggedInToShop(this)) {
                        shopifyClient.logOutFromShop(shopifyCallback)
                    }
                } else if (shopProductsFragment?.isVisible == true) {
                    shopCollectionsFragment = ShopCollectionsFragment.newInstance()
                    shopCollectionsFragment?.setListener(this)
                    supportFragmentManager.beginTransaction()
                            .replace(ShopR.id.container, shopCollectionsFragment!!, "ShopCollectionsFragment")
                            .commit()
                }
            }

            // Store selection was not confirmed and the selected store is CHINA, so this screen is
            // left.
            requestCode == 1 && SharedPreferenceHelpers.getSelectedStore(this, SharedPreferenceHelpers.NO_STORE_SELECTED) == ShopHelper.CHINA -> {
                onBackPressed()
            }

            requestCode == 234 && resultCode == Activity.RESULT_OK -> {

                cartList.clear()

                // A RESULT_OK from the cart must include data that carries CART_LIST.
                val arrayExtra = data!!.getParcelableArrayListExtra<Product>("CART_LIST")
                cartList.addAll(arrayExtra!!)
                promoCode = data.getStringExtra("PROMO_CODE")
            }

            // Result code 23 from the cart leaves the products screen and goes back to the
            // collections screen.
            requestCode == 234 && resultCode == 23 -> {

                if (shopProductsFragment?.isVisible == true) {
                    onBackPressed()
                }
            }
        }
    }

    override fun onCollectionClicked(collectionId: String, url: String?) {
        shopProductsFragment = ShopProductsFragment.newInstance(collectionId, url, productToGoTo)

        // Added to the back stack, so Back returns to the collections fragment.
        supportFragmentManager.beginTransaction()
                .replace(ShopR.id.container, shopProductsFragment!!, "ShopProductsFragment")
                .addToBackStack("ShopCollectionsFragment")
                .commit()

        // Cleared so that only the first collection opened jumps to the product.
        productToGoTo = null
    }

    override fun addProductToCart(productVariant: Storefront.ProductVariant, quantity: Int) {

        // Cart entries are matched on the variant id string.
        val productId = productVariant.id.toString()

        var isAlreadyInCart = false

        // If the cart already has the product, just update the quantity instead
        for (product in cartList) {
            if (productId == product.id) {
                product.increaseQuantity(quantity)
                isAlreadyInCart = true
                break
            }
        }

        // A new entry is named from the product title plus ": " and the variant title, unless the
        // variant title is "Default Title". For example, "Kit" with variant "Large" gives "Kit:
        // Large". A missing image becomes an empty string.
        if (!isAlreadyInCart) {

            cartList.add(
                Product(
                    productVariant.product.title + if (productVariant.title == "Default Title") "" else ": ${productVariant.title}",
                    productVariant.id.toString(),
                    getFirstImageSource(productVariant) ?: "",
                    productVariant.price.toDouble(),
                    quantity
                )
            )

            // The badge is shown only when a new entry is added, because an entry that already
            // exists does not change whether the cart is empty.
            shoppingCartBadge!!.visibility = View.VISIBLE
        }
    }

    override fun onSmarterSeriesCollectionLoaded(smarterSeriesCollection: ID) {
        // Queries only while layout products are pending and no starter-kit dialog is open.
        if (!layoutAssistantProducts.isEmpty() && starterPackChoiceDialog == null) {
            getLayoutParts(smarterSeriesCollection)
        }
    }

    private fun getLayoutParts(collectionId: ID) {

        shopifyClient.getCountry()

        // Requests the collection node with its first 10 products; each product has one image, its
        // title and its first 10 variants with price, title and availability.
        var root: Storefront.QueryRootQuery = Storefront.query { root ->
            root.node(collectionId){ node ->
                node.onCollection { collection ->
                    collection.products({args -> args.first(QUANTITY_ITEMS_FETCH) }) { prods ->
                        prods.edges { pEdge ->
                            pEdge.node { product ->
                                product.images({args -> args.first(1) }) { images ->
                                    images.edges { iEdge ->
                                        iEdge.node { image -> image.src()}
                                    }
                                }
                                .title()
                                .variants({args-> args.first(QUANTITY_ITEMS_FETCH)}) { variantEdges ->
                                    variantEdges.edges{ vEdge ->
                                        vEdge.node{variant -> variant.price().title().availableForSale()}
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        val query = shopifyClient.graphClient.queryGraph(root)

        // The response arrives off the main thread, so all dialog work below is wrapped in
        // runOnUiThread.
        val test = object : GraphCall.Callback<Storefront.QueryRoot?> {


            override fun onResponse(response: GraphResponse<Storefront.QueryRoot?>) {

                val parsedProducts = arrayListOf<Storefront.Product>()
                var productVariantsList: ArrayList<Storefront.ProductVariant>



                // Returns early, doing nothing, when the node is missing or has no products.
                val collection = response.data()?.node as Storefront.Collection?
                val productsEdges = collection?.products ?: return

                if (productsEdges.edges.size != 0) {

                    // Gathers every variant id requested by any layout entry, to compare with
                    // decoded GraphQL ids.
                    val layoutProductIds = layoutAssistantProducts.flatMap { it.variantIds }

                    productVariantsList = arrayListOf()

                    productsEdges.edges.forEach{p ->

                        val product = p.node
                        // A product is kept if any of its variants is requested, and then all of
                        // its variants are collected. Each one is linked back to its product, so
                        // that getFirstImageSource and the title in addProductToCart can read it.
                        if (product.variants.edges.any{ v ->
                            layoutProductIds.contains(v.node.id.toDecodedId())}) {

                            product.variants.edges.forEach{

                                val variant = it.node
                                variant.product = product
                                productVariantsList.add(variant)
                            }
                            parsedProducts.add(product)
                        }
                    }

                    // A one-element array, so the dialog lambdas can record the chosen label.
                    val currentChoice = arrayOf(getString(R.string.placeholder))

                    val adapter = ArrayAdapter<String>(this@ShopifyActivity , ShopR.layout.item_select_starerkit_dialog).apply {
                        // Takes the variant ids of the entries whose expansion flag is false; only
                        // matching variants become choices.
                        val expansionProductIds  = layoutAssistantProducts
                            .filter{!it.expansion}
                            .flatMap{it.variantIds}

                        val variantsWithExpansionParts = productVariantsList
                            .filter{ productVariant ->

                                expansionProductIds.contains(productVariant.id.toDecodedId())
                            }

                        // The label is the title text after the first "/", so "A/B" becomes "B". A
                        // title with no "/" gives indexOf -1, so the whole title is kept.
                        addAll(variantsWithExpansionParts.map{ product ->
                            product.title.substring(product.title.indexOf("/")+1)
                        })
                    }

                    val dialogBuilder = AlertDialog.Builder(this@ShopifyActivity)
                        .setTitle(R.string.chooseAStarterKit)
                        .setAdapter(adapter) { _, position ->
                            val item = adapter.getItem(position)
                            currentChoice[0] = item.orEmpty()
                        }
                        .setOnDismissListener {
                            // Sorts variants whose label equals the choice to the front, since
                            // true sorts before false when descending. Because
                            // parseLayoutAssistantProducts takes the first match, the chosen kit
                            // wins. With no choice made, the placeholder matches nothing, and the
                            // stable sort keeps the query order.
                            parseLayoutAssistantProducts(productVariantsList.sortedByDescending { it.title.substring(it.title.indexOf("/")+1) == currentChoice[0] })
                            starterPackChoiceDialog = null
                        }

                    runOnUiThread {

                        loadingDialog.dismiss()

                        // With no choices, only an error is shown, and the layout products stay
                        // pending.
                        if (adapter.isEmpty) {
                            //Error because we have no starter kits or products
                            AlertDialog.Builder(this@ShopifyActivity)
                                .setMessage(R.string.noProductAvailable)
                                .setPositiveButton(R.string.ok,null)
                                .show()
                        } else if (SharedPreferenceHelpers.getSelectedStore(this@ShopifyActivity, SharedPreferenceHelpers.NO_STORE_SELECTED) == ShopHelper.GLOBAL) {
                            //Show Dialog to let the user choose which type of starter kit
                            val alertDialog = dialogBuilder.create()
                            alertDialog.show()
                            starterPackChoiceDialog = alertDialog

                        } else {
                            // Stores other than GLOBAL skip the choice and take the first matching
                            // variant in query order.
                            parseLayoutAssistantProducts(productVariantsList)
                            currentChoice[0] = ""
                        }
                    }
                }
                else {
                    Log.d(TAG, "No items Detected")
                }
            }

            // Only logs the failure, so the loading dialog waits for the 4-second timer.
            override fun onFailure(error: GraphError) {
                Log.e(TAG, "Error fetching product details", error)
            }
        }

        // Retries at most twice, 300 ms apart, while the collection node comes back with zero
        // product edges.
        val graphRetryHandler = RetryHandler.delay(300, TimeUnit.MILLISECONDS)
                .maxCount(2)
                .whenResponse { response -> response.data()?.node != null && (response.data()?.node as? Storefront.Collection)?.products?.edges?.size == 0 }
                .build()

        query.enqueue(test, null, graphRetryHandler)

    }

    /**
     * For each entry, the first variant whose decoded id is among the entry's variantIds is added
     * to the cart with the entry's count. Entries with no match are dropped, and clearing the list
     * makes the whole step run once.
     */
    internal fun parseLayoutAssistantProducts(listOfProducts: List<Storefront.ProductVariant>) {
        if (layoutAssistantProducts.isEmpty()) return

        layoutAssistantProducts.forEach {
            val selectedItem = listOfProducts.firstOrNull {variant ->
                it.variantIds.contains(variant.id.toDecodedId())
            }

            if (selectedItem != null) {
                addProductToCart(selectedItem,it.count)
            }
        }
        layoutAssistantProducts.clear()
    }
}
