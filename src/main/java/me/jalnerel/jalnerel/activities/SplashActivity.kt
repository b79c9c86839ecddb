/*
 * Shows the splash screen and then opens the dashboard or onboarding screen. If a stored splash ad
 * is valid and the device is online, it shows the ad with a 3 second countdown and a skip button.
 * Otherwise it waits 1.5 seconds. Four flags are shared by the delayed handler callback, the
 * countdown timer, the skip button, the ad image listener and onResume, and goToNextScreen reads
 * them to decide whether to leave. Meanwhile a coroutine either fetches campaign data or clears
 * stored ad data. Anything fetched is only stored, so it can only affect a later launch, after
 * onCreate has already decided what to show.
 */
package me.jalnerel.jalnerel.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.activities.onboarding.OnboardingActivity
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getDashboardCampaignAdCount
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getDashboardCampaignAdExpiredDate
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getDashboardCampaignAdLink
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getDashboardCampaignAdPicture
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getDashboardCampaignAdShowMaxCount
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getSplashCampaignAdCount
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getSplashCampaignAdExpireDate
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getSplashCampaignAdLink
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getSplashCampaignAdPicture
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getSplashCampaignAdShowMaxCount
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.putDashboardCampaignAdCount
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.putSplashCampaignAdCount
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.removeAdResource
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.removeDashboardCampaignAd
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.removeSplashCampaignAd
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.resetDashboardAd
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.resetSplashAd
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.setDashboardAd
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.setSplashAd

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    companion object {
        private const val FINISH_ANIMATION = 1.0f

        const val TAG = "SplashActivity"

        const val SPLASH_FILE_NAME = "SplashAd.jpg"
        /**
         * Intent extra key under which MainActivity receives a two-element list: the dashboard ad
         * picture URL followed by its link.
         */
        const val DASHBOARD_CAMPAIGN_AD = "DASHBOARD_CAMPAIGN_AD"
        val CAMPAIGN_ENDPOINT_URL = "https://api.example/campaign"
    }

    /**
     * Set by the 1.5 s callback, by a failed ad image load and by a click on the ad; once true,
     * goToNextScreen proceeds whatever the other flags hold.
     */
    var animationFinished = false
    /**
     * Stops the delayed callback from navigating if this flag was already set.
     */
    var goToNext = false
    /**
     * Set when the 3 s countdown ends; goToNextScreen accepts it only while adSkipped is false.
     */
    var countDownFinished = false
    /**
     * Set by the skip button; with countDownFinished it forms an either-but-not-both pair in
     * goToNextScreen.
     */
    var adSkipped = false

    /**
     * Created in onCreate's thread, so delayed posts run on the main thread; onDestroy removes its
     * pending callbacks.
     */
    private val splashHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Helpers.isNightMode(this)) {
            setContentView(R.layout.activity_splash_dark)
        } else {
            setContentView(R.layout.activity_splash)
        }

        // Only this branch sets up the skip button and the ad, and showAdResource also starts the
        // countdown; without it, only initAnimation's delayed callback leads the screen onward.
        if (shouldShowSplashAd() && Helpers.hasInternetConnection(this)) {
            JalnerelLog.d(TAG, "showing splash ad")
            skipButton.setOnClickListener {
                // The button disables itself so a second tap cannot send another skip event.
                skipButton.isClickable = false
                adSkipped = true
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CAMPAIGN_AD", "splash_skip")
                goToNextScreen()
            }
            showAdResource()
            enableAdLayout(true)
        } else {
            initAnimation()
        }

        // Runs on every launch, after the splash/ad decision above, so new campaign data can only
        // show on a later launch.
        GlobalScope.launch {
            // Locale("zh").language is "zh", so only a China region with Chinese language requests
            // ads; any other locale wipes stored ad data.
            if (Locale.getDefault().country.equals("CN") &&
                Locale.getDefault().language.equals(Locale("zh").language)
            ) {
                requestAdResource()
            } else {
                clearAdResource()
            }
        }
    }

    /**
     * All conditions must hold: a non-null, non-empty picture URL, an expiry later than now in
     * epoch seconds, and a show count below the maximum or a maximum of -1 (unlimited). Example:
     * count 2 with max 3 shows the ad; count 3 with max 3 does not.
     */
    private fun shouldShowSplashAd(): Boolean {
        // a valid ad should have an image + expire date larger than today + not down to max count if any + china + Chinese
        JalnerelLog.d(TAG, "should show splash: pic link: ${getSplashCampaignAdPicture(this)}")
        JalnerelLog.d(TAG, "should show splash: expire data: ${getSplashCampaignAdExpireDate(this)} vs ${Date().time / 1000}")
        JalnerelLog.d(TAG, "should show splash: max count: ${getSplashCampaignAdCount(this)} vs ${getSplashCampaignAdShowMaxCount(this)}")
        return getSplashCampaignAdPicture(this)?.isNotEmpty() == true &&
                getSplashCampaignAdExpireDate(this) > Date().time / 1000 &&
                (getSplashCampaignAdCount(this) < getSplashCampaignAdShowMaxCount(this) ||
                        getSplashCampaignAdShowMaxCount(this) == -1) &&
                        (Locale.getDefault().country.equals("CN") &&
                                Locale.getDefault().language.equals(Locale("zh").language))
    }

    /**
     * Same rules as shouldShowSplashAd, applied to the stored dashboard ad values.
     */
    private fun shouldShowDashboardAd(): Boolean {
        // a valid ad should have an image + expire date larger than today + not down to max count if any + china + Chinese
        return getDashboardCampaignAdPicture(this).length > 0 &&
                getDashboardCampaignAdExpiredDate(this) > Date().time / 1000 &&
                (getDashboardCampaignAdCount(this) < getDashboardCampaignAdShowMaxCount(this)  ||
                        getDashboardCampaignAdShowMaxCount(this) == -1) &&
                        (Locale.getDefault().country.equals("CN") &&
                        Locale.getDefault().language.equals(Locale("zh").language))
    }

    /**
     * The animation view is hidden in both branches; only the ad layout, skip button and progress
     * bar swap visibility.
     */
    private fun enableAdLayout(enabled: Boolean) {
        JalnerelLog.d(TAG, "Enabled AD Layout $enabled")
        if (enabled) {
            campaignAdLayout.visibility = View.VISIBLE
            animation_view.visibility = View.GONE
            splash_progress_bar.visibility = View.GONE
            skipButton.visibility = View.VISIBLE
        } else {
            campaignAdLayout.visibility = View.GONE
            animation_view.visibility = View.GONE
            splash_progress_bar.visibility = View.VISIBLE
            skipButton.visibility = View.GONE
        }
    }

    /**
     * Tints the indeterminate progress bar green, then after 1500 ms marks the animation finished
     * and navigates once, guarded by goToNext.
     */
    private fun initAnimation() {
        splash_progress_bar?.indeterminateDrawable?.setColorFilter(
            resources.getColor(R.color.jalnerelGreen),
            android.graphics.PorterDuff.Mode.MULTIPLY
        )

        splashHandler.postDelayed({
            animationFinished = true
            splash_progress_bar?.visibility = View.VISIBLE
            if (!goToNext) {
                goToNext = true
                goToNextScreen()
            }
        }, 1500)
    }

    /**
     * Trace: with animationFinished false, adSkipped true and countDownFinished false, it
     * proceeds; with both skip and countdown true, it returns. onResume calls this too. On the
     * first resume every flag is false, so it returns. After the user comes back from an ad link,
     * animationFinished is true, so it leaves.
     */
    private fun goToNextScreen() {
        // proceed once the animation is done, or when exactly one of skip / countdown end has happened
        if (!animationFinished && !((adSkipped && !countDownFinished) || (!adSkipped && countDownFinished))) {
            return
        }

        // Cancelling keeps the countdown's onFinish from triggering a second navigation after this
        // one.
        splashAdTimer.cancel()

        if (SharedPreferenceHelpers.getFinishedOnboarding(this)) {
            JalnerelLog.d("JalnerelApplication", "Start App")
            val intent = Intent(this, MainActivity::class.java)
            // Computing the extra also counts one dashboard showing, so the count grows only when
            // the ad is actually passed on.
            if (shouldShowDashboardAd()) {
                intent.putExtra(DASHBOARD_CAMPAIGN_AD, getDashboardExtraList())
            }
            startActivity(intent)
            finish()
        } else {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
        }
    }

    /**
     * Reads URL and link before any removal, so the returned list still carries them even when
     * this is the last allowed showing.
     */
    private fun getDashboardExtraList(): java.util.ArrayList<String> {
        val url = getDashboardCampaignAdPicture(this)
        val link = getDashboardCampaignAdLink(this)

        // increment the number of times shown
        if (getDashboardCampaignAdCount(this) + 1 >= getDashboardCampaignAdShowMaxCount(this) &&
                getDashboardCampaignAdShowMaxCount(this) >= 0) {
            removeDashboardCampaignAd(this)
        } else {
            putDashboardCampaignAdCount(this, getDashboardCampaignAdCount(this) + 1)
        }

        return arrayListOf(url, link)
    }

    /**
     * Counts this showing with the same removal rule as getDashboardExtraList, using URL and link
     * read beforehand.
     */
    private fun showAdResource() {
        val url = getSplashCampaignAdPicture(this)
        val link = getSplashCampaignAdLink(this)
        if (getSplashCampaignAdCount(this) + 1 >= getSplashCampaignAdShowMaxCount(this) &&
                getSplashCampaignAdShowMaxCount(this) >= 0) {
            JalnerelLog.d(TAG, "clear splash campain ad")
            removeSplashCampaignAd(this)
        } else {
            putSplashCampaignAdCount(this, getSplashCampaignAdCount(this) + 1)
        }
        logoImageView.visibility = View.VISIBLE
        Glide.with(this).load(url).listener( object: RequestListener<Drawable?> {
            // If the image cannot load, the screen leaves right away rather than waiting for the
            // countdown; returning false leaves Glide's default failure handling in place.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                Log.e(TAG, "exeception loading splash ad " + url, e)
                animationFinished = true
                goToNextScreen()
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                return false
            }
        }).into(adView)
        // The countdown starts as soon as the load is requested, not when the image appears.
        splashAdTimer.start()
        adView.setOnClickListener {
            // An empty link makes the ad inert; otherwise the timer stops and animationFinished is
            // set, so the onResume call after the user returns from the link opens the next
            // screen.
            if (link != "") {
                splashAdTimer.cancel()
                animationFinished = true
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CAMPAIGN_AD", "splash_redirect")
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.e(TAG, "cannot open splash ad link " + link, e)
                    goToNextScreen()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        goToNextScreen()
    }

    /**
     * Removing pending callbacks and the timer stops them from navigating after the activity is
     * gone.
     */
    override fun onDestroy() {
        splashHandler.removeCallbacksAndMessages(null)
        splashAdTimer.cancel()
        super.onDestroy()
    }

    /**
     * Property initializers run when the activity is constructed, before onCreate, so the timer
     * exists when showAdResource starts it. Ticks every second for 3 s; at 2999 ms left the label
     * reads the skip text plus 2 + 1, that is 3.
     */
    private val splashAdTimer = object : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            skipButton.text = "${getString(R.string.skip)} ${millisUntilFinished / 1000 + 1}"
        }

        override fun onFinish() {
            countDownFinished = true
            goToNextScreen()
        }

    }

    /**
     * Fetches the campaign list and stores it for the next launch. Entries of type startup fill
     * the splash values and entries of type dashboard fill the dashboard values; a later entry of
     * the same type overwrites an earlier one. A missing url, endDate or maxCount leaves the link
     * empty, the expiry at 0 or the max at -1. A missing type or imageUrl throws JSONException,
     * and then nothing is stored. With no entry of a type, an empty image is stored, which
     * shouldShowSplashAd and shouldShowDashboardAd treat as no ad.
     */
    private fun requestAdResource() {
        val request = StringRequest(
            Request.Method.GET,
            CAMPAIGN_ENDPOINT_URL,
            Response.Listener<String> { response ->
                var dashboard_ad_image = ""
                var dashboard_ad_link = ""
                var dashboard_ad_expire_date: Long = 0
                var dashboard_ad_max_count = -1

                var splash_ad_image = ""
                var splash_ad_link = ""
                var splash_ad_expire_date: Long = 0
                var splash_ad_max_count = -1
                try {
                JSONArray(response).let {
                    for (i in 0 until it.length()) {
                        if ((it.get(i) as JSONObject).getString("type") == "startup") {
                            splash_ad_image = (it.get(i) as JSONObject).getString("imageUrl")
                            if ((it.get(i) as JSONObject).has("url"))
                                splash_ad_link = (it.get(i) as JSONObject).getString("url")
                            if ((it.get(i) as JSONObject).has("endDate"))
                                splash_ad_expire_date = (it.get(i) as JSONObject).getLong("endDate")
                            splash_ad_max_count = if ((it.get(i) as JSONObject).has("maxCount"))
                                (it.get(i) as JSONObject).getInt("maxCount") else -1
                        } else if ((it.get(i) as JSONObject).getString("type") == "dashboard") {
                            dashboard_ad_image = (it.get(i) as JSONObject).getString("imageUrl")
                            if ((it.get(i) as JSONObject).has("url"))
                                dashboard_ad_link = (it.get(i) as JSONObject).getString("url")
                            if ((it.get(i) as JSONObject).has("endDate"))
                                dashboard_ad_expire_date = (it.get(i) as JSONObject).getLong("endDate")
                            dashboard_ad_max_count = if ((it.get(i) as JSONObject).has("maxCount"))
                                (it.get(i) as JSONObject).getInt("maxCount") else -1

                        }
                    }
                }
                } catch (e: JSONException) {
                    Log.e(TAG, "invalid campaign ad response", e)
                    return@Listener
                }

                JalnerelLog.d(TAG, "got json $response")

                // Only a changed image URL resets the dashboard ad and preloads the picture into
                // Glide's cache; link, expiry and max are rewritten on every response.
                if (getDashboardCampaignAdPicture(this@SplashActivity) != dashboard_ad_image) {
                    resetDashboardAd(this@SplashActivity, dashboard_ad_image)
                    // We just need to preload the URL so it's ready when it's time to display.
                    // selection of ad is done in splash screen, which makes it only for next launch of the app.
                    Glide.with(this@SplashActivity.applicationContext).load(
                        dashboard_ad_image
                    ).preload()
                }

                setDashboardAd(
                    this@SplashActivity,
                    dashboard_ad_link,
                    dashboard_ad_expire_date,
                    dashboard_ad_max_count
                )

                // Same handling as the dashboard ad, with the preload dispatched on the main
                // thread.
                if (getSplashCampaignAdPicture(this@SplashActivity) != splash_ad_image) {
                    resetSplashAd(this@SplashActivity, splash_ad_image)
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            JalnerelLog.d(TAG, "Loading $splash_ad_image")
                            Glide.with(applicationContext).load(splash_ad_image).preload()
                        }
                    }
                }
                setSplashAd(
                    this@SplashActivity,
                    splash_ad_link,
                    splash_ad_expire_date,
                    splash_ad_max_count
                )

            },
            Response.ErrorListener { error -> Log.e(TAG, "request campaign ad failed $error") })
        // Each call builds its own queue and stops it once its one request finishes, whether it
        // succeeded or failed.
        val queue = Volley.newRequestQueue(applicationContext)
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(request)
    }

    private fun clearAdResource() {
        removeAdResource(this)
    }
}
