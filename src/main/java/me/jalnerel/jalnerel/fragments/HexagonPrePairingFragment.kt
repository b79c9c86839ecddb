package me.jalnerel.jalnerel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.jalnerel.jalnerel.R

/**
 * Last page of the Shapes assembly pager, after the power step. Pairing starts from the
 * activity's Start Pairing button.
 */
class HexagonPrePairingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_hexagon_setup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.setupImage).setImageResource(R.drawable.hexagon_pre_setup)
        view.findViewById<TextView>(R.id.headerBottom).setText(R.string.hexagonsAssemblyStep7Title)
        view.findViewById<TextView>(R.id.description).setText(R.string.hexagonsAssemblyStep7Text)
        // The shape choice only matters for the mounting steps.
        view.findViewById<View>(R.id.hexagonSetup).visibility = View.GONE
        view.findViewById<View>(R.id.triangleSetup).visibility = View.GONE
        view.findViewById<View>(R.id.smallTriangleSetup).visibility = View.GONE
    }

    companion object {
        fun newInstance() = HexagonPrePairingFragment()
    }
}
