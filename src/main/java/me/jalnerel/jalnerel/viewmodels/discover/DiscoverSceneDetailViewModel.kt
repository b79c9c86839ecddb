/*
 * Backs a scene detail screen: setEffectUUID loads an effect copy on the IO dispatcher, posts it
 * with the current home's accessories that DiscoverPreviewController accepts for it, then fetches
 * its animation through EffectRequest. saveAnimation makes a renamed copy of that animation bound
 * to one accessory and writes it either as a simple scene (essentials accessories) or as an
 * animation. Each accessory whose write returns no failure reason is appended to
 * downloadedAccessories on the main thread. Outcomes reach the UI through two buffered channels
 * exposed as flows, one for palette warnings on Elements accessories and one for the save toast.
 */
package me.jalnerel.jalnerel.viewmodels.discover

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.nanoleafclient.EffectRequest
import me.jalnerel.jalnerel.utilities.DiscoverPreviewController

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class DiscoverSceneDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Internal mutable holders behind read-only LiveData views; writes from this class go through
     * postValue on background threads.
     */
    internal val _effect = MutableLiveData<Effect>()
    val effect: LiveData<Effect> = _effect

    internal val _accessories = MutableLiveData<List<Accessory>>()
    val accessories: LiveData<List<Accessory>> = _accessories

    internal val _animation = MutableLiveData<Animation>()
    val animation: LiveData<Animation> = _animation

    val alternateName = MutableLiveData<String>()

    /**
     * Starts as an empty list so hasAccessoryDownloaded and the append after a save never meet a
     * null list.
     */
    private val _downloadedAccessories = MutableLiveData<List<Accessory>>(emptyList())
    val downloadedAccessories: LiveData<List<Accessory>> = _downloadedAccessories

    /**
     * receiveAsFlow hands each sent value to a single collector once, so a warning is not replayed
     * when the screen collects again.
     */
    private val elementsWarningChannel = Channel<FAILURE_REASON?>(Channel.BUFFERED)
    val elementsWarningFlow: Flow<FAILURE_REASON?> = elementsWarningChannel.receiveAsFlow()

    private val saveAnimationToastChannel = Channel<FAILURE_REASON?>(Channel.BUFFERED)
    val saveAnimationToastFlow: Flow<FAILURE_REASON?> = saveAnimationToastChannel.receiveAsFlow()

    fun setEffectUUID(uuid: String) {

        viewModelScope.launch(Dispatchers.IO) {
            // An unknown uuid ends the coroutine quietly, leaving effect, accessories and
            // animation unchanged.
            val newEffect = Effect.getEffectCopyFromUUID(uuid) ?: return@launch

            _effect.postValue(newEffect)

            /**
             * Filter out the accessories for the scene
             */
            _accessories.postValue(HomeDAO.accessoriesForCurrentHome().filter { accessory ->
                DiscoverPreviewController.accessoryFilter(accessory, newEffect)
            })

            /**
             * Pull animation details from API
             */

            val effectRequest = EffectRequest()

            effectRequest.getAnimation(newEffect, object : Callback<Animation> {
                override fun success(aAnimation: Animation, response: Response) {

                    JalnerelLog.d(TAG, "Got the animation for: " + effect.value?.effectName)

                    _animation.postValue(aAnimation)
                }

                override fun failure(error: RetrofitError) {
                    JalnerelLog.e(
                        TAG,
                        "There was an error getting the animation for: " + effect.value?.effectName,
                        error
                    )
                }
            })
        }
    }


    fun saveAnimation(
        accessory: Accessory,
        animation: Animation,
        name: String,
        writeController: WriteCommands?
    ) {

        // Without a write controller nothing is written and neither flow emits, so the UI gets no
        // feedback.
        if (writeController == null)
            return

        val animationCopy = createAnimationCopy(accessory, animation, name)

        if (accessory.isEssentials) {
            saveEssentials(accessory, animationCopy, writeController)
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                val failureReason: FAILURE_REASON? =
                    writeController.writeSaveAnimation(accessory, animationCopy)

                // Detect a mismatch between the accessory and the effect (plain colour vs. CCT)
                var shouldWaitForDialogResponse = false
                // An Elements accessory given a palette that checkIfCctPalette rejects gets the
                // failure reason on the warning flow instead of the toast flow.
                if (accessory.isElements &&
                    animationCopy.palette != null &&
                    !writeController.checkIfCctPalette(accessory, animationCopy.palette!!)
                ) {
                    shouldWaitForDialogResponse = true
                    elementsWarningChannel.send(failureReason)
                }

                if (failureReason == null) {
                    // The LiveData value setter needs the main thread; building a new list hands
                    // observers a fresh instance instead of mutating the old one.
                    withContext(Dispatchers.Main) {
                        val newList = _downloadedAccessories.value?.toMutableList()
                        newList?.add(accessory)
                        _downloadedAccessories.value = newList
                    }
                }

                // Exactly one of the two channels receives the result: a warning sent above
                // suppresses the toast.
                if (shouldWaitForDialogResponse)
                    return@launch


                saveAnimationToastChannel.send(failureReason)
            }

        }
    }

    /**
     * Creates a copy of the animation to be saved to the accessory.
     */
    private fun createAnimationCopy(
        accessory: Accessory,
        animation: Animation,
        name: String
    ): Animation {
        val animationCopy = Animation(animation)
        // Trims leading and trailing characters up to the space code, so "  Sunset\n" is saved as
        // "Sunset".
        animationCopy.name = name.trim { it <= ' ' }

        // accessory.uuid must be non-null here; the !! throws otherwise, before any coroutine is
        // launched.
        animationCopy.setUuidAndAccessoryUuid(accessory.uuid!!)
        return animationCopy
    }

    private fun saveEssentials(
        accessory: Accessory,
        animation: Animation,
        writeController: WriteCommands
    ) {
        // Unlike the animation path, no palette check is made, so every result, null or not, goes
        // to the toast flow.
        viewModelScope.launch(Dispatchers.IO) {
            // convert animation to simple scene
            val createdElement =
                SimpleSceneDAO.convertAnimationToSimpleScene(accessory.uuid!!, animation)
            // write simple scene to essentials
            val failureReason =
                writeController.writeSimpleScene(accessory, createdElement)
            if (failureReason == null) {
                withContext(Dispatchers.Main) {
                    val newList = _downloadedAccessories.value?.toMutableList()
                    newList?.add(accessory)
                    _downloadedAccessories.value = newList
                }
            }
            saveAnimationToastChannel.send(failureReason)
        }
    }

    fun hasAccessoryDownloaded(accessory: Accessory): Boolean {
        // Uses Accessory equality; returns false while the list value is null.
        return _downloadedAccessories.value?.contains(accessory) ?: false
    }

    companion object {
        const val TAG = "DiscoverSceneDetailVM"
    }
}
