package li.qubic.bpp9000

import android.content.Context
import android.graphics.Canvas

/**
 * Pluggable renderer that fills the round mining button while mining.
 *
 *  - [start] begins animating and calls [invalidate] on the owning view whenever a new frame
 *    should be drawn;
 *  - [draw] renders one frame into the button circle at center (cx,cy) with radius r;
 *  - [stop] ends the animation until the next [start].
 */
interface MiningVisual {
    /**
     * MiningButton passes its invalidate here. start may be called again after stop.
     */
    fun start(invalidate: () -> Unit)
    fun draw(cv: Canvas, cx: Float, cy: Float, r: Float, c: Context)
    /**
     * MiningButton calls this when mining stops, before swapping visuals and on detach.
     */
    fun stop()
}
