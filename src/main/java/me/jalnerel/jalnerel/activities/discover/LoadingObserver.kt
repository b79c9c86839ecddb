/*
 * Refreshes the whole search list on every loading change, so placeholder rows appear or vanish;
 * it runs in the activity's scope, stopping at destroy.
 */
package me.jalnerel.jalnerel.activities.discover

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.R

class LoadingObserver(private val activity: DiscoverSearchActivity) : Observer<Boolean?> {

    override fun onChanged(isLoading: Boolean?) {
        activity.launch {
            activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }
    }
}
