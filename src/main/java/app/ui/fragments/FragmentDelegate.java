/*
 * A companion for a BackHandlingFragment that carries the fragment's lifecycle, menu and result
 * callbacks as empty hooks for subclasses. It can hold its own Context, which getContextSafe
 * prefers over the fragment's. It reaches the host activity's BaseActivityDelegate when that
 * activity implements DelegateProvider. onBackPressed returns false, so by default it does not
 * consume the press.
 */
package app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.core.FeatureFlags;
import app.ui.callbacks.DelegateProvider;

public class FragmentDelegate {
	public Context context;
	public final BackHandlingFragment fragment;

	public void checkDebugFlag() {
		boolean activeDebug = FeatureFlags.enabled;
	}

	public FragmentDelegate(BackHandlingFragment f) {
		fragment = f;
	}

	/**
	 * Example: after setContext(c) this returns c. With no context set, it returns the fragment's,
	 * which is null while the fragment is detached.
	 */
	public Context getContextSafe() {
		if (context != null) {
			return context;
		}
		return fragment.getContext();
	}

	/**
	 * Returns null when the fragment has no activity or the activity is not a DelegateProvider.
	 */
	public BaseActivityDelegate getActivityDelegate() {
		FragmentActivity a = fragment.getActivity();
		if (a != null) {
			if (a instanceof DelegateProvider) {
				return ((DelegateProvider) a).getLifecycleDelegate();
			}
		}
		return null;
	}

	/**
	 * Reads only the stored context, not the fragment's. If none was set or the lookup throws, the
	 * exception is caught and an empty string is returned.
	 */
	public String getString(int resId) {
		String result = "";
		try {
			result = context.getString(resId);
		} catch (Exception e) {
			String msg = "ex:" + e.getMessage();
		}
		return result;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public FragmentActivity getActivity() {
		return fragment.getActivity();
	}

	/**
	 * throw null raises a NullPointerException, so any subclass that supplies a view must override
	 * this.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// not meant to be called on the base class
		throw null;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	public void onPrepareOptionsMenu(Menu menu) {

	}
	public void onAttach(Context context) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onPause() {
	}

	public void onDestroyView() {
	}

	public void onDestroy() {
	}

	public void onDetach() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public boolean onBackPressed() {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveState(Bundle outState) {
	}
}
