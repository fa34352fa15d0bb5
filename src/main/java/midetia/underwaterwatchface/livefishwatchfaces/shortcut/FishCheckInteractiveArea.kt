/*
 * Holds one tap zone: its key, its centre and a square side that setTouchAreaPositions sets as
 * scale times areaSize.
 */
package midetia.underwaterwatchface.livefishwatchfaces.shortcut

import android.content.Context

class FishCheckInteractiveArea(context: Context, var mKeyValue: String) {
    var mTAreaW = 0f
    var mTAreaH = 0f
    var mPX = 0f
    var mPY = 0f
    val mTPosX = -1f
    val mTPosY = -1f
    fun setTouchAreaPositions(pdx: Float, pdy: Float, scale: Float, areaSize: Float) {
        mPX = pdx
        mPY = pdy
        mTAreaH = scale * areaSize
        mTAreaW = mTAreaH
    }
}
