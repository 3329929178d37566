/*
 * Shows a list of Plan entries, each with a title, description and price line. Each holder
 * forwards clicks and long clicks to the listener with its adapter position. getItem turns
 * positions back into plans and returns null for positions outside the list.
 */
package app.viewer.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.plan.Plan
import app.http.JsonListUtils
import app.ui.callbacks.ItemActionListener
import cloud.calderio.manager.android.R

class ProductAdapter(
    private val context: Context,
    private var items: List<Plan>,
    val listener: ItemActionListener?
) : RecyclerView.Adapter<ProductAdapter.ProductViewHolder>() {


    fun getItem(position: Int): Plan? {
        val count = itemCount
        if (position < 0 || count <= position) {
            return null
        } else {
            return items[position]
        }
    }


    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val item = getItem(position)

        // An out-of-range position blanks the title and description.
        if (item == null) {
            holder.titleView.text = ""
            holder.descView.text = ""

        } else {
            holder.titleView.text = item.title
            holder.descView.text = item.description

            // A null price shows an empty line. Otherwise the currency (empty when null) and the
            // formatted number fill the format_s_s string, and trim strips any whitespace left at
            // either end.
            val price: Double? = item.price
            holder.priceView.text = (if (price != null) String.format(context.getString(R.string.format_s_s), item.currency ?: "", JsonListUtils.formatNumber(price)).trim() else "")
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_product, parent, false)
        return ProductViewHolder(context, view)
    }


    override fun getItemCount():Int {
        return items.size
    }

    /**
     * Ids are position-based, so they move when the list shifts; positions outside the list give
     * -1.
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
     * Redraws every row after plans change, since this adapter sends no finer-grained
     * notifications.
     */
    fun update() {
        notifyDataSetChanged()
    }




    inner class ProductViewHolder(context: Context, view: View)
        : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        /**
         * The item layout's root must be a FrameLayout, or this cast throws.
         */
        val layout: FrameLayout = view as FrameLayout
        var titleView: TextView = view.findViewById(R.id.textTitle)
        var descView: TextView = view.findViewById(R.id.textDesc)
        var priceView: TextView = view.findViewById(R.id.textPrice)

        init {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }


        override fun onClick(v:View) {
            listener?.onItemClick(this@ProductAdapter, v, adapterPosition)
        }


        override fun onLongClick(view:View?):Boolean {
            return listener?.onItemLongClick(this@ProductAdapter, view, adapterPosition) ?: false
        }




        /**
         * Calls onItemTouch only on ACTION_DOWN and returns true for every event, so no event
         * passes on.
         */
        override fun onTouch(view:View?, event: MotionEvent?):Boolean {

            if (event != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
                listener?.onItemTouch(this@ProductAdapter, view, adapterPosition)
            }

            return true
        }
    }
}
