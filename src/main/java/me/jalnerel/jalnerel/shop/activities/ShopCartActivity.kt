/*
 * Shows a shop cart passed in through the launching Intent, keeps a Shopify Storefront checkout
 * matched to it, and hands the buyer to ShopWebActivity to pay. Creation with a non-empty cart,
 * and each remove, plus or minus tap that changes the cart, calls webCheckout. webCheckout creates
 * a new checkout through a GraphQL mutation, and its callback stores the result in `checkout`. It
 * then either recalculates the totals or applies the saved promo code again. The promo, checkout
 * and login-result paths check that field before they act. Paying goes through promptShopAccount,
 * a result from the web view starts polling for a placed order, and Back returns the cart and
 * promo code to the caller.
 */
package me.jalnerel.jalnerel.shop.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.shopify.buy3.Condition
import com.shopify.buy3.GraphCall
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.RetryHandler
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import com.shopify.graphql.support.Input

import java.math.BigDecimal
import java.util.concurrent.TimeUnit

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.models.Product
import me.jalnerel.jalnerel.shop.R
import me.jalnerel.jalnerel.shop.utils.ShopifyClient
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.logging.JalnerelLoggingInstance

import org.koin.android.ext.android.inject

/**
 * Shopping cart activity for the jalnerel shop.
 */
class ShopCartActivity : AppCompatActivity() {
    private lateinit var subtotalText: TextView
    private lateinit var totalText: TextView
    private lateinit var promoEditText: EditText
    private lateinit var discountView: RelativeLayout
    private lateinit var discountText: TextView
    private lateinit var checkoutButton: Button

    private val shopifyClient: ShopifyClient by inject()
    private var androidPay: RelativeLayout? = null

    /**
     * The adapter reads this list directly, and webCheckout turns it into line items. Removals and
     * quantity changes made on its Products are returned to the caller by onBackPressed.
     */
    var cartList: ArrayList<Product> = ArrayList()
    /**
     * Holds the latest checkout from the Storefront API. It is replaced by a successful create, by
     * a successful discount apply, and by a poll response that has no order yet. It is assigned
     * inside network callbacks, outside their runOnUiThread blocks.
     */
    internal var checkout: Storefront.Checkout? = null
    internal lateinit var invalidCoupon: TextView
    /**
     * Comes from the launching Intent and is otherwise set only after a discount applies without
     * user errors. calculateSubtotal clears it when it finds no discount, and webCheckout applies
     * it again to each new checkout.
     */
    internal var promoCode: String? = null

    private val firebaseLoggingInstance: JalnerelLoggingInstance by inject()

