/*
 * Computes a RecyclerView diff between the adapter's current animation list and a new one, then
 * installs the new list in the adapter and dispatches only the changed rows. Items match by name,
 * while contents match only when palette colours and names agree and neither side is the view
 * model's current or previously selected animation, so those rows always rebind. A null new list
 * counts as empty and removes every old row.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import androidx.recyclerview.widget.DiffUtil

import me.jalnerel.jalnerel.adapters.dashboard.DashboardAnimationAdapter
import me.jalnerel.jalnerel.models.Animation

/**
 * Diff updating for animation list.
 */
internal class AnimationDiffUpdate(
    private val viewModel: AnimationSelectorViewModel,
    private val mAnimationList: List<Animation>,
    private val newList: List<Animation>?,
    private val adapter: DashboardAnimationAdapter
) {
    fun update() {
        // calculateDiff runs synchronously on the calling thread, while the adapter still holds
        // the old list.
        val diffUtil = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return mAnimationList.size
            }

            override fun getNewListSize(): Int {
                return newList?.size ?: 0
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return mAnimationList[oldItemPosition].name ==
                        (newList?.get(newItemPosition)?.name ?: "")
            }

            // Example: old and new both hold A with equal colours; if A is the current animation,
            // this returns false and A is redrawn.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                if (newList == null) return false
                return newList[newItemPosition].palette?.colours ==
                        mAnimationList[oldItemPosition].palette?.colours &&
                        newList[newItemPosition].name ==
                        mAnimationList[oldItemPosition].name &&
                        viewModel.currentAnimation.value?.name !=
                        newList[newItemPosition].name &&
                        viewModel.currentAnimation.value?.name !=
                        mAnimationList[oldItemPosition].name &&
                        viewModel.oldAnimationName != newList[newItemPosition].name &&
                        viewModel.oldAnimationName != mAnimationList[oldItemPosition].name
            }
        })

        // Update the content.
        adapter.mAnimationList = newList
        // The list is assigned first, so rows rebound by this dispatch read the new items.
        diffUtil.dispatchUpdatesTo(adapter)
        adapter.isRefreshing = false
    }
}
