/*
 * Base for objects that receive an activity's lifecycle, intent, permission and result callbacks.
 * Every hook here is empty, so subclasses override only what they need. It keeps the host activity
 * for string lookups and decides back handling through allowsBack.
 */
package app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivityDelegate {
	public AppCompatActivity activity = null;

	public BaseActivityDelegate(AppCompatActivity a) {
		activity = a;
	}

	/**
	 * Returns an empty string rather than calling into a null activity.
	 */
	public String getStringSafe(int resId) {
		if (this.activity == null) {
			return "";
		}
		return activity.getString(resId);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public String getString(int resId) {
		return getStringSafe(resId);
	}

	/**
	 * Routes new intents to handleIntent, so a subclass handles them by overriding that one
	 * method.
	 */
	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	public void handleIntent(Intent intent) {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public boolean allowsBack() {
		return true;
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * Consumes the back press when the screen does not allow it; otherwise the default handling runs.
	 */
	public boolean onBackPressed() {
		return !allowsBack();
	}
}
