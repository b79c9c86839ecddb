/*
 * Each edit cancels the pending wait and starts a new one in the owner's lifecycleScope, so only
 * the last edit of a burst reaches onChanged, carrying the Editable passed with that edit.
 */
package me.jalnerel.jalnerel.customui.text

import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Calls onChanged once typing has paused for DEBOUNCE_MS; the wait ends with the owner's lifecycle.
 */
class DebounceTextWatcher(private val owner: LifecycleOwner, private val onChanged: (Editable?) -> Unit) : TextWatcher {

    /**
     * The single pending wait. It is replaced on every edit, and it is null before the first one.
     */
    private var job: Job? = null

    override fun afterTextChanged(s: Editable?) {
        // Cancelling before relaunching is what merges edits: three keys typed 100 ms apart give
        // one call, 400 ms after the third key.
        job?.cancel()
        job = owner.lifecycleScope.launch {
            delay(DEBOUNCE_MS)
            onChanged(s)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    companion object {
        private const val DEBOUNCE_MS = 400L
    }
}
