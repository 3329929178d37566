/*
 * Stacks BackHandlingFragments in one container through the FragmentManager back stack, mirrors
 * that stack in fragmentStack, and tells listeners which fragment was shown or hidden. navigateTo
 * adds a fragment and links it back to this navigator, so that fragment's handleBackPressed can
 * call navigateBack. navigateBack pops one entry and reports the new top, or the root fragment
 * once the stack is empty. The root fragment is never added by this class; it only appears in
 * notifications.
 */
package app.ui.fragments;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FragmentNavigator {
	public FragmentManager fragmentManager;
	public int containerId;
	public View containerView = null;

	public BackHandlingFragment currentFragment = null;
	public BackHandlingFragment rootFragment = null;
	public Vector<BackHandlingFragment> fragmentStack = new Vector<>();
	public List<NavigatorListener> listeners = new ArrayList<>();

	public BackHandlingFragment getCurrentFragment() {
		return currentFragment;
	}

	public BackHandlingFragment getRootFragment() {
		return rootFragment;
	}

	/**
	 * Returns the live Vector held in the field, so changes by callers alter the navigator's own
	 * stack.
	 */
	public Vector<BackHandlingFragment> getFragmentStack() {
		return fragmentStack;
	}

	public void addListener(NavigatorListener listener) {
		if (listeners != null) {
			listeners.add(listener);
		}
	}

	public interface NavigatorListener {
		void onFragmentShown(Fragment fragment);

		void onFragmentHidden(Fragment fragment);
	}

	public FragmentNavigator(Context context, BackHandlingFragment rootFragment, FragmentManager fragmentManager, View containerView, int containerId) {
		this.rootFragment = rootFragment;
		this.fragmentManager = fragmentManager;
		this.containerId = containerId;
		this.containerView = containerView;
	}

	/**
	 * Reads the FragmentManager's count; fragmentStack holds the same fragments.
	 */
	public boolean isBackStackEmpty() {
		return fragmentManager.getBackStackEntryCount() == 0;
	}

	public final void notifyFragmentShown(BackHandlingFragment f) {
		for (NavigatorListener l : listeners) {
			l.onFragmentShown(f);
		}
	}

	public final void notifyFragmentHidden(BackHandlingFragment f) {
		for (NavigatorListener l : listeners) {
			l.onFragmentHidden(f);
		}
	}

	public void navigateBack() {
		try {
			// The mirror stack changes only if a back-stack entry was actually popped. Exceptions
			// are printed and swallowed.
			boolean restored = fragmentManager.popBackStackImmediate();
			if (restored) {
				// The top fragment is gone; the one under it, or the root's own view, shows again.
				BackHandlingFragment hidden = fragmentStack.isEmpty() ? currentFragment : fragmentStack.remove(fragmentStack.size() - 1);
				// Example: with [A, B] stacked, B is reported hidden and A shown. With only [A], A
				// is hidden, currentFragment becomes null and the root is reported shown.
				currentFragment = fragmentStack.isEmpty() ? null : fragmentStack.lastElement();
				notifyFragmentHidden(hidden);
				notifyFragmentShown(currentFragment != null ? currentFragment : rootFragment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void navigateTo(BackHandlingFragment f) {
		// Linking the navigator lets f.handleBackPressed pop back to the previous fragment.
		f.navigator = this;

		if (containerView != null) {
			containerView.setVisibility(View.VISIBLE);
		}
		try {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(this.containerId, f);
			transaction.addToBackStack(null);
			// commit schedules the transaction, so the mirror stack and listeners update before
			// the fragment is actually added. If beginning or committing throws, the stack,
			// currentFragment and listeners stay unchanged.
			transaction.commit();
			fragmentStack.add(f);
			currentFragment = f;
			notifyFragmentShown(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
