/*
 * Builds the schedule list for the current home as titled sections grouped by repeat type, and
 * switches to an empty-state view when there is nothing to show or the home's light panels need a
 * firmware update. refreshDataSet reloads schedule sets and light panels from the DAOs, rebuilds
 * every section, then decides whether the empty-state view is shown; refreshEmptyState only picks
 * the label and dismiss link for that view. The caller must call setEmptyStateView (which
 * refreshes) or refreshDataSet before reading scheduleSetCount, because both lists are lateinit. A
 * dismissal of the update prompt lasts for the adapter's lifetime and runs another refresh.
 */
package me.jalnerel.jalnerel.adapters

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.util.Calendar
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.PillButton
import me.jalnerel.jalnerel.customui.ScheduleListSection
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ScheduleSet
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.ScheduleDAO

class SectionedScheduleListAdapter(private val mContext: Context, private val mCellDelegate: ScheduleListSection.ScheduleCellDelegate, private val mFragmentDelegate: FragmentDelegate?) : SectionedRecyclerViewAdapter() {

    /**
     * True when at least one light panel reports embedded-schedule compatibility; recomputed on
     * every refresh and read through hasCompatibleFirmware.
     */
    private var mFirmwareIsCompatible: Boolean = false
    /**
     * Once set by the dismiss link it is never cleared, so later refreshes stop showing the
     * firmware prompt.
     */
    private var mUpdateDismissed = false
    private lateinit var scheduleSets: List<ScheduleSet>
    private lateinit var lightPanels: List<Accessory>
    private var mEmptyStateView: View? = null
    private var mEmptyStateTextView: TextView? = null
    private var mEmptyStateButton: PillButton? = null
    private var mDismissTextView: TextView? = null

    /**
     * Reading this before the first refreshDataSet throws, since scheduleSets is lateinit.
     */
    val scheduleSetCount: Int get() = scheduleSets.size

    fun setEmptyStateView(emptyState: View) {
        mEmptyStateView = emptyState
        mEmptyStateTextView = emptyState.findViewById(R.id.emptyScheduleLabel)
        mEmptyStateButton = emptyState.findViewById(R.id.emptyScheduleScreenButton)
        mDismissTextView = emptyState.findViewById(R.id.dismissTextView)
        refreshDataSet()
    }

