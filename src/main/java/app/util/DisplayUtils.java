/*
 * Measures the device screen in pixels and returns it as a Rect whose origin is 0,0. It starts
 * from DisplayMetrics, then tries to replace those values with the full display size from Display
 * methods found by reflection. It tries getRawWidth and getRawHeight first, then getRealSize, and
 * keeps the metrics values if both fail. The result is swapped so the longer side is in right.
 */
package app.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {
	public static Rect getScreenSize(Context context) {
		Rect rect = new Rect();
		rect.left = 0;
		rect.top = 0;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		Display mDisplay = windowManager.getDefaultDisplay();
		rect.right = displaymetrics.widthPixels;
		rect.bottom = displaymetrics.heightPixels;

		try {
			// prefer the raw display size, looked up by reflection
			rect.right = (Integer) Display.class.getMethod("getRawWidth").invoke(mDisplay);
			rect.bottom = (Integer) Display.class.getMethod("getRawHeight").invoke(mDisplay);
		} catch (Exception ignored) {
			// Reached if either raw method is missing or fails. getRealSize then overwrites both
			// sides, so a raw width set alone does not remain.
			try {
				Point realSize = new Point();
				android.view.Display.class.getMethod("getRealSize", Point.class).invoke(mDisplay, realSize);
				rect.right = realSize.x;
				rect.bottom = realSize.y;
			} catch (Exception ignored2) {
			}
		}
		// always report landscape: the longer side as width
		int width = Math.max(rect.right, rect.bottom);
		// Example: a portrait reading of 1080x1920 returns right 1920 and bottom 1080.
		int height = Math.min(rect.right, rect.bottom);
		rect.right = width;
		rect.bottom = height;
		return rect;
	}
}
