/*
 * Inflates the Lines setup layout and fills it in for the last assembly step. It picks the picture
 * by night mode and hides three text views this step does not use.
 */
package me.jalnerel.jalnerel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R

/**
 * Last page of the Lines assembly pager, after securing the lines. Pairing starts from the
 * activity's Start Pairing button.
 */
class LinesPrePairingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_lines_setup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once each time the view is created, so the picture matches the mode in effect at
        // that moment.
        val isNightMode = Helpers.isNightMode(requireContext())
        view.findViewById<ImageView>(R.id.setupImage).setImageResource(
            if (isNightMode) R.drawable.lines_puck_button_and_psu_dark else R.drawable.lines_puck_button_and_psu)
        view.findViewById<TextView>(R.id.headerBottom).setText(R.string.linesAssemblyStep6Title)
        view.findViewById<TextView>(R.id.description).setText(R.string.linesAssemblyStep6Text)
        // These views stay in the inflated layout but are hidden on this page; the title and
        // description above carry the step's text.
        view.findViewById<View>(R.id.smallText).visibility = View.GONE
        view.findViewById<View>(R.id.linesWebsiteText).visibility = View.GONE
        view.findViewById<View>(R.id.layoutAssistantText).visibility = View.GONE
    }

    companion object {
        fun newInstance() = LinesPrePairingFragment()
    }
}
