/*
 * Supplies the color picker's pager with its pages: colors, whites and advanced tabs, or only the
 * whites page when the device flag is set. Each time the pager asks for a page, the optional tab
 * listener is told that page's position.
 */
package me.jalnerel.jalnerel.colorpicker.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import me.jalnerel.jalnerel.colorpicker.fragments.AdvancedFragment
import me.jalnerel.jalnerel.colorpicker.fragments.ColorsFragment
import me.jalnerel.jalnerel.colorpicker.fragments.WhitesFragment

class ColorPickerPagerAdapter(fm : FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var tabSelectionListener: TabSelectionListener? = null
    private var isCCTDevice: Boolean = false

    /**
     * The primary constructor leaves the listener null and the flag false, so only this
     * constructor can enable the one-page mode or position reporting.
     */
    constructor(tabSelectionListener: TabSelectionListener, fm: FragmentManager, isCCTDevice: Boolean) : this(fm) {
        this.tabSelectionListener = tabSelectionListener
        this.isCCTDevice = isCCTDevice
    }

    interface TabSelectionListener {
        fun tabPositionChanged(position: Int)
    }

    /**
     * FragmentPagerAdapter calls this only when it needs to build a fragment for a position, so
     * the listener hears about page creation, not every tab switch.
     */
    override fun getItem(position: Int): Fragment {
        tabSelectionListener?.tabPositionChanged(position)
        if (isCCTDevice) {
            return WhitesFragment()
        }else {
            return when (position) {
                0 -> ColorsFragment()
                1 -> WhitesFragment()
                2 -> AdvancedFragment()
                else -> ColorsFragment()
            }
        }
    }

    override fun getCount(): Int {
        if (isCCTDevice) {
            return 1
        } else {
            return 3
        }
    }
}
