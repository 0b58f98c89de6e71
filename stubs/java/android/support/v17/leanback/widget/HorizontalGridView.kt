// Stand-in for leanback-v17's HorizontalGridView, which no registry here serves: a support
// RecyclerView laid out in one horizontal row that keeps a selected position and scrolls to it.
package android.support.v17.leanback.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

class HorizontalGridView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    private var selected = 0

    /** The selected item; setting it (ignored outside the items) jumps there. */
    var selectedPosition: Int
        get() = selected
        set(position) {
            if (select(position))
                scrollToPosition(position)
        }

    /** Moves the selection to [position] (ignored outside the items) and scrolls smoothly to it. */
    fun setSelectedPositionSmooth(position: Int) {
        if (select(position))
            smoothScrollToPosition(position)
    }

    private fun select(position: Int): Boolean {
        if (position !in 0 until (adapter?.itemCount ?: 0))
            return false
        selected = position
        return true
    }
}
