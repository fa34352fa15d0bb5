/*
 * Lists faces by URL in a RecyclerView, one TextView row each, labelled with
 * FolderUtils.getFolderName of its URL. The selected row is marked through isSelected and a blue
 * background. A tap hands the row's position to onSelect, and the caller moves the highlight with
 * setSelectedPosition.
 */
package p2

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import d8.FolderUtils
import midetia.underwaterwatchface.livefishwatchfaces.R

/**
 * One row a face, showing its folder name; the selected row has a highlighted background.
 */
class WatchFaceAdapter(
    private val context: Context,
    private var selectedPos: Int,
    var urls: ArrayList<String>,
    private val onSelect: (Int) -> Unit
) : RecyclerView.Adapter<WatchFaceAdapter.Holder>() {

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_watch_face, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = FolderUtils.getFolderName(context, urls[position])
        holder.name.isSelected = position == selectedPos
        holder.name.setBackgroundColor(if (position == selectedPos) Color.parseColor("#1E5FA8") else Color.TRANSPARENT)
        /**
         * bindingAdapterPosition is read when the click happens, so a row that has moved since it
         * was bound still reports its current index.
         */
        holder.name.setOnClickListener { onSelect(holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = urls.size

    fun setSelectedPosition(position: Int) {
        val previous = selectedPos
        selectedPos = position
        // Both the old and the new row are rebound, so the highlight leaves one and appears on the
        // other.
        notifyItemChanged(previous)
        notifyItemChanged(position)
    }
}
