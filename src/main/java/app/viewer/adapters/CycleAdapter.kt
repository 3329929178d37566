/*
 * Shows a list of PlanSummary entries in a grid. onBindViewHolder draws each entry's title, a
 * check mark for active ones and alternating side margins. toggleItem changes the active flags,
 * leaving at most one entry active, and redraws the whole list. Each holder forwards clicks and
 * long clicks to the listener with its adapter position, and the listener maps positions back to
 * entries with getItem.
 */
package app.viewer.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.plan.PlanSummary
import app.ui.callbacks.ItemActionListener
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import kotlin.math.roundToInt

class CycleAdapter(
    private val context: Context,
    private var items: List<PlanSummary>,
    val listener: ItemActionListener?
) : RecyclerView.Adapter<CycleAdapter.CycleViewHolder>() {


    /**
     * Returns null instead of throwing for any position outside 0 until itemCount. For example, it
     * returns null for -1 from a holder that is no longer bound.
     */
    fun getItem(position: Int): PlanSummary? {
        val count = itemCount
        if (position < 0 || count <= position) {
            return null
        } else {
            return items[position]
        }
    }


    override fun onBindViewHolder(holder: CycleViewHolder, position: Int) {
        val item = getItem(position)

        if (item == null) {
            holder.titleView.text = ""

        } else {
            holder.titleView.text = item.title
            holder.checkImage.visibility = if (item.active) View.VISIBLE else View.INVISIBLE


            // Even positions get the gap on the right, odd ones on the left
            val isEven = position % 2 == 0
            val marginLeft = if (isEven) 0 else 10
            val marginRight = if (isEven) 10 else 0

            // Margins are given in dp and converted to rounded pixels. For example, position 3 is
            // odd, so it gets 10 dp on the left and 0 on the right.
            val dpLeft = DialogHelper.dpToPx(marginLeft.toFloat()).roundToInt()
            val dpRight = DialogHelper.dpToPx(marginRight.toFloat()).roundToInt()

            // The cast needs the RecyclerView to use a GridLayoutManager; params from any other
            // layout manager throw ClassCastException here.
            val layoutParams = holder.container.layoutParams as GridLayoutManager.LayoutParams


            layoutParams.leftMargin = dpLeft
            layoutParams.rightMargin = dpRight
            holder.container.layoutParams = layoutParams
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CycleViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_cycle, parent, false)
        return CycleViewHolder(context, view)
    }


    override fun getItemCount():Int {
        return items.size
    }

    /**
     * Ids follow positions, so an entry's id changes when items before it are added or removed.
     * Out-of-range positions give -1.
     */
    override fun getItemId(position: Int):Long {
        val count = itemCount
        if (position < 0 || count <= position) {
            return -1L
        } else {
            return position.toLong()
        }
    }




    /**
     * Flips the given entry and clears every other one. With A active, toggling B leaves only B
     * active, and toggling B again leaves none active. Other entries are matched with !=, so an
     * entry equal to item keeps its flag.
     */
    fun toggleItem(item: PlanSummary) {
        item.active = !item.active
        for (subItem in items) {
            if (subItem != item) {
                subItem.active = false
            }
        }
        update()
    }


    fun update() {
        notifyDataSetChanged()
    }




    inner class CycleViewHolder(context: Context, view: View)
        : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        /**
         * The item layout's root must be a FrameLayout, or this cast throws.
         */
        var container: FrameLayout = view as FrameLayout
        var titleView: TextView = view.findViewById(R.id.textTitle)
        var checkImage: ImageView = view.findViewById(R.id.imageCheck)

        init {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }


        override fun onClick(v:View) {
            listener?.onItemClick(this@CycleAdapter, v, adapterPosition)
        }


        /**
         * Without a listener, the long click is not consumed.
         */
        override fun onLongClick(view:View?):Boolean {
            return listener?.onItemLongClick(this@CycleAdapter, view, adapterPosition) ?: false
        }




        /**
         * Passes only ACTION_DOWN to the listener, yet returns true for every event, including a
         * null one.
         */
        override fun onTouch(view:View?, event: MotionEvent?):Boolean {

            if (event == null) {
                return true
            }
            if (event.actionMasked != MotionEvent.ACTION_DOWN) {
                return true
            }

            listener?.onItemTouch(this@CycleAdapter, view, adapterPosition)

            return true
        }
    }
}
