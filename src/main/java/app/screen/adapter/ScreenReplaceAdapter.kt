/*
 * Shows a fixed list of SectionItem entries as grid cells with a title and description, mirroring
 * the side margins between even and odd positions. Clicks and long clicks on a cell go to the
 * optional listener with the holder's adapter position, which getItem turns back into an item or
 * null.
 */
package app.screen.adapter

import app.device.status.SectionItem

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.callbacks.ItemActionListener
import app.util2.DialogHelper

import cloud.calderio.manager.android.R

import kotlin.math.roundToInt

/**
 * The items list is not copied, so positions and ids follow whatever list the caller passed.
 */
class ScreenReplaceAdapter(private val context: Context, private var items: List<SectionItem>, val listener: ItemActionListener?): RecyclerView.Adapter<ScreenReplaceAdapter.ReplaceHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Ids equal positions; out-of-range positions give -1.
     */
    override fun getItemId(pos: Int): Long {
        if (pos < 0 || itemCount <= pos) {
            return -1L
        }
        return pos.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): ReplaceHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_screens_replace, parent, false)
        return ReplaceHolder(context, view)
    }

    override fun onBindViewHolder(holder: ReplaceHolder, pos: Int) {
        val item = getItem(pos)

        // A missing item blanks the text and the type image; a present item sets only the title
        // and description.
        if (item == null) {
            holder.titleView.text = ""
            holder.descView.text = ""
            holder.typeView.setImageBitmap(null)
            return
        }

        holder.titleView.text = item.getTitle(context)
        holder.descView.text = item.description

        // Even positions get 25dp on the left and 5dp on the right, odd ones the reverse.
        // layoutMain must be the cell's root, since only a direct child of the RecyclerView
        // carries GridLayoutManager.LayoutParams.
        val isLeft = pos % 2 == 0
        val left = DialogHelper.dpToPx(25f).roundToInt()
        val right = DialogHelper.dpToPx(5f).roundToInt()

        // update subtitle rows margins from left to right and vice versa
        val layoutParams = holder.mainLayout.layoutParams as GridLayoutManager.LayoutParams
        layoutParams.leftMargin = if (isLeft) left else right
        layoutParams.rightMargin = if (isLeft) right else left
        holder.mainLayout.layoutParams = layoutParams
    }

    fun getItem(pos: Int): SectionItem? {
        return if (pos < 0 || itemCount <= pos) null else items[pos]
    }

    inner class ReplaceHolder(context: Context, view: View): RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        var mainLayout: FrameLayout
        var titleView: TextView
        var descView: TextView
        var typeView: ImageView

        init {
            mainLayout = view.findViewById(R.id.layoutMain)
            titleView = view.findViewById(R.id.textTitle)
            descView = view.findViewById(R.id.textDesc)
            typeView = view.findViewById(R.id.imageType)
            val row = view.findViewById<LinearLayout>(R.id.layoutRow)
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            listener?.onItemClick(this@ScreenReplaceAdapter, v, adapterPosition)
        }
        /**
         * Without a listener this returns false, which leaves the long press unconsumed.
         */
        override fun onLongClick(view: View?): Boolean {
            return listener?.onItemLongClick(this@ScreenReplaceAdapter, view, adapterPosition) ?: false
        }
    }
}
