/*
 * Loads a login URL, passed in the intent extra named by EERO_LOGIN_URL, into a JavaScript-enabled
 * WebView. The activity finishes with RESULT_OK once a finished page's URL contains
 * EERO_AUTH_COMPLETE_URL. The WebViewClient keeps every navigation inside the same WebView and
 * logs each URL. The Up button also finishes with RESULT_OK.
 */
package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.material.appbar.MaterialToolbar
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R

class EeroLoginActivity : ServiceBoundActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_eero_login)

        // Set action bar
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        setupView()
    }

    /**
     * If the intent has no extras or no login URL, nothing is loaded and the WebView stays blank
     * until the user leaves.
     */
    private fun setupView() {

        val bundle = intent.extras
        if (bundle != null) {
            val loginURLString = bundle.getString(EERO_LOGIN_URL)

            if (loginURLString != null) {
                // Make it so the webview can handle JavaScript
                val webSettings = findViewById<WebView>(R.id.webView).settings
                webSettings.javaScriptEnabled = true

                // Log each URL and load it inside this WebView; finish once the
                // auth callback page has loaded
                val webViewClient = object : WebViewClient() {
                    // Loading the URL into the same view and returning true keeps navigation in
                    // this WebView rather than handing it to another app.
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                        JalnerelLog.d("EeroLoginActivity", url)
                        view?.loadUrl(url)
                        return true
                    }

                    override fun onPageFinished(view: WebView?, url: String) {
                        super.onPageFinished(view, url)
                        // This is a substring test, so any loaded URL that contains the marker,
                        // including one with extra characters or parameters around it, completes
                        // the login.
                        if (url.contains(EERO_AUTH_COMPLETE_URL)) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }

                // Set client to the view and use the URL
                findViewById<WebView>(R.id.webView).webViewClient = webViewClient
                findViewById<WebView>(R.id.webView).loadUrl(loginURLString)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        // Up reports RESULT_OK too, so the caller cannot tell a finished login from a user exit by
        // the result code alone.
        return if (id == android.R.id.home) {
            setResult(Activity.RESULT_OK)
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {

        private const val EERO_AUTH_COMPLETE_URL = "vendor.example/oauth2/callback/eero?code=1"
        /**
         * Intent extra key under which callers pass the login URL to setupView.
         */
        const val EERO_LOGIN_URL = "EERO_LOGIN_URL"
    }
}
