package me.jalnerel.jalnerel.scenecreator.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import io.realm.Realm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO

/**
 * ViewModel for Palettes/Color Picker screen
 * Manages palette selection state and filtering logic
 */
class PalettesViewModel : ViewModel() {
    
    private val _accessoryUuid = MutableLiveData<String>()
    /**
     * Re-runs the lookup each time a new uuid is set; nothing is emitted before setAccessoryUuid
     * is first called.
     */
    val accessory: LiveData<Accessory> = Transformations.map(_accessoryUuid) {
        AccessoryRealmFinder.findAccessoryCopyFromUUID(it)
    }
    
    private val _palettes = MutableLiveData<List<Palette>?>()
    val palettes: LiveData<List<Palette>?> = _palettes
    
    private val _fromSimpleScene = MutableLiveData(false)
    
    // Channel for one-shot events
    private val paletteInUseChannel = Channel<Boolean>(Channel.BUFFERED)
    /**
     * The buffered channel holds events sent while nothing collects, and receiveAsFlow hands each
     * event to a single collector.
     */
    val paletteInUseFlow: Flow<Boolean> = paletteInUseChannel.receiveAsFlow()
    
    /**
     * Set the accessory UUID for which to show palettes
     */
    fun setAccessoryUuid(uuid: String) {
        // Blank uuids are ignored, so the previous accessory stays selected.
        if (uuid.isBlank()) return
        _accessoryUuid.value = uuid
    }
    
    /**
     * Delete a palette
     * Emits event if palette is in use
     */
    fun deletePalette(paletteToDelete: Palette) {
        viewModelScope.launch(Dispatchers.IO) {
            Realm.getDefaultInstance().use { realm ->
                // Check if palette is in use by any animation
                val inUse = realm.where(Animation::class.java).findAll().any { animation ->
                    animation.palette == paletteToDelete || animation.secondaryPalette == paletteToDelete
                }
                
                // An in-use palette is left in place, and the list is not refreshed in this case.
                if (inUse) {
                    // Emit event to show error dialog
                    paletteInUseChannel.send(true)
                    return@launch
                }
                
                // Find the palettes to delete
                val unfilteredPalettes = realm.where(Palette::class.java).equalTo("cameFromAurora", false).findAll()
                // Rows are picked by Palette equality, limited to palettes not from Aurora.
                val deleteList = unfilteredPalettes.filter { it == paletteToDelete }
                
                // Delete
                realm.executeTransaction {
                    for (palette in deleteList) {
                        palette.deleteFromRealm()
                    }
                }
            }
            
            // Refresh palette list
            getFilteredPalettes()
        }
    }
    
    /**
     * copyFromRealm returns detached copies, so they stay readable after the Realm closes.
     */
    private fun loadPalettes(): List<Palette> {
        Realm.getDefaultInstance().use { realm ->
            return realm.copyFromRealm(
                realm.where(Palette::class.java)
                    .equalTo("cameFromAurora", false)
                    .findAll()
            )
        }
    }
    
    /**
     * Get filtered and sorted list of palettes
     */
    fun getFilteredPalettes() {
        viewModelScope.launch(Dispatchers.IO) {
            val topLevelPalettes = ArrayList<Palette>()
            val unfilteredPalettes = loadPalettes()
            
            // Filter out palettes without colors
            val paletteList = unfilteredPalettes.filter { 
                // Palettes whose colour list is null or empty are dropped.
                it.colours?.isNotEmpty() == true 
            }
            
            for (palette in paletteList) {
                // Filter out palettes used by basic animations
                val basicAnimations = BasicAnimationDAO.getAllBasicAnimationsCopy()
                // Palettes backing a basic animation are hidden from the list.
                if (basicAnimations.any { it.getPaletteObject() == palette }) {
                    continue
                }
                
                // Filter by color count for simple scenes
                if (_fromSimpleScene.value == true && palette.coloursArray.size > 7) {
                    // Simple scenes take at most 7 colours, so a palette with 8 or more is
                    // skipped.
                    continue
                }
                
                // Filter out duplicates
                if (topLevelPalettes.any { palette == it }) {
                    continue
                }
                
                topLevelPalettes.add(palette)
            }
            
            // Sort palettes
            val sortedPalettes = sortPalettes(topLevelPalettes)
            // postValue is used because this runs on an IO thread.
            _palettes.postValue(sortedPalettes)
        }
    }
    
    /**
     * Sort palettes by name, falling back to the name of the first animation
     * using the palette; palettes without any name are dropped
     */
    private fun sortPalettes(palettes: List<Palette>): List<Palette> {
        val copy = ArrayList(palettes)
        val paletteNames = LinkedHashMap<Palette, String?>()
        
        for (pal in palettes) {
            var name: String? = null
            if (pal.name.isNullOrBlank()) {
                pal.uuid?.let { uuid ->
                    val animation = AnimationDAO.animationsCopyForPalette(uuid)
                    if (animation.isNotEmpty()) {
                        // This renames only the detached copy, not the stored palette.
                        pal.name = animation[0].name
                        name = animation[0].name
                    }
                }
            } else {
                name = pal.name
            }
            paletteNames[pal] = name
        }
        
        // Palettes left with a null name are dropped. The rest are sorted by String order, which
        // is case-sensitive, so "Zed" comes before "apple".
        return copy.filter { paletteNames[it] != null }
            .sortedBy { paletteNames[it] }
    }
    
    /**
     * Set whether this is from a simple scene
     */
    fun setFromSimpleScene(fromSimpleScene: Boolean) {
        _fromSimpleScene.value = fromSimpleScene
    }
    
    fun isFromSimpleScene(): Boolean = _fromSimpleScene.value ?: false
    
    /**
     * Get the name of the matching palette in the current list
     */
    fun getPaletteName(palette: Palette): String {
        // Returns an empty string when no list is loaded or no palette matches.
        return _palettes.value?.find { it == palette }?.name ?: ""
    }
    
    /**
     * Get the uuid of the first palette in the current list
     */
    fun getFirstPaletteUuid(): String {
        return _palettes.value?.firstOrNull()?.uuid ?: ""
    }
}
