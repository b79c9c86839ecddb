/*
 * Shows a checkout page in a WebView and hands the checkout id back to the caller. onCreate loads
 * the checkout URL from the intent and keeps every link inside the WebView, and two signals set
 * paymentSuccessful: a finished page whose URL contains thank_you, or a find-in-page match. That
 * flag only changes Back, which walks the WebView history before payment and closes the screen
 * after it. Every exit goes through finishWithResult, which returns RESULT_OK with the checkout
 * id.
 */
package me.jalnerel.jalnerel.shop.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.shopify.graphql.support.ID
import me.jalnerel.jalnerel.shop.R

class ShopWebActivity : AppCompatActivity() {

    companion object{
        /**
         * Intent keys used for the launch extras; the id key is used again for the id passed back
         * in the result.
         */
        const val CHECKOUT_ID = "id"
        const val CHECKOUT_URL = "checkout"

        const val TAG = "ShopWebActivity"
    }

    private var paymentSuccessful = false
    private lateinit var webView : WebView
    /**
     * Set only when both extras are present; finishWithResult needs it to be non-null.
     */
    private var checkoutId : ID? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // Up shows a close icon, and onOptionsItemSelected makes it exit at once instead of
            // stepping back through pages.
            setHomeAsUpIndicator(me.jalnerel.jalnerel.R.drawable.ic_close_black)
        }

        setContentView(R.layout.activity_shop_web)
        paymentSuccessful = false
        webView = findViewById(R.id.webView)

        webView.settings.javaScriptEnabled = true

        webView.webViewClient = myWebViewClient()
        // If either extra is missing nothing is loaded and checkoutId stays null.
        if(intent != null){
            if(intent.getStringExtra(CHECKOUT_URL) != null && intent.getStringExtra(
                    CHECKOUT_ID) != null){
                val id = intent.getStringExtra(CHECKOUT_ID)

                checkoutId = ID(id!!)
                webView.loadUrl(intent.getStringExtra(CHECKOUT_URL)!!)
            }
        }
        // Finding the confirmation text on the page marks the payment as done
        webView.setFindListener { _, numberOfMatches, _ ->
            if (numberOfMatches > 0) paymentSuccessful = true
            // Removes the highlight that the search leaves on the page.
            webView.clearMatches()
        }
        webView.findAllAsync("Your order is confirmed")
    }

    inner class myWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Loading every link here and returning true keeps redirects inside this WebView
            // instead of handing them to another app.
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            Log.d(TAG, webView.title ?: "Web")
            // Any finished URL that contains this substring counts as paid.
            if(url.contains("thank_you")){
                paymentSuccessful = true
            }
        }
    }

    override fun onBackPressed() {
        // After payment, Back closes with a result instead of going back to earlier checkout
        // pages.
        if (webView.canGoBack() && !paymentSuccessful){
            webView.goBack()
        }else{
            finishWithResult()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishWithResult()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun finishWithResult() {
        val returnIntent = Intent()

        // The !! throws when the launch intent lacked either extra; the result is RESULT_OK
        // whether or not paymentSuccessful was set.
        returnIntent.putExtra(CHECKOUT_ID, checkoutId!!.toString())
        setResult(RESULT_OK, returnIntent)
        finish()
    }
}
