/*
 * Supplies a RecyclerView with one ImageView per map icon from the given list, showing each icon's
 * drawable resource and passing taps to an optional listener. Item views are inflated from
 * map_icon_item and reused through IconViewHolder, and each bind replaces the click handler so
 * that a recycled view reports the icon it currently shows.
 */
package app.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.MapIconDrawer
import com.miberen.mapapp.R

class MapIconAdapter(private val context: Context, private val icons: List<MapIconDrawer.MapIcon>, private val listener: IconClickListener?) : RecyclerView.Adapter<MapIconAdapter.IconViewHolder>() {

    interface IconClickListener {
        fun onIconSelected(index: Int)
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageView: ImageView = itemView.findViewById(R.id.imageView)
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private fun handleIconClick(mapIcon: MapIconDrawer.MapIcon, view: View) {
        // Reports the icon's iconId, not its adapter position; when no listener was given, the tap
        // has no effect.
        listener?.onIconSelected(mapIcon.iconId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself; parent is
        // passed only so the layout params resolve.
        val view = inflater.inflate(R.layout.map_icon_item, parent, false)
        return IconViewHolder(view)
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val mi = icons[position]

        holder.imageView.setImageResource(mi.iconResId)

        holder.imageView.setOnClickListener { v ->
            handleIconClick(mi, v)
        }
    }
}
