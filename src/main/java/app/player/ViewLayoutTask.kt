/*
 * Gives the player's video view and overlay one size and offset, raising width and height to at
 * least 1 pixel.
 */
package app.player

import android.widget.FrameLayout

internal class ViewLayoutTask(
    val player: IxtavanPlayer,
    val width: Int,
    val height: Int,
    val leftMargin: Int,
    val topMargin: Int
) : Runnable {
    override fun run() {
        listOfNotNull(player.exoView, player.overlay).forEach { view ->
            val lp = view.layoutParams as FrameLayout.LayoutParams
            // A size of 0 or below becomes 1 pixel, e.g. width 0 gives 1.
            lp.width = width.coerceAtLeast(1)
            lp.height = height.coerceAtLeast(1)
            lp.leftMargin = leftMargin
            lp.topMargin = topMargin
            view.layoutParams = lp
        }
    }
}
