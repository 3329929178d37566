/*
 * Hosts a FragmentDelegate fetched from ScreenTimeManager in onAttach and forwards lifecycle,
 * menu, back and activity-result callbacks to it, so the delegate supplies the view and behaviour.
 * Most callbacks run the base class first and then the delegate, while the two menu callbacks run
 * the delegate first. Activity results that reach the navigator's root fragment are also passed on
 * to the fragments in its stack. newInstance stores the proxy type in the arguments bundle under a
 * key read from string resources.
 */
package app.ui.proxy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.session.ScreenTimeManager
import app.ui.fragments.BackHandlingFragment
import app.ui.fragments.FragmentDelegate
import cloud.calderio.manager.android.R

class ProxyFragment : BackHandlingFragment() {

    /**
     * Stays null until onAttach, so callbacks before that reach no delegate.
     */
    var presenter: FragmentDelegate? = null

    /**
     * Returns true when the presenter consumes back, otherwise defers to the base class.
     */
    override fun handleBackPressed(): Boolean {
        presenter?.let {
            // The delegate returns true when it consumed back; otherwise the base class decides.
            val proxyFragmentBackPressed = !it.onBackPressed()
            return if (proxyFragmentBackPressed) {
                super.handleBackPressed()
            } else {
                true
            }
        } ?: return super.handleBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data)

        navigator?.let {

            // Only the root fragment fans results out, so fragments that are not the navigator's
            // root don't forward them again.
            if (it.rootFragment == this) {
                // forward on to current child fragment
                it.currentFragment?.onActivityResult(requestCode, resultCode, data)
                // forward on to the rest of the fragment stack
                for (fragment in it.fragmentStack) {
                    // The identity check skips the current fragment, which already got the result
                    // just above, so this method does not deliver it to that fragment twice.
                    if (fragment != null
                        && fragment !== it.currentFragment
                    ) {
                        fragment.onActivityResult(requestCode, resultCode, data)
                    }
                }
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The delegate is assigned here, before onCreate and onCreateView use it, and gets its
        // context before its own onAttach runs.
        presenter = ScreenTimeManager.delegateFor(this)
        presenter?.setContext(context)
        presenter?.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter?.onCreate(savedInstanceState)
    }

    // The presenter's save hook writes into the bundle that onCreate later hands back.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.onSaveState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        presenter?.onCreateOptionsMenu(menu, inflater)
        super.onCreateOptionsMenu(menu,inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a delegate this returns null and the fragment has no view.
        return presenter?.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        presenter?.onDetach()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        presenter?.onPrepareOptionsMenu(menu)
        super.onPrepareOptionsMenu(menu)

    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }




    // The type is only carried in the arguments bundle
    fun setProxyType(type: Int) {
    }

    companion object {
        fun newInstance(
            context: Context,
            type: Int,
            bundle: Bundle?
        ): ProxyFragment {
            val pBundle = bundle ?: Bundle()
            // A bundle passed by the caller is changed in place, and readers must use the same
            // string resource as the key.
            pBundle.putInt(context.getString(R.string.key_proxy), type)
            val proxyFrag = ProxyFragment()
            proxyFrag.arguments = pBundle
            proxyFrag.setProxyType(type)
            return proxyFrag

        }
    }
}
