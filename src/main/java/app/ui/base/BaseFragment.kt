/*
 * Fragment-level delegate for moving through the fragment navigator and showing a progress dialog.
 * initNavigator must run first, because navigateBack and goTo do nothing while the fragment's
 * navigator is null.
 */
package app.ui.base

import android.os.Bundle
import android.view.View
import app.dialog.ProgressDialog
import app.ui.fragments.BackHandlingFragment
import app.ui.fragments.FragmentDelegate
import app.ui.fragments.FragmentNavigator
import app.ui.proxy.ProxyFragment

open class BaseFragment(fragment: BackHandlingFragment) : FragmentDelegate(fragment) {
    private var dialog: ProgressDialog? = null

    protected fun navigateBack() {
        fragment.navigator?.navigateBack()
    }

    /**
     * The id and args are wrapped in a ProxyFragment, and that fragment is pushed onto the
     * navigator.
     */
    protected fun goTo(id: Int, args: Bundle? = null) {
        val fragment = ProxyFragment.newInstance(activity, id , args)
        this.fragment.navigator?.navigateTo(fragment)
    }

    /**
     * The reference is kept after dismissal. The next showLoading replaces it.
     */
    protected fun hideLoading() {
        dialog?.dismiss()
    }

    /**
     * Builds the navigator on the activity's fragment manager, with the container view found by
     * containerId in v, and registers the listener on it.
     */
    protected fun initNavigator(v: View, containerId: Int, listener: FragmentNavigator.NavigatorListener) {
        val fragDelegate = fragment
        fragDelegate.navigator = FragmentNavigator(activity, fragDelegate, activity.supportFragmentManager, v.findViewById(containerId), containerId)
        fragDelegate.navigator?.addListener(listener)

    }

    /**
     * Each call creates and shows a new dialog and overwrites the stored reference.
     */
    protected fun showLoading() {
        dialog = ProgressDialog.show(context, "", null)
        dialog?.show()
    }
}
