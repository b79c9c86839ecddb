/*
 * Supplies the scene creator's two pager pages, an overlay editing fragment at position 0 and a
 * paint editing fragment at position 1, with only the visible page resumed.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import me.jalnerel.jalnerel.scenecreator.fragments.SceneEditOverlayFragment
import me.jalnerel.jalnerel.scenecreator.fragments.SceneEditPaintFragment

class SceneCreatorPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {

        return when (position) {
            0 -> SceneEditOverlayFragment.newInstance()
            1 -> SceneEditPaintFragment.newInstance(false)
            else -> {
                // Any position past 1 falls back to a new overlay fragment, but getCount limits
                // the pager to positions 0 and 1.
                SceneEditOverlayFragment.newInstance()
            }
        }

    }

    override fun getCount(): Int {
        return when (true) {
            else -> 2
        }
    }

}
