/*
 * Screen for filtering one accessory's scenes by text and by type, with an
 * AnimationSelectorFragment showing the results. onCreate must run parseIntent, then
 * setUpViewModel, then setUpUI, because the UI reads the accessory loaded from Realm and the view
 * model values. SceneSearchViewModel holds the search string and a type index: 0 color, 1 rhythm,
 * 2 interactive, 3 playlist. Its observers push changes into AnimationSelectorViewModel, while the
 * edit text and toggle buttons write back into SceneSearchViewModel.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_scene_search.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.CustomToggleButton
import me.jalnerel.jalnerel.fragments.dashboard.AnimationSelectorFragment
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationSelectorViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.SceneSearchViewModel

/**
 * ViewModel:  AnimationSelectorViewModel, SceneSearchViewModel
**/
class SceneSearchActivity: ServiceBoundActivity(), CoroutineScope by MainScope() {
    lateinit var sceneSearchVM: SceneSearchViewModel
    lateinit var animVM: AnimationSelectorViewModel
    private lateinit var accessory: Accessory
    private var animationSelectorFragment: AnimationSelectorFragment? = null
    /**
     * Set in setUpUI, and returned as the button group by typeButtonsInterface, so the group
     * exists only once the layout is inflated.
     */
    private lateinit var typeCustomToggleButtons: List<CustomToggleButton>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parseIntent()
        setUpViewModel()
        setUpUI()
    }

    private fun parseIntent() {
        val accessoryUuid = intent.getStringExtra("ACCESSORY_UUID_TAG")
        // The accessory is copied out of Realm so it stays usable after use closes the instance.
        val accessoryQuery = Realm.getDefaultInstance().use { realm ->
            realm.where(Accessory::class.java)
                .equalTo("uuid", accessoryUuid).findFirst()?.let { realm.copyFromRealm(it) }
        }
        accessoryQuery?.let { accessory = it }
    }

    private fun setUpViewModel() {
        animVM = ViewModelProvider(this).get(AnimationSelectorViewModel::class.java)
        sceneSearchVM = ViewModelProvider(this).get(SceneSearchViewModel::class.java)
        // Each new search string is passed on to animVM, which filters the animations.
        sceneSearchVM.searchString.observe(this, object : Observer<String> {
            override fun onChanged(s: String?) {
                animVM.setSearchString(s!!)
            }
        })
        sceneSearchVM.searchType.observe(this, object : Observer<Int> {
            override fun onChanged(integer: Int?) {
                when (integer) {
                    // Types 0 to 2 need the playlist view off and type 3 needs it on.
                    // togglePlaylist flips the state, so it is called only when playlistToggled
                    // differs from what the type needs.
                    0, 1, 2 -> {
                        if (animVM.playlistToggled) {
                            animationSelectorFragment?.togglePlaylist()
                        }
                    }
                    3 -> {
                        if (!animVM.playlistToggled) {
                            animationSelectorFragment?.togglePlaylist()
                        }
                    }
                }
                // Playlist (3) sets no plugin type, so animVM keeps the previous one.
                when (integer) {
                    0 -> animVM.setPluginType(Animation.PluginType.COLOR)
                    1 -> animVM.setPluginType(Animation.PluginType.RHYTHM)
                    2 -> animVM.setPluginType(Animation.PluginType.INTERACTIVE)
                }
            }

        })
    }

    private fun setUpUI() {
        setContentView(R.layout.activity_scene_search)
        toolbarSubText.text = accessory.name
        if (!accessory.isInteractive) {
            // Accessories that are not interactive hide the interactive filter, so only three type
            // buttons are visible.
            typeInteractiveToggleButton.visibility = View.GONE
        }
        typeCustomToggleButtons = listOf(
            typeColorToggleButton,
            typeRhythmToggleButton,
            typeInteractiveToggleButton,
            typePlaylistToggleButton
        )
        typeCustomToggleButtons.forEach {
            it.setCustomToggleButtonInterface(typeButtonsInterface)
        }

        // The fragment is created once per activity instance and then placed in the
        // animationSelector container.
        if (animationSelectorFragment == null) {
            // Builds the selector for this accessory's uuid with fixed option flags.
            animationSelectorFragment = AnimationSelectorFragment.newInstance(accessory.uuid,
                true, true, false, true, true)
        }
        supportFragmentManager.beginTransaction().replace(R.id.animationSelector, animationSelectorFragment!!).commit()
        // Restores the text and the selected type button from the view model, which survives
        // configuration changes.
        searchEditText.setText(sceneSearchVM.searchString.value)
        when (sceneSearchVM.searchType.value) {
            0 -> typeColorToggleButton.setIsToggled(true)
            1 -> typeRhythmToggleButton.setIsToggled(true)
            2 -> typeInteractiveToggleButton.setIsToggled(true)
            3 -> typePlaylistToggleButton.setIsToggled(true)
        }

        // Each edit writes the whole text into searchString, whose observer forwards it to animVM.
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                sceneSearchVM.searchString.value = s.toString()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        topButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onTopPressed()
            }
        })
    }

    private fun onTopPressed() {
        animationSelectorFragment?.let {
            // Finds the fragment's results list and jumps it back to the first item.
            val rv: RecyclerView? = it.view!!.findViewById(R.id.animationsRecyclerView)
            rv?.layoutManager?.scrollToPosition(0)
        }
    }

    /**
     * Shared by all four type buttons. It returns them as one group and maps the selected view to
     * its type index, where any unmatched view counts as playlist (3). Writing searchType then
     * triggers the observer set up in setUpViewModel.
     */
    private val typeButtonsInterface = object : CustomToggleButton.CustomToggleButtonInterface {
        override fun getButtonGroup(): List<CustomToggleButton> {
            return typeCustomToggleButtons
        }

        override fun buttonSelected(view: View) {
            val id = when (view) {
                typeColorToggleButton -> 0
                typeRhythmToggleButton -> 1
                typeInteractiveToggleButton -> 2
                else -> 3
            }
            sceneSearchVM.searchType.value = id
        }

    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }
}
