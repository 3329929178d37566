/*
 * A fragment that answers back presses by popping its FragmentNavigator. It returns false when it
 * has no navigator or nothing to pop, leaving the press to the caller.
 */
package app.ui.fragments;

import androidx.fragment.app.Fragment;

public class BackHandlingFragment extends Fragment {
	public FragmentNavigator navigator = null;

	public boolean handleBackPressed() {
		if (navigator != null) {
			if (!navigator.isBackStackEmpty()) {
				navigator.navigateBack();
				return true;
			}
		}
		return false;
	}
}
