package me.jalnerel.jalnerel.homes.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.Helpers

/**
 * Spaces the home cards apart, with a top gap before the first one.
 */
class HomeItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = Helpers.dpToPx(8)
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space
        }
        outRect.bottom = space
    }
}
