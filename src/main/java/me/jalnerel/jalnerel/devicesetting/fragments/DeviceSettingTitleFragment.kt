/*
 * Renders a settings category heading from text passed through newInstance. The text is stored in
 * the arguments Bundle, so a fragment re-created by the system gets the same title back.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.jalnerel.jalnerel.devicesetting.R

class DeviceSettingTitleFragment : Fragment() {

    lateinit var title: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.device_setting_category_title, container, false)
        // A missing Bundle or key gives an empty title rather than null. The lateinit title is
        // only readable after onCreateView has run.
        title = arguments?.getString(TITLE_KEY, "").orEmpty()
        layout.findViewById<TextView>(R.id.settingCategoryTitle).text = title
        return layout
    }

    companion object {
        private const val TITLE_KEY = "TITLE_KEY"
        /**
         * Use this factory so the title goes into arguments, where onCreateView reads it.
         */
        fun newInstance(titleText: String) =
            DeviceSettingTitleFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE_KEY, titleText)
                }
            }
    }
}
