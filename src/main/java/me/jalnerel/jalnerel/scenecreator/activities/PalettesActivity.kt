/*
 * Shows the palettes for one accessory and returns the palette the user picks to the calling
 * screen as a result under "PALETTE_UUID_TAG". onCreate builds the list and buttons in initUi,
 * subscribes to the view model in initViewModel, then passes the accessory uuid to the view model
 * and loads the palettes; onResume reloads them. Taps, deletes, edits and renames come back from
 * PalettesAdaptor through the PaletteChangeListener methods below. Picking a palette finishes with
 * RESULT_OK, while back finishes with RESULT_CANCELED and the first palette's uuid.
 */
package me.jalnerel.jalnerel.scenecreator.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.adapters.PalettesAdaptor
import me.jalnerel.jalnerel.customui.TutorialView
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.scenecreator.R
import me.jalnerel.jalnerel.scenecreator.viewmodels.PalettesViewModel
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator
import me.jalnerel.jalnerel.utilities.intentTo

/**
 * The MainScope delegation supplies the launch used to run the rename coroutine on the main
 * thread.
 */
class PalettesActivity : ServiceBoundActivity(), PalettesAdaptor.PaletteChangeListener,
        TutorialView.TutorialViewListener, CoroutineScope by MainScope() {

    val viewModel: PalettesViewModel by viewModels()

    /**
     * Assigned in initUi, which must run before initViewModel because the palettes observer calls
     * setData on it.
     */
    private lateinit var recyclerViewAdaptor: PalettesAdaptor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_palettes)
        with (window) {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@PalettesActivity, AppR.color.statusBarColor)
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        // Keep this order, or the palettes observer could reach recyclerViewAdaptor before it is
        // set.
        initUi()
        initViewModel()

        // A missing extra becomes an empty uuid rather than null.
        val accessoryUuid = intent.getStringExtra("AURORA_UUID_EXTRA") ?: ""
        viewModel.setAccessoryUuid(accessoryUuid)
        viewModel.getFilteredPalettes()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so palettes edited or created in BasicSceneCreator show up on
        // return.
        viewModel.getFilteredPalettes()
    }

    private fun initUi() {
        recyclerViewAdaptor = PalettesAdaptor(this, listener = this)

        findViewById<RecyclerView>(R.id.palettesListView).apply {
            layoutManager = LinearLayoutManager(this@PalettesActivity)
            adapter = recyclerViewAdaptor
        }

        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.topButton).setOnClickListener {
            // Scrolls back to the first palette.
            findViewById<RecyclerView>(R.id.palettesListView).layoutManager?.scrollToPosition(0)
        }

        val headerTitleTag = intent.getStringExtra(HEADER_TITLE_TAG)
        findViewById<TextView>(R.id.toolbarSubText).text = headerTitleTag

        findViewById<RelativeLayout>(R.id.addNewButtonLayout).setOnClickListener {
            addNewPalettePressed()
        }

    }

    private fun initViewModel() {
        // Collects only while the lifecycle is at least CREATED, and shows the in-use toast for
        // each true value emitted.
        lifecycleScope.launchWhenCreated {
            viewModel.paletteInUseFlow.collect { paletteInUse ->
                if (paletteInUse) {
                    Helpers.sendPaletteInUseToast()
                }
            }
        }

        // Defaults to false when the caller did not pass the flag; addNewPalettePressed passes it
        // on as FOR_SIMPLE_SCENE.
        viewModel.setFromSimpleScene(intent.getBooleanExtra("FROM_SIMPLE_SCENE", false))

        // Runs on every accessory emission, so the conversion dialog appears for each Elements
        // accessory until the user picks "always continue".
        viewModel.accessory.observe(this, {
            if (it.isElements) {
                if (!SharedPreferenceHelpers.getHideColorConversionAlert(this)) {
                    showColorConversionDialog()
                }
            }
        })

        // A null list is shown as an empty list.
        viewModel.palettes.observe(this, { palettes ->
            recyclerViewAdaptor.setData(palettes.orEmpty())
        })
    }

    /**
     * Continue only closes the dialog, always continue also saves the preference checked above,
     * and cancel leaves through onBackPressed, which returns RESULT_CANCELED.
     */
    private fun showColorConversionDialog() {
        MaterialAlertDialogBuilder(this, AppR.style.AlertDialogTheme)
                .setTitle(AppR.string.colorConversion)
                .setMessage(getString(AppR.string.colorConversionMessage))
                .setPositiveButton(getString(AppR.string.continueButton), null)
                .setNeutralButton(getString(AppR.string.alwaysContinueButton)) { _, _ ->
                    SharedPreferenceHelpers.putHideColorConversionAlert(this, true)
                }
                .setNegativeButton(getString(AppR.string.cancel)) { _, _ -> onBackPressed() }
                .show()
    }

    /**
     * No tutorial step needs handling here.
     */
    override fun tutorialDoneButtonClicked(tutorialStep: Int) {

    }

    /**
     * Skipping the tutorial enables the add-new button again.
     */
    override fun tutorialSkipButtonClicked() {
        findViewById<RelativeLayout>(R.id.addNewButtonLayout).isEnabled = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        val data = Intent()
        // Even a cancelled result carries a uuid, the first palette's, for the caller to fall back
        // on.
        data.putExtra("PALETTE_UUID_TAG", viewModel.getFirstPaletteUuid())
        setResult(RESULT_CANCELED, data)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only handles request code PALETTE_CREATED_RESULT (77) with RESULT_OK, and forwards the
        // created palette's uuid to this screen's caller.
        if (requestCode == PALETTE_CREATED_RESULT && resultCode == Activity.RESULT_OK) {
            val paletteUuid = data!!.extras!!.getString("PALETTE_UUID_TAG", "")
            val resultIntent = Intent().apply {
                putExtra("PALETTE_UUID_TAG", paletteUuid)
            }
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    /**
     * CCT palettes are returned at once on any accessory. A non-CCT palette on an Elements
     * accessory is returned only after the mapping dialog is dismissed.
     */
    override fun paletteClicked(palette: Palette) {
        //region non-CCT palettes on Elements accessories need the colour mapping confirmed first
        if (!palette.isCctPalette) {
            val accessory = viewModel.accessory.value
            if (accessory != null && accessory.isElements) {
                Helpers.showElementsColorMappingDialog(this, dismissCallback = {
                    setResultForPalette(palette.uuid)
                })
                // Returning here stops the palette from being sent back before the dialog is
                // dismissed.
                return
            }
        }
        //endregion

        setResultForPalette(palette.uuid)
    }

    /**
     * The uuid may be null and is put into the result as is, then the screen finishes.
     */
    private fun setResultForPalette(uuid: String?) {
        val resultIntent = Intent().apply { putExtra("PALETTE_UUID_TAG", uuid) }
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun paletteDeleteButtonPressed(palette: Palette) {
        viewModel.deletePalette(palette)
    }

    override fun paletteEditButtonPressed(palette: Palette) {
        intentTo(BasicSceneCreator).apply {
            putExtra("PALETTE_UUID_TAG", palette.uuid)
            putExtra("PALETTE_NAME", palette.name)
            // True only when no default palette has the same content, so a copy of a default
            // palette opens as an edit rather than a new palette.
            putExtra("IS_CREATING_PALETTE", Constants.DEFAULT_PALETTES.all { !palette.hasSamePaletteContent(it) })
            startActivity(this)
        }
    }

    override fun paletteRenameButtonPressed(palette: Palette) {
        val paletteName = viewModel.getPaletteName(palette)

        // Default palettes are matched by equality and rejected before the dialog opens.
        if (Constants.DEFAULT_PALETTES.any { palette == it }) {
            Toast.makeText(this, AppR.string.cannotRenameDefaultPalette, Toast.LENGTH_SHORT).show()
            return
        }

        TextInputDialog(
                title = getString(AppR.string.rename),
                initialText = paletteName,
                textCallback = object : TextInputDialog.OnCompletionListener {
                    override fun onComplete(text: String): Boolean {
                        // Strips leading and trailing spaces and control characters, so " Warm "
                        // is checked and saved as "Warm".
                        val trimmedText = text.trim { it <= ' ' }

                        // Returns false after the duplicate-name toast. Otherwise it returns true,
                        // even when the palette has no uuid and nothing is renamed.
                        return if (PaletteDAO.nameIsUnique(trimmedText)) {
                            palette.uuid?.let {
                                // Saves on this activity's scope, then reloads the list so the new
                                // name shows.
                                launch {
                                    PaletteDAO.renameAndSave(it, trimmedText)
                                    viewModel.getFilteredPalettes()
                                }
                            }
                            true
                        } else {
                            Toast.makeText(this@PalettesActivity,
                                    AppR.string.anotherObjectByThatNameExists, Toast.LENGTH_SHORT).show()
                            false
                        }
                    }

                    override fun onCancel() {}
                }
        ).show(supportFragmentManager, TAG)

    }

    private fun addNewPalettePressed() {
        intentTo(BasicSceneCreator).apply {
            // Passes on the caller's tutorial flag so the creator can continue the palette
            // tutorial.
            putExtra("IS_STARTING_TUTORIAL", intent.getBooleanExtra("IS_STARTING_PALETTE_TUTORIAL", false))
            putExtra("IS_CREATING_PALETTE", true)
            // Null if the accessory has not loaded yet.
            putExtra("ACCESSORY_UUID_TAG", viewModel.accessory.value?.uuid)
            putExtra("FOR_SIMPLE_SCENE", viewModel.isFromSimpleScene())
            startActivity(this)
        }

        // Re-apply the status bar colour after launching the creator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            with(window) {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = ContextCompat.getColor(this@PalettesActivity, AppR.color.statusBarColor)
            }
        }
    }

    companion object {
        /**
         * Public so callers can set the toolbar subtitle through this extra key.
         */
        const val HEADER_TITLE_TAG = "HEADER_TITLE_TAG"
        /**
         * Request code that onActivityResult checks for a newly created palette.
         */
        private const val PALETTE_CREATED_RESULT = 77
        private const val TAG = "PalettesActivity"
    }
}
