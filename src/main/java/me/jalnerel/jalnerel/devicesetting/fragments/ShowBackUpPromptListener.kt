/*
 * On tap, asks the view model to show the restore prompt with the stored backup time, formatted.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.view.View

import me.jalnerel.jalnerel.toFormattedDate

class ShowBackUpPromptListener(private val date: Long, private val observer: LastSyncObserver) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        observer.fragment.vm.showBackUpPrompt(date.toFormattedDate())
    }

}
