/*
 * Shows a bottom sheet with a scrolling list of motions and, when one is tapped, fetches its
 * effect over the network and hands the parsed JSON to a listener. MoreMotionsAdapter calls back
 * into onMotionSelected, which starts downloadEffect and then closes the sheet straight away. The
 * Retrofit callback therefore runs after the sheet is gone and talks only to the listener it
 * holds. The listener gets onStartDownloading first, then onMotionDownloaded or
 * onMotionDownloadedFailed.
 */
package me.jalnerel.jalnerel.dialogfragments

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.IOException
import java.util.Scanner
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.adapters.MoreMotionsAdapter
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.MotionsResponse
import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.getKoin
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Bottom sheet listing the given motions. Picking one dismisses the sheet and downloads that
 * effect, reporting progress through motionDownloadListener. The default values are for the
 * framework's re-creation only; such a copy closes in onCreate.
 */
class MoreMotionsDialogFragment(
    private val motionsResponse: List<MotionsResponse> = listOf(),
    private val motionDownloadListener: MotionDownloadListener? = null
) : BottomSheetDialogFragment(), MoreMotionsAdapter.MoreMotionsListener {

    /**
     * onStartDownloading is sent before the request goes out. A failed request, an unreadable
     * body, or body text that is not a JSON object each ends in onMotionDownloadedFailed.
     */
    interface MotionDownloadListener {
        fun onStartDownloading()
        @Throws(JSONException::class)
        fun onMotionDownloaded(effectJSON: JSONObject)
        fun onMotionDownloadedFailed()
    }

    companion object {
        const val TAG = "MoreMotionsDialogFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the framework (a rotation, a restored process), the sheet has lost its
        // motions and its listener, so it closes at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_more_motions_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    private fun setupUI() {
        // The adapter gets this fragment as its listener, which is how a tap in the list reaches
        // onMotionSelected.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewMotions).adapter = MoreMotionsAdapter(motionsResponse, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewMotions).layoutManager = LinearLayoutManager(context)

        val displayMetrics = DisplayMetrics()
        // Requires the fragment's context to be an Activity; any other context makes this cast
        // throw.
        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val constraint = requireView().findViewById<ConstraintLayout>(R.id.containerLayout)
        // The container is given the full height of the default display, in pixels.
        constraint.layoutParams.height = displayMetrics.heightPixels

    }

    override fun onMotionSelected(motionResponse: MotionsResponse) {
        // A motion without effect_id starts no download and sends no listener callback, but the
        // sheet still closes.
        motionResponse.effect_id?.let { downloadEffect(it) }
        this.dismiss()
    }

    private fun downloadEffect(effectID: String) {
        motionDownloadListener?.onStartDownloading()
        // The client is looked up from Koin on every download rather than kept in a field.
        val jalneRelClient: JalnerelNetworking = getKoin().get()
        jalneRelClient.call().downloadEffect(effectID, object: Callback<Response> {
            override fun success(t: Response?, response: Response?) {
                JalnerelLog.d(TAG, "downloadEffect success")
                try {
                    val reader = t?.body?.`in`()
                    if (reader != null) {
                        // "\\A" makes the scanner return the whole stream as one token
                        val s = Scanner(reader).useDelimiter("\\A")
                        // An empty body gives an empty string, so JSONObject throws on the next
                        // line and the listener gets onMotionDownloadedFailed.
                        val result = s.use { if (it.hasNext()) it.next() else "" }
                        val jsonObj = JSONObject(result)
                        // onMotionDownloaded may itself throw JSONException. That exception is
                        // caught below, so the listener can then also receive
                        // onMotionDownloadedFailed.
                        motionDownloadListener?.onMotionDownloaded(jsonObj)
                    }
                } catch (e: IOException) {
                    JalnerelLog.e(TAG, "IO Error ", e)
                    motionDownloadListener?.onMotionDownloadedFailed()

                } catch (e: JSONException) {
                    motionDownloadListener?.onMotionDownloadedFailed()
                    JalnerelLog.e(TAG, "Json Error ", e)
                }
            }

            override fun failure(error: RetrofitError?) {
                JalnerelLog.d(TAG, "downloadEffect failure $error")
                // Errors that Retrofit reports through failure are only logged here and then
                // passed on as a plain failure.
                motionDownloadListener?.onMotionDownloadedFailed()
            }

        })
    }

}