    private lateinit var recyclerView: RecyclerView
    internal lateinit var adapter: ShopProductsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_cart)
        recyclerView = findViewById(R.id.recyclerView)
        androidPay = findViewById(R.id.androidPayButton)
        subtotalText = findViewById(R.id.subTotalText)
        totalText = findViewById(R.id.totalText)

        promoEditText = findViewById(R.id.promoEditText)
        discountView = findViewById(R.id.discountView)
        discountText = findViewById(R.id.discountText)
        invalidCoupon = findViewById(R.id.banner)

        checkoutButton = findViewById(R.id.checkOutButton)
        if (intent != null) {
            // The launcher must supply CART_LIST, because a missing extra gives null, and the cast
            // to a non-null ArrayList then throws.
            cartList = intent.getParcelableArrayListExtra<Product>(CART_LIST) as ArrayList<Product>
            promoCode = intent.getStringExtra(PROMO_CODE)
        } else {
            cartList = ArrayList()
        }

        // This listener is replaced further down, once it is known whether the cart is empty.
        findViewById<View>(R.id.checkOutButton).setOnClickListener { promptShopAccount() }

        findViewById<View>(R.id.applyPromoButton).setOnClickListener {
            // The keyboard is hidden on every tap. The code is applied only when a checkout
            // already exists and the field is not empty; otherwise the tap does nothing else.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

            if (checkout != null) {
                val code = promoEditText.text.toString()
                if (code != "") {
                    applyPromoCode(code)
                }
            }
        }

        promoEditText.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only the key-down of Enter triggers the apply button, and returning true
                // consumes that event. The matching key-up and all other keys fall through with
                // false.
                if (event.action == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_ENTER
                ) {
                    findViewById<View>(R.id.applyPromoButton).callOnClick()
                    return true
                }
                return false
            }
        })


        // An empty cart gets a toast in place of the checkout flow, since no checkout will be
        // created for it.
        if (cartList!!.isNotEmpty()) {
            checkoutButton.setOnClickListener {
                promptShopAccount()
            }
        } else {
            checkoutButton!!.setOnClickListener {
                Toast.makeText(
                    this@ShopCartActivity,
                    AppR.string.emptyCart,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        adapter = ShopProductsAdapter()
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )

        // With an empty cart no mutation is sent, so `checkout` stays null and the promo and
        // checkout actions stay inert.
        if (cartList!!.isNotEmpty()) {
            webCheckout()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Any result from the web view that carries an "id" extra starts polling; the result code
        // is not examined on this path.
        if (requestCode == WEB_VIEW_RESULT) {
            if (intent != null && intent.getStringExtra("id") != null) {
                val id = intent.getStringExtra("id")
                pollForCompletion(id ?: "")
            }
        } else if (requestCode == SHOP_LOGIN_RESULT) {
            // Only a successful login continues, by associating the customer with the existing
            // checkout, which then opens the browser.
            if (resultCode == Activity.RESULT_OK) {
                if (checkout != null) {
                    val checkoutId = checkout!!.id
                    val webUrl = checkout!!.webUrl
                    associateCustomerWithCheckout(checkoutId, webUrl)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /*
    After a checkout in ShopWebActivity, Shopify may not report the order right away,
    so the checkout is queried every 200ms until an order is attached to it.
    */
    fun pollForCompletion(id: String) {
        // Asks for the node with this id as a checkout, with its web URL, subtotal, and the
        // order's number and total price.
        val query = Storefront.query { rootQuery ->
            rootQuery.node(ID(id)) { nodequery ->
                nodequery.onCheckout { checkoutquery ->
                    checkoutquery.webUrl().subtotalPrice()
                        .order { orderQuery -> orderQuery.orderNumber().totalPrice() }
                }
            }
        }

        val quey = shopifyClient.graphClient.queryGraph(query)

        quey.enqueue(object : GraphCall.Callback<Storefront.QueryRoot> {
            override fun onResponse(response: GraphResponse<Storefront.QueryRoot>) {
                // If the final response still has no order, the checkout is refreshed and the
                // totals are redrawn, so the cart stays open for another try.
                if (response.data() == null) return
                if ((response.data()!!.getNode() as Storefront.Checkout).order != null) {
                    runOnUiThread {
                        // The cart is emptied and the activity finishes with ORDER_PLACED_RESULT
                        // and no data Intent, so the caller gets no cart back.
                        cartList = ArrayList()
                        setResult(ORDER_PLACED_RESULT)
                        finish()
                    }
                } else {
                    checkout = response.data()!!.getNode() as Storefront.Checkout
                    calculateSubtotal()
                    Log.d(TAG, "Order Not Placed")
                }
            }

            override fun onFailure(error: GraphError) {
                Log.e(TAG, "Error during checkout", error)
                runOnUiThread { Helpers.showErrorToast(AppR.string.noInternetAvailable) }
            }
        },
            //check every 200ms, up to 10 times
            null, RetryHandler.delay(200L, TimeUnit.MILLISECONDS)
                .maxCount(10)
                .whenResponse(Condition<GraphResponse<Storefront.QueryRoot>> { response ->
                    (response.data()?.getNode() as? Storefront.Checkout)?.order == null
                })
                .build()
        )
    }

    /**
     * Works out the discount as the local price before discount minus the server subtotal; it
     * needs `checkout` to be set. For example, items of 10.0 × 2 and 5.0 × 1 give 25.0, and a
     * subtotal of 22.5 leaves 2.5. That is 250 hundredths, so a discount is shown. A subtotal of
     * 25.0 gives 0 and clears promoCode. Because the value is cut to whole hundredths, a gap under
     * 0.01 counts as no discount.
     */
    internal fun calculateSubtotal() {
        var priceBefore = BigDecimal(0.0)
        val checkout = this.checkout!!
        val subtotal = checkout.subtotalPrice
        for (product in cartList!!) {
            priceBefore = priceBefore.add(BigDecimal(product.cost.toDouble()).multiply(BigDecimal(product.quantity)))
        }
        val discountValue = priceBefore.add(subtotal.negate())
        val discountApplied = (discountValue!!.toDouble() * 100).toInt() != 0
        runOnUiThread(object : Runnable {
            override fun run() {
                if (!discountApplied) {
                    promoCode = null
                    subtotalText.text = shopifyClient.formatCost(subtotal.toDouble())
                    totalText.text = shopifyClient.formatCost(subtotal.toDouble())
                    discountView.visibility = View.GONE
                } else if (promoCode != null) {
                    subtotalText.text = shopifyClient.formatCost(priceBefore!!.toDouble())
                    discountText.text = "-" + shopifyClient.formatCost(discountValue.toDouble())
                    totalText.text = shopifyClient.formatCost(subtotal.toDouble())
                    discountView.visibility = View.VISIBLE
                }
            }
        })
    }

    fun webCheckout() {
        // Builds one line item per cart product, in cart order, using product.id as the ID. A
        // quantity error's index therefore matches the adapter position.
        val line_items = ArrayList<Storefront.CheckoutLineItemInput>()
        for (product in cartList!!) {
            line_items.add(Storefront.CheckoutLineItemInput(product.quantity, ID(product.id)))
        }

        // Each call creates a brand-new checkout instead of updating the previous one.
        val input = Storefront.CheckoutCreateInput().setLineItemsInput(Input.value(line_items))

        val create = Storefront.mutation { mutationQuery ->
            mutationQuery.checkoutCreate(input
            ) { createQuery ->
                createQuery.checkout { checkoutQuery ->
                    checkoutQuery.subtotalPrice().webUrl()
                }.userErrors { errorQuery -> errorQuery.field().message() }
            }
        }

        val mutationCall = shopifyClient.graphClient.mutateGraph(create)

        mutationCall.enqueue(object : GraphCall.Callback<Storefront.Mutation> {
            override fun onResponse(response: GraphResponse<Storefront.Mutation>) {
                if (response.data() == null) return
                // When there are user errors, `checkout` is not replaced, so any earlier checkout
                // stays in use.
                if (response.data()!!.getCheckoutCreate().getUserErrors().isNotEmpty()) {
                    for (error in response.data()!!.getCheckoutCreate().getUserErrors()) {
                        // A four-part error path whose last part is "quantity" carries the line
                        // item index in its third part. That product's stock count is taken from
                        // the digits of the message, and the cart is redrawn to show it.
                        if (error.field!!.size == 4 && error.field!![3] == "quantity") {
                            try {
                                val errorPosition = Integer.parseInt(error.field!![2])
                                val product = adapter.getItem(errorPosition) as Product
                                product.amountInStock = getIntFromErrorMessage(error.getMessage())
                                runOnUiThread { adapter.notifyDataSetChanged() }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error", e)
                                runOnUiThread {
                                    Toast.makeText(
                                        this@ShopCartActivity,
                                        error.getMessage(),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }

                        } else {
                            runOnUiThread {
                                Toast.makeText(
                                    this@ShopCartActivity,
                                    error.getMessage(),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                } else {
                    checkout = response.data()!!
                        .getCheckoutCreate()
                        .getCheckout()

                    // A saved code is applied to the new checkout, and that call redraws the
                    // totals itself.
                    if (promoCode == null) {
                        calculateSubtotal()
                    } else {
                        applyPromoCode(promoCode!!)
                    }
                }
            }

            override fun onFailure(error: GraphError) {
                Log.e(TAG, "Error during checkout", error)
                runOnUiThread { Helpers.showErrorToast(AppR.string.noInternetAvailable) }
            }
        })
    }


    /** Regular checkout that leads the user to the browser to complete the purchase.  */
    internal fun goToBrowser(checkoutWebUrl: String, checkoutId: String) {
        // Logs the event before ShopWebActivity opens. The "id" extra is read back in
        // onActivityResult to drive the polling.
        firebaseLoggingInstance.sendFirebaseEvent("SHOP", "web_checkout_selected")
        val activity = Intent(this@ShopCartActivity, ShopWebActivity::class.java)
        activity.putExtra("checkout", checkoutWebUrl)
        activity.putExtra("id", checkoutId)
        startActivityForResult(activity, WEB_VIEW_RESULT)
    }

    /** Associate a returning customer with the checkout we created earlier.  */
    private fun associateCustomerWithCheckout(checkoutId: ID, webCheckoutUrl: String) {
        // Reads the stored shop access token and falls back to "invalid" when none is stored.
        val login = SharedPreferenceHelpers.getShopAccessToken(applicationContext, "invalid")

        val query = Storefront.mutation { mutationQuery ->
            mutationQuery.checkoutCustomerAssociate(
                checkoutId,
                login
            ) { mutationQuery1 ->
                mutationQuery1.checkout { it -> it.webUrl() }.userErrors { it -> it.field().message() }
            }
        }

        val mutationCall = shopifyClient.graphClient.mutateGraph(query)

        mutationCall.enqueue(object : GraphCall.Callback<Storefront.Mutation> {
            override fun onResponse(response: GraphResponse<Storefront.Mutation>) {
                // If the response has no data or no association payload, nothing further happens
                // and no browser opens.
                if (response.data() != null && response.data()!!.getCheckoutCustomerAssociate() != null) {
                    val data = response.data()!!.getCheckoutCustomerAssociate()
                    if (data.userErrors.isNotEmpty()) {
                        runOnUiThread {
                            // Any user error logs the user out of the shop and asks them to sign
                            // in again. OK starts ShopLoginActivity without a request code, so
                            // this screen gets no SHOP_LOGIN_RESULT from it. The negative button
                            // continues as a guest with the original checkout.
                            shopifyClient.logOutFromShop()
                            val dialogClickListener =
                                DialogInterface.OnClickListener { dialog, which ->
                                    val i = Intent(
                                        this@ShopCartActivity,
                                        ShopLoginActivity::class.java
                                    )
                                    startActivity(i)
                                }
                            AlertDialog.Builder(this@ShopCartActivity)
                                .setMessage(AppR.string.shopifySessionTimedOut)
                                .setTitle(AppR.string.loggedOut)
                                .setPositiveButton(AppR.string.ok, dialogClickListener)
                                .setNegativeButton(AppR.string.no) { dialog, which ->
                                    goToBrowser(
                                        webCheckoutUrl,
                                        checkoutId.toString()
                                    )
                                }
                                .show()
                        }
                    } else {
                        // On success the browser opens with the URL and id returned by the
                        // association, not the ones passed in.
                        val webUrl = data.checkout.webUrl
                        val id = data.checkout.id
                        goToBrowser(webUrl, id.toString())
                    }
                }
            }

            override fun onFailure(error: GraphError) {
                Log.e(TAG, "Error during checkout", error)
                runOnUiThread { Helpers.showErrorToast(AppR.string.noInternetAvailable) }
            }
        })
    }

    /** Apply discount code to the checkout object.  */
    internal fun applyPromoCode(code: String) {
        // Needs `checkout` to be set, because the mutation builder dereferences it.
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("SHOP", "promo_code_applied")
        val query = Storefront.mutation { mutationQuery ->
            val discountCode = code
            val checkout1 = checkout!!
            val checkoutID = checkout1.id
            mutationQuery.checkoutDiscountCodeApply(
                discountCode,
                checkoutID
            ) { mutationQuery1 ->
                mutationQuery1.checkout { checkoutQuery ->
                    checkoutQuery.webUrl().subtotalPrice()
                }.userErrors { errorQuery -> errorQuery.field().message() }
            }
        }

        val mutationCall = shopifyClient.graphClient.mutateGraph(query)

        mutationCall.enqueue(object : GraphCall.Callback<Storefront.Mutation> {
            override fun onResponse(response: GraphResponse<Storefront.Mutation>) {
                if (response.data() == null) return
                // On user errors the banner is shown and totals are redrawn from the unchanged
                // checkout. If no discount is found there, that also clears promoCode.
                if (response.data()!!.checkoutDiscountCodeApply.userErrors != null && response.data()!!.checkoutDiscountCodeApply.userErrors
                        .isNotEmpty()
                ) {
                    runOnUiThread { invalidCoupon.visibility = View.VISIBLE }
                    calculateSubtotal()
                } else {
                    runOnUiThread {
                        invalidCoupon.visibility = View.GONE
                        Toast.makeText(
                            this@ShopCartActivity,
                            AppR.string.promoApplied,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // The checkout is replaced before calculateSubtotal runs, because that method
                    // reads the field. The code is recorded only after this success.
                    checkout = response.data()!!.checkoutDiscountCodeApply.checkout
                    calculateSubtotal()
                    promoCode = code
                }
            }

            // A network failure only shows the invalid-coupon banner; neither the checkout nor the
            // totals change.
            override fun onFailure(error: GraphError) {
                runOnUiThread { invalidCoupon.visibility = View.VISIBLE }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar Up button goes through onBackPressed, so it returns the cart just as
                // Back does.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Returns RESULT_OK with the current cart and promo code, so the caller can restore both
        // on its next launch of this screen.
        val data = Intent()
            .putParcelableArrayListExtra(CART_LIST, cartList)
            .putExtra(PROMO_CODE, promoCode)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    fun getIntFromErrorMessage(errorMessage: String): Int {
        // Removes every non-digit and parses what is left. For example, "Only 3 left" gives 3, "2
        // of 5" gives 25, and a message with no digits makes parseInt throw.
        val string = errorMessage.replace("\\D+".toRegex(), "")
        return Integer.parseInt(string)
    }

    fun promptShopAccount() {
        // For a logged-in user with no checkout yet, nothing happens apart from the logged event
        // at the end.
        if (SharedPreferenceHelpers.getIsLoggedInToShop(this)) {
            if (checkout != null) {
                val checkoutId = checkout!!.id
                val webUrl = checkout!!.webUrl
                associateCustomerWithCheckout(checkoutId, webUrl)
            }
        } else {
            val builder = AlertDialog.Builder(this)
            val layout = layoutInflater.inflate(R.layout.dialog_jalnerel_rewards, null)
            builder.setView(layout)
            val dialog = builder.create()

            // Declining sign-in goes to the browser as a guest, or shows the network error toast
            // when no checkout exists yet.
            layout.findViewById<View>(R.id.noThanksButton).setOnClickListener {
                dialog.cancel()
                if (checkout != null) {
                    goToBrowser(checkout!!.webUrl, checkout!!.id.toString())
                } else {
                    runOnUiThread { Helpers.showErrorToast(AppR.string.noInternetAvailable) }
                }
            }

            layout.findViewById<View>(R.id.signInButton).setOnClickListener {
                dialog.cancel()
                val intent = Intent(this, ShopLoginActivity::class.java)
                // Started for a result, so a successful login comes back as SHOP_LOGIN_RESULT and
                // resumes checkout there.
                startActivityForResult(intent, SHOP_LOGIN_RESULT)
            }

            dialog.show()
        }
        // Logged on every call, whichever branch ran.
        firebaseLoggingInstance.sendFirebaseEvent("SHOP", "checkout_selected")
    }

    /**
     * Lists the cart items, and its tap handlers change cartList and recreate the checkout after
     * each change.
     */
    inner class ShopProductsAdapter : RecyclerView.Adapter<ShopProductsAdapter.AccessoryViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, position: Int): AccessoryViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(AppR.layout.cell_product, parent, false)

            return AccessoryViewHolder(v)
        }

        override fun onBindViewHolder(holder: AccessoryViewHolder, position: Int) {
            val product = getItem(position) as Product

            // Products without a download link show the placeholder color in place of an image.
            if (product.downloadLink != null) {
                Glide.with(this@ShopCartActivity)
                    .load(product.downloadLink)
                    .fitCenter()
                    .placeholder(AppR.color.jalnerelMediumDarkGrey)
                    .into(holder.productImage)
            } else {
                holder.productImage.setImageResource(AppR.color.jalnerelMediumDarkGrey)
            }

            // Stays hidden while amountInStock is -255, and is shown when the stock from a
            // checkout error is below the quantity. For example, stock 3 with quantity 5 shows "3
            // in stock". INVISIBLE keeps the row's layout space.
            if (product.amountInStock != -255 && product.amountInStock < product.quantity) {
                holder.errorText.text = String.format("%d in stock", product.amountInStock)
                holder.errorText.visibility = View.VISIBLE
            } else {
                holder.errorText.visibility = View.INVISIBLE
            }
            holder.quantity.text = product.quantity.toString()

            holder.productName.text = product.productName
            holder.productPrice.text = shopifyClient.formatCost(product.cost)

            holder.closeIcon.setOnClickListener {
                // The product is removed before webCheckout, so the new checkout leaves it out.
                cartList!!.remove(product)
                webCheckout()

                notifyDataSetChanged()

                // Once the last item is gone, the checkout button switches to the empty-cart
                // toast.
                if (cartList!!.isEmpty()) {
                    findViewById<View>(R.id.checkOutButton).setOnClickListener {
                        Toast.makeText(
                            this@ShopCartActivity,
                            AppR.string.emptyCart,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            // The quantity is changed first so that the new checkout is created with it.
            holder.plusIcon.setOnClickListener {
                product.increaseQuantity()
                notifyItemChanged(position)
                webCheckout()
            }

            holder.minusIcon.setOnClickListener {
                // Quantity never drops below 1 here; the close icon is the only way to remove an
                // item.
                if (product.quantity != 1) {
                    product.decreaseQuantity()
                    notifyItemChanged(position)
                    webCheckout()
                }
            }
        }

        override fun getItemCount(): Int {
            return cartList!!.size
        }

        /**
         * Returns the Product as Any, so callers cast it back.
         */
        fun getItem(position: Int): Any {
            return cartList!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Looks up each view once per inflated cell from the shared cell_product layout.
         */
        inner class AccessoryViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            internal var productImage: ImageView = view.findViewById(AppR.id.productImage)
            internal var productName: TextView = view.findViewById(AppR.id.productTitle)
            internal var productPrice: TextView = view.findViewById(AppR.id.productPrice)

            internal var closeIcon: ImageView = view.findViewById(AppR.id.closeIcon)
            internal var minusIcon: ImageView = view.findViewById(AppR.id.minusIcon)
            internal var quantity: TextView = view.findViewById(AppR.id.quantity)
            internal var plusIcon: ImageView = view.findViewById(AppR.id.plusIcon)
            internal var errorText: TextView = view.findViewById(AppR.id.errorTextView)
        }

    }

    companion object {
        const val TAG = "ShopCartActivity"
        /**
         * Request codes matched in onActivityResult for the login screen and the web view.
         */
        const val SHOP_LOGIN_RESULT = 108
        /**
         * Extra keys used both to read the launching Intent and to build the result sent back.
         */
        const val CART_LIST = "CART_LIST"
        const val PROMO_CODE = "PROMO_CODE"
        const val WEB_VIEW_RESULT = 234
        /**
         * Result code set once polling finds an order on the checkout.
         */
        const val ORDER_PLACED_RESULT = 23
        const val SHOP_CART_RESULT = 234
    }

}
