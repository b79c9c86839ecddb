/*
 * Lets the user pick tags from categories fetched from the server, shown as a sectioned
 * three-column grid, and hands the chosen tags and their translations back to the caller. The
 * caller passes starting tags, translations and a searching flag as intent extras. The flag picks
 * the header text and whether picks are capped at eight. The fetch fills tagCategoryList
 * asynchronously and then redraws the grid. Grid cells report taps through the delegate methods,
 * which update two side-by-side lists, and Done returns both lists as the activity result.
 */
package me.jalnerel.jalnerel.activities.discover

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter
import com.afollestad.sectionedrecyclerview.SectionedViewHolder
import com.google.android.material.snackbar.Snackbar
import java.util.Locale
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.TagGridCell
import me.jalnerel.jalnerel.customui.TagGridHeaderCell
import me.jalnerel.jalnerel.models.TagCategory
import me.jalnerel.jalnerel.nanoleafclient.EffectRequest
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class AddTagsActivity : ServiceBoundActivity(), TagGridCell.TagGridCellDelegate {
    //-----------------------------------------------
    // Private
    //-----------------------------------------------
    private var maximumTagCount: Int = 8
    /**
     * Tag names the user has chosen, sent back under TAGS_ARRAY_LIST_EXTRA; the cap check in
     * tagGridCellSelectedTag counts this list.
     */
    private var selectedTags = ArrayList<String>()
    /**
     * Translations shown for the chosen tags; selecting appends to this list and selectedTags in
     * the same call, and unselecting removes from each by value.
     */
    private var selectedTagsTranslations = ArrayList<String>()

    //-----------------------------------------------
    // State
    //-----------------------------------------------
    private var tagCategoryList: List<TagCategory> = ArrayList<TagCategory>()

    //-----------------------------------------------
    // Lifecycle
    //-----------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_tags)
        val intent: Intent = getIntent()
        // Absent extras leave both lists empty, so the screen starts with nothing selected.
        val initialTags: java.util.ArrayList<String>? = intent.getStringArrayListExtra(TAGS_ARRAY_LIST_EXTRA)
        if (initialTags != null) {
            selectedTags!!.addAll(initialTags)
        }
        val initialTagsTranslations: java.util.ArrayList<String>? = intent.getStringArrayListExtra(TAGS_TRANSLATION_ARRAY_LIST_EXTRA)
        if (initialTagsTranslations != null) {
            selectedTagsTranslations!!.addAll(initialTagsTranslations)
        }
        JalnerelLog.d(TAG, "initializing tags with $selectedTags and $selectedTagsTranslations")
        // Defaults to true, so an intent without the flag opens in search mode with no cap.
        val isSearching: Boolean = intent.getBooleanExtra(IS_SEARCHING_EXTRA, true)
        if (isSearching) {
            getSupportActionBar()?.setTitle(R.string.tags)
            val headerTextView: TextView = findViewById(R.id.headerTextView)
            headerTextView.setText(R.string.tagsSearchHeader)
            // With Integer.MAX_VALUE the check size < maximumTagCount cannot fail in practice, so
            // searching allows any number of tags.
            maximumTagCount = Integer.MAX_VALUE
        } else {
            getSupportActionBar()?.setTitle(R.string.addTags)
            val headerTextView: TextView = findViewById(R.id.headerTextView)
            headerTextView.setText(R.string.addTagsHeader)
            maximumTagCount = 8
        }
        // The adapter is given the same GridLayoutManager as the RecyclerView so its sections line
        // up with the three-column grid.
        val layoutManager: GridLayoutManager = GridLayoutManager(this, 3)
        val adapter: TagsAdapter = TagsAdapter()
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.setLayoutManager(layoutManager)
        adapter.setLayoutManager(layoutManager)
        recyclerView.setAdapter(adapter)
        val request: EffectRequest = EffectRequest()
        // The language code of the device locale, such as "en", selects the translations. Until
        // success arrives, tagCategoryList is empty and the grid shows no sections. The failure
        // callback does nothing, so the grid stays empty.
        request.getTags(
                Locale.getDefault().getLanguage(),
                object : Callback<List<TagCategory>> {
                    override fun success(tagCategoryList: List<TagCategory>, response: Response) {
                        this@AddTagsActivity.tagCategoryList = tagCategoryList
                        // A full refresh rebinds every cell, and each cell reads its selected
                        // state from selectedTags in onBindViewHolder.
                        this@AddTagsActivity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                    }

                    override fun failure(error: RetrofitError) {}
                }
        )
    }

    //-----------------------------------------------
    // Nav
    //-----------------------------------------------
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = getMenuInflater()
        inflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts like back, so it leaves without calling setResult here.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.action_done) {
            doneButtonPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Packs both lists into the result intent under the same keys used for input, so the caller
     * can pass them straight back in next time.
     */
    private fun doneButtonPressed() {
        val intent: Intent = Intent()
        JalnerelLog.d(TAG, "leaving tags with $selectedTags and $selectedTagsTranslations")
        intent.putStringArrayListExtra(TAGS_ARRAY_LIST_EXTRA, selectedTags)
        intent.putStringArrayListExtra(TAGS_TRANSLATION_ARRAY_LIST_EXTRA, selectedTagsTranslations)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    //-----------------------------------------------
    // Delegates
    //-----------------------------------------------
    override fun tagGridCellSelectedTag(tagName: String, tagNameTranslation: String): Boolean {
        JalnerelLog.d(TAG, "before selected tags with $selectedTags and $selectedTagsTranslations")
        JalnerelLog.d(TAG, "adding $tagName and $tagNameTranslation")
        // The cap is checked before the duplicate check. For example, in add mode with 8 tags
        // chosen, a ninth tap shows the snackbar with 8 filled in. It returns false, so the cell
        // does not mark itself selected. A tap on a tag already chosen also returns false, but
        // shows no message.
        if (selectedTags!!.size < maximumTagCount) {
            if (!selectedTags!!.contains(tagName)) {
                selectedTagsTranslations!!.add(tagNameTranslation)
                selectedTags!!.add(tagName)
                // Analytics payload with a single entry mapping the tag name to 1.
                val tags = object : java.util.HashMap<String, Any>() {
                    init {
                        put(tagName, 1)
                    }
                }
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(tags, "DISCOVER", "tag_selected")
                JalnerelLog.d(TAG, "after selected tags with $selectedTags and $selectedTagsTranslations")
                return true
            }
        } else {
            val rootLayout: RelativeLayout = findViewById(R.id.rootLayout)
            val bar = Snackbar.make(
                    rootLayout,
                    String.format(getString(R.string.maximumTags), maximumTagCount), -1
            )
            val layout = bar.getView()
            val textView: TextView = layout.findViewById(R.id.snackbar_text)
            textView.setTextColor(resources.getColor(R.color.snackBarTextColor))
            bar.show()
        }
        JalnerelLog.d(TAG, "after selected tags with $selectedTags and $selectedTagsTranslations")
        return false
    }

    override fun tagGridCellUnselectedTag(tagName: String, tagNameTranslation: String): Boolean {
        // Returns true only when both removals succeed. Because && short-circuits, the translation
        // is left in place if the tag name was not in selectedTags.
        return selectedTags!!.remove(tagName) && selectedTagsTranslations!!.remove(tagNameTranslation)
    }

    //-----------------------------------------------
    // TagsAdapter
    //-----------------------------------------------
    private inner class TagsAdapter : SectionedRecyclerViewAdapter<SectionedViewHolder>() {
        //-----------------------------------------------
        // SectionedRecyclerViewAdapter
        //-----------------------------------------------
        override fun getSectionCount(): Int {
            // Each fetched category becomes one section, so there are zero sections before the
            // fetch succeeds.
            return tagCategoryList!!.size
        }

        override fun getItemCount(section: Int): Int {
            // tags!! throws if a category arrives without a tags list.
            return tagCategoryList!![section].tags!!.size
        }

        override fun onBindHeaderViewHolder(holder: SectionedViewHolder, section: Int, expanded: Boolean) {
            if (holder is TagGridHeaderCell) {
                holder.bindSelf(tagCategoryList!![section])
            }
        }

        /**
         * No footer content is bound for any section.
         */
        override fun onBindFooterViewHolder(holder: SectionedViewHolder, section: Int) {}
        override fun onBindViewHolder(
                holder: SectionedViewHolder,
                section: Int,
                relativePosition: Int,
                absolutePosition: Int
        ) {
            if (holder is TagGridCell) {
                val name: String = tagCategoryList!![section].tags!![relativePosition].name!!
                // Falls back to the untranslated name when localizedTags, its entry at this
                // position or that entry's name is null. An index past the end of localizedTags is
                // not caught.
                val localizedName: String = tagCategoryList!![section].localizedTags?.get(relativePosition)?.name ?: name
                // Selection is decided by tag name, not translation, so recycled cells always
                // reflect the current selectedTags.
                holder.bindSelf(name, localizedName, selectedTags!!.contains(name))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionedViewHolder {
            val holder: SectionedViewHolder
            // -2 is the section header view type
            if (viewType == -2) {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_tag_grid_header, parent, false)
                holder = TagGridHeaderCell(view)
            } else {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_tag_grid, parent, false)
                // The activity is passed as both the context and the delegate that receives select
                // and unselect calls.
                holder = TagGridCell(view, this@AddTagsActivity, this@AddTagsActivity)
            }
            return holder
        }
    }

    //-----------------------------------------------
    // Static
    //-----------------------------------------------
    companion object {
        //-----------------------------------------------
        // Public
        //-----------------------------------------------
        const val TAGS_ARRAY_LIST_EXTRA: String = "TAGS_ARRAY_LIST_EXTRA"
        /**
         * Key for the translations list, used both for input and for the result intent.
         */
        const val TAGS_TRANSLATION_ARRAY_LIST_EXTRA: String = "TAGS_TRANSLATION_ARRAY_LIST_EXTRA"
        /**
         * Key for the boolean that switches between search mode and add mode.
         */
        const val IS_SEARCHING_EXTRA: String = "IS_SEARCHING_EXTRA"
        /**
         * Log tag used for the JalnerelLog.d calls in this activity.
         */
        const val TAG: String = "AddTagsActivity"
    }
}
