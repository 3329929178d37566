/*
 * Feeds a RecyclerView the rows of an about screen: three sections of headers, detail rows and
 * spacers, all built from string resources. The constructor leaves the list empty, so
 * populateItems must run before anything shows; it then notifies the view. getItemViewType turns
 * each row's type into a code, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills text by holder class. Only detail rows take clicks, which go to the
 * optional listener along with this adapter and the row position.
 */
package app.ui.about

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.session.ScreenTimeManager
import app.ui.about.model.AboutItem
import app.ui.callbacks.ItemActionListener
import app.util2.AppUtils
import androidx.recyclerview.widget.RecyclerView
import cloud.calderio.manager.android.R

class AboutAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private val context : Context
    /**
     * Rows in display order, rebuilt from scratch by each populateItems call.
     */
    private val items: MutableList<AboutItem> = ArrayList()
    /**
     * When null, clicks on detail rows are silently dropped.
     */
    private val listener: ItemActionListener?

    // constructor
    constructor(context: Context, listener: ItemActionListener?) : super() {
        this.context = context
        this.listener = listener
    }

    // accessors
    fun getItem(position: Int) : AboutItem? {
        // Out-of-range positions give null instead of throwing, and onBindViewHolder shows blank
        // text for them.
        return if(position >= 0 && position < items.size) {
            items[position]
        } else {
            null
        }
    }

    // methods
    fun populateItems() {
        // Clearing first lets repeated calls rebuild the list without duplicating rows.
        items.clear()

        // create the first section
        items.add(AboutItem(AboutItem.AboutItemType.Header, context.getString(R.string.info)))
        items.add(AboutItem(AboutItem.AboutItemType.Intro, context.getString(R.string.intro), context.getString(R.string.app_walkthrough)))
        items.add(AboutItem(AboutItem.AboutItemType.Website, context.getString(R.string.website), context.getString(R.string.app_website).replace("https://", "")))
        items.add(AboutItem(AboutItem.AboutItemType.Version, context.getString(R.string.version), AppUtils.getVersionName(context)))
        items.add(AboutItem(AboutItem.AboutItemType.StoreRate, context.getString(R.string.rate_app), context.getString(R.string.rate_play_store)))
        items.add(AboutItem(AboutItem.AboutItemType.StoreMore, context.getString(R.string.more_apps), context.getString(R.string.more_by_miciniti)))
        // Spacers carry an empty title and map to view type 2, so no text is ever bound to them.
        items.add(AboutItem(AboutItem.AboutItemType.Spacer, ""))

        // create the second section
        items.add(AboutItem(AboutItem.AboutItemType.Header, context.getString(R.string.connect_with)))
        items.add(AboutItem(AboutItem.AboutItemType.SocialFacebook, context.getString(R.string.facebook), context.getString(R.string.fb)))
        items.add(AboutItem(AboutItem.AboutItemType.SocialInstagram, context.getString(R.string.instagram), context.getString(R.string.ig)))
        items.add(AboutItem(AboutItem.AboutItemType.SocialTwitter, context.getString(R.string.twitter), context.getString(R.string.tw)))
        items.add(AboutItem(AboutItem.AboutItemType.SocialTell, context.getString(R.string.tell_a_friend), context.getString(R.string.tell_about_screentime)))

        // create the third section
        items.add(AboutItem(AboutItem.AboutItemType.Header, context.getString(R.string.contact_us)))
        items.add(AboutItem(AboutItem.AboutItemType.ContactSupport, context.getString(R.string.support), context.getString(R.string.app_email)))
        items.add(AboutItem(AboutItem.AboutItemType.ContactPublisher, context.getString(R.string.publisher), context.getString(R.string.publisher_url).replace("https://", "")))
        items.add(AboutItem(AboutItem.AboutItemType.Spacer, ""))

        // refresh data
        this.notifyDataSetChanged()
    }

    // item methods
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The position itself serves as the id, so an id follows the slot rather than the row's
     * content.
     */
    override fun getItemId(position: Int): Long {
        return if(position >= 0 && position < items.size) {
            position.toLong()
        } else {
            RecyclerView.NO_ID
        }
    }

    /**
     * These codes are shared with onCreateViewHolder: 1 for headers, 2 for spacers, and 0 for
     * every other row type and for out-of-range positions.
     */
    override fun getItemViewType(position: Int): Int {
        if(position >= 0 && position < items.size) {
            when (items[position].type) {
                AboutItem.AboutItemType.Header -> return 1
                AboutItem.AboutItemType.Spacer -> return 2
                else -> { }
            }
        }

        // default
        return 0
    }

    override fun onBindViewHolder(hldr: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)

        // Spacer rows have nothing to bind.
        if(hldr is SpacerViewHolder) {

        } else if(hldr is HeaderViewHolder) {
            if(item == null) {
                hldr.titleView.text = ""
            } else {
                hldr.titleView.text = item.title
            }

        } else {
            // Any holder that is neither spacer nor header is cast to ItemViewHolder; this holds
            // because onCreateViewHolder builds only these three classes.
            val itemHolder = hldr as ItemViewHolder
            if (item == null) {
                itemHolder.titleView.text = ""
                itemHolder.descView.text = ""
            } else {
                itemHolder.titleView.text = item.title
                itemHolder.descView.text = item.description
            }
        }
    }

    /**
     * Detail row with a title and a description; it listens for clicks on its whole root view.
     */
    inner class ItemViewHolder(context: Context, view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        // fields
        internal var layout = view.findViewById(R.id.layoutRow) as LinearLayout
        internal var titleView = view.findViewById(R.id.textTitle) as TextView
        internal var descView = view.findViewById(R.id.textDesc) as TextView



        // methods
        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed
            // or before a data change is laid out, and the listener receives that value unchanged.
            listener?.onItemClick(this@AboutAdapter, v, this.adapterPosition)
        }
    }

    /**
     * Section heading row that shows only a title and takes no clicks.
     */
    inner class HeaderViewHolder(context: Context, view: View) : RecyclerView.ViewHolder(view) {

        // fields
        internal var layout = view.findViewById(R.id.layoutRow) as LinearLayout
        internal var titleView = view.findViewById(R.id.textTitle) as TextView

        // methods
        init {

        }
    }

    /**
     * The view is force-unwrapped, so constructing with a null view throws at once.
     */
    inner class SpacerViewHolder(context: Context?, view: View?) : RecyclerView.ViewHolder(view!!) {

        init {

        }
    }

    /**
     * Passing attachToRoot as false lets RecyclerView attach each row itself while the parent
     * still supplies layout params. Any viewType other than 1 or 2 gets the detail-row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // create a new view by inflating the row layout
        return if(viewType == 2) {
            val view = LayoutInflater.from(context).inflate(R.layout.adapter_about_space, parent, false)
            SpacerViewHolder(context, view)
        } else if(viewType == 1) {
            val view = LayoutInflater.from(context).inflate(R.layout.adapter_about_head, parent, false)
            HeaderViewHolder(context, view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.adapter_about_item, parent, false)
            ItemViewHolder(context, view)
        }
    }

}
