/*
 * Tracks restoring a device from backup: the current setup step, progress, the start and finish
 * status, provisioning and whether to offer enabling backup, each held as LiveData.
 */
package me.jalnerel.jalnerel.viewmodels.pairing

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class DeviceRestoreViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val NAME_DEVICE_STEP = 0
        const val ROTATE_DEVICE_STEP = 1
        const val HOME_ROOM_ASSIGN_STEP = 2
        const val SETUP_COMPLETE_STEP = 4

        const val RESTORE_FINISH_SUCCESS = 0
        const val RESTORE_FINISH_ERROR = -1
        const val RESTORE_FINISH_NOT_FINISHED = 1
    }

    var currentSetupStep: MutableLiveData<Int> = MutableLiveData()
    var restoreProgress: MutableLiveData<Int> = MutableLiveData()
    var restoreFinishedStatus: MutableLiveData<Int> = MutableLiveData()
    var provisionStatus: MutableLiveData<Int> = MutableLiveData()
    var restoreStartedStatus: MutableLiveData<Boolean> = MutableLiveData()
    var shouldShowEnableBackupPopup : MutableLiveData<Boolean> = MutableLiveData()
    var showBackup:Boolean = false
    var backupDate:String = ""

    /**
     * Calling reset here gives the step, finish status and started flag values before any observer
     * attaches.
     */
    init {
       resetRestore()
    }

    /**
     * Resets only the step, finish status and started flag; restoreProgress, provisionStatus,
     * shouldShowEnableBackupPopup, showBackup and backupDate keep their current values.
     */
    fun resetRestore() {
        currentSetupStep.value = NAME_DEVICE_STEP
        restoreFinishedStatus.value = RESTORE_FINISH_NOT_FINISHED
        restoreStartedStatus.value = false
    }
}
