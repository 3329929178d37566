/*
 * Hosts a ProxyFragment that is picked by a proxy type taken from the launching intent.
 * showSelectorFragment reads the type, the selector string, the multiple flag and an optional data
 * bundle from the intent. It copies the selector and flag into that bundle and shows the fragment
 * in layoutContainer. The back button closes the controller.
 */
package app.controller.selector

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.ui.proxy.ProxyFragment
import app.ui.base.BaseController
import cloud.calderio.manager.android.R

class ControllerSelector(activity: AppCompatActivity) : BaseController(activity) {
  private var fragment : Fragment? = null

  override fun onCreate(savedInstanceState : Bundle?) {
    super.onCreate(savedInstanceState)
    activity.setContentView(R.layout.controller_selector)
    showSelectorFragment()
  }

  fun showSelectorFragment() {
    // The type falls back to 0 when the intent has no such extra.
    val type = activity.intent.getIntExtra(getString(R.string.key_proxy_type), 0)
    val selector = activity.intent.getStringExtra(activity.getString(R.string.key_proxy_selector))
    val multiple = activity.intent.getBooleanExtra(activity.getString(R.string.key_proxy_multiple), false)
    // When no data bundle was passed, a new empty one is used, so the selector and the multiple
    // flag still reach the fragment.
    val data = activity.intent.getBundleExtra(getString(R.string.key_proxy_data)) ?: Bundle()
    data.putString(activity.getString(R.string.key_proxy_selector), selector)
    data.putBoolean(activity.getString(R.string.key_proxy_multiple), multiple)

    fragment = ProxyFragment.newInstance(activity, type, data)
    val transaction = activity.supportFragmentManager.beginTransaction()
    // replace removes any fragment already in the container, so calling this again swaps the
    // fragment instead of stacking a second one.
    transaction.replace(R.id.layoutContainer, fragment!!)
    transaction.commit()
  }

  override fun onBackPressed(): Boolean {
    close()
    return false
  }
}