    /**
     * Only sets the label text and the dismiss link; showing or hiding the empty-state view itself
     * is left to refreshDataSet.
     */
    private fun refreshEmptyState() {
        if (mEmptyStateView == null) {
            Log.e(TAG, "No empty state has been set for this adapter")
            return
        }

        mFirmwareIsCompatible = false
        for (accessory in lightPanels) {
            mFirmwareIsCompatible = mFirmwareIsCompatible || accessory.isEmbeddedScheduleCompatible()
        }

        // The firmware prompt wins over the plain empty text; if panels are compatible and
        // schedules exist, the label keeps whatever text it already had.
        if (!mFirmwareIsCompatible && !mUpdateDismissed && lightPanels.isNotEmpty()) {
            mEmptyStateTextView?.setText(R.string.emptyScheduleScreenfirmwareUpdateText)
            mDismissTextView?.setVisibility(View.VISIBLE)
        } else if (scheduleSets.isEmpty()) {
            mEmptyStateTextView?.setText(R.string.emptyScheduleScreenText)
            mDismissTextView?.setVisibility(View.INVISIBLE)
        }

        // The listener is attached again on every call, so only the latest one is active.
        mDismissTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mUpdateDismissed = true
                mDismissTextView?.setVisibility(View.GONE)
                mEmptyStateTextView?.setText(R.string.emptyScheduleScreenText)
                mEmptyStateButton?.setVisibility(View.GONE)

                if (mFragmentDelegate != null) {
                    mFragmentDelegate.onDismissButtonPressed()
                }

                refreshDataSet()
            }
        })
    }

    fun refreshDataSet() {
        scheduleSets = ScheduleDAO.scheduleSetsCopyForCurrentHome()
        lightPanels = HomeDAO.lightPanelsForCurrentHome()


        // Sections are rebuilt from scratch each time, so stale sections never survive a refresh.
        removeAllSections()
        if (scheduleSets.isNotEmpty()) {
            var sectionTitle = ""

            // Types 1, 2, 3 and -1 map to the hourly, daily, weekly and non-repeating sections in
            // that order; a set with any other type appears in no section.
            val hourlySchedules = scheduleSets
                    .filter { it.repeatIntervalType == 1 }
            if (hourlySchedules.isNotEmpty()) {
                sectionTitle = mContext.getString(R.string.schedulesHourly)
                addSection(sectionTitle, ScheduleListSection(sectionTitle, hourlySchedules, mCellDelegate))
            }

            val dailySchedules = scheduleSets
                    .filter { it.repeatIntervalType == 2 }
            if (dailySchedules.isNotEmpty()) {
                sectionTitle = mContext.getString(R.string.schedulesDaily)
                addSection(sectionTitle, ScheduleListSection(sectionTitle, dailySchedules, mCellDelegate))
            }

            val weeklySchedules = scheduleSets
                    .filter { it.repeatIntervalType == 3 }
            if (weeklySchedules.isNotEmpty()) {
                sectionTitle = mContext.getString(R.string.schedulesWeekly)
                addSection(sectionTitle, ScheduleListSection(sectionTitle, weeklySchedules, mCellDelegate))
            }

            val schedulesWithinOneWeek = scheduleSets
                    .filter { it.repeatIntervalType == -1 }
            if (schedulesWithinOneWeek.isNotEmpty()) {


                sectionTitle = mContext.getString(R.string.schedulesDoNotRepeat)
                // Disable enabled one-time schedules whose start time has already passed
                for (scheduleSet in schedulesWithinOneWeek) {
                    val scheduleSetList = scheduleSet.scheduleList
                    // Only the first schedule of a set is checked, and sets with a null or empty
                    // schedule list are skipped.
                    if (scheduleSetList != null && 0 != scheduleSetList.size) {
                        val scheduleList = scheduleSetList[0]
                        if (scheduleList != null) {
                            if (scheduleSet.getEnabled()) {
                                val date = scheduleList.getStartTime()
                                val isPassedScheduleForToday = Calendar.getInstance().before(date)
                                if (!isPassedScheduleForToday) {
                                    // The change is written asynchronously, so the set is still
                                    // listed with its old enabled state in this pass.
                                    ScheduleDAO.setScheduleSetEnabledAsync(scheduleSet.uuid
                                            ?: "", false)
                                }
                            }
                        }
                    }

                }

                addSection(sectionTitle, ScheduleListSection(sectionTitle, schedulesWithinOneWeek, mCellDelegate))
            }

            mEmptyStateView?.setVisibility(View.GONE)

            // sectionTitle holds the title of the last section added, so only that bottom section
            // gets a footer; with no section added the lookup misses and nothing changes.
            if (!copyOfSectionsMap.isEmpty() && copyOfSectionsMap.get(sectionTitle) != null) {
                copyOfSectionsMap.get(sectionTitle)!!.setHasFooter(true)
            }
        }

        if (mEmptyStateView != null) {
            // Computed here as well, so hasCompatibleFirmware is current even when
            // refreshEmptyState is not reached.
            mFirmwareIsCompatible = lightPanels.any { it.isEmbeddedScheduleCompatible() }
            // With schedule sets present but none of a known type, no section exists and the empty
            // state is shown too.
            if (copyOfSectionsMap.isEmpty()) {
                refreshEmptyState()
                mEmptyStateView!!.setVisibility(View.VISIBLE)
            }

            // Uses the compatibility flag computed from the current light panels, and hides
            // existing schedules behind the update prompt.
            if (!mUpdateDismissed && !mFirmwareIsCompatible && lightPanels.isNotEmpty()) {
                removeAllSections()
                // Example: two panels, neither compatible, prompt not dismissed: all sections are
                // cleared even if schedules exist, and the label shows the firmware update text.
                refreshEmptyState()
                mEmptyStateView!!.setVisibility(View.VISIBLE)
            }
        }
    }

    fun hasCompatibleFirmware(): Boolean {
        return mFirmwareIsCompatible
    }

    interface FragmentDelegate {

        fun onDismissButtonPressed()
    }

    companion object {

        private val TAG = "ScheduleListAdapter"
    }
}
