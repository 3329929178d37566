/*
 * Intro page that fills its title, description and icon from the fragment arguments. The keys for
 * these values come from string resources. The click handler is empty, and the handler field is
 * not used in the code shown.
 */
package app.ui.viewer

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ui.fragments.BackHandlingFragment
import app.ui.fragments.FragmentDelegate
import cloud.calderio.manager.android.R

class ViewerStart(fragment: BackHandlingFragment) : FragmentDelegate(fragment), View.OnClickListener {
    private var iconView: ImageView? = null
    private var titleView: TextView? = null
    private var descView: TextView? = null

    private val handler: Handler = Handler()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val v = inflater.inflate(R.layout.viewer_start, container, false)
        iconView = v.findViewById(R.id.imageIcon)
        titleView = v.findViewById(R.id.textTitle)
        descView = v.findViewById(R.id.textDesc)

        // Without arguments, the views keep whatever the layout defines.
        val bundle = fragment.arguments
        if (bundle != null) {
            titleView?.text = bundle.getString(getString(R.string.key_title))
            descView?.text = bundle.getString(getString(R.string.key_desc))
            // getInt returns 0 when the icon key is absent, and that 0 is passed to
            // setImageResource.
            iconView?.setImageResource(bundle.getInt(getString(R.string.key_icon)))
        }
        return v
    }
    override fun onClick(v: View) {
    }

    companion object {
        private val TAG = ViewerStart::class.java.simpleName
    }
}
