/*
 * Implemented by activities that expose their BaseActivityDelegate to fragment delegates.
 */
package app.ui.callbacks;

import app.ui.fragments.BaseActivityDelegate;

public interface DelegateProvider {
	BaseActivityDelegate getLifecycleDelegate();
}
