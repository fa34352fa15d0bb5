/*
 * Inflates layout see_all and passes its root and four child views to a private constructor, so
 * inflate is the only way to build one.
 */
package r2

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import midetia.underwaterwatchface.livefishwatchfaces.R

/**
 * The views of layout see_all.
 */
class SeeAllBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val logoMaker: TextView,
    val flAds: FrameLayout,
    val rvWatchFaces: RecyclerView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): SeeAllBinding {
            // Inflated with no parent, so the root's XML layout params are not applied and the
            // caller must attach root.
            val root = inflater.inflate(R.layout.see_all, null, false) as LinearLayout
            // requireViewById throws if an id is missing from the layout.
            return SeeAllBinding(
                root,
                root.requireViewById<Toolbar>(R.id.toolbar),
                root.requireViewById<TextView>(R.id.logo_maker),
                root.requireViewById<FrameLayout>(R.id.fl_ads),
                root.requireViewById<RecyclerView>(R.id.rv_watch_faces)
            )
        }
    }
}
