// Stand-in for the top.defaults colour picker (top.defaults:colorpicker): a View to pick a colour (not served by the registries here).
// One area: hue from left (red) to right, lightness from top (white) through the pure hue (middle) to bottom (black).
// Touching it picks the colour under the finger; every pick, and setInitialColor, is reported to the subscribed observers.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private static final int[] HUES = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };

    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint huePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float hue = 0f;          // 0..360
    private float lightness = 1f;    // 1 = white (top) .. 0 = black (bottom)
    private int color = Color.WHITE;

    public ColorPickerView(Context context) { this(context, null); }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    public void subscribe(ColorObserver observer) {
        if (observer != null && !observers.contains(observer)) observers.add(observer);
    }

    /** Moves the picker to the colour given and reports it as not made by the user. */
    public void setInitialColor(int color) {
        float r = Color.red(color) / 255f, g = Color.green(color) / 255f, b = Color.blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        lightness = (max + min) / 2f;
        if (d > 0f) {
            float h = max == r ? ((g - b) / d) % 6f : max == g ? (b - r) / d + 2f : (r - g) / d + 4f;
            hue = (h * 60f + 360f) % 360f;
        }
        this.color = color;
        invalidate();
        emit(false);
    }

    /** The colour at the given hue and lightness, at full saturation. */
    private static int colorAt(float hue, float lightness) {
        float[] hsv = { hue, 1f, 1f };
        int pure = Color.HSVToColor(hsv);
        int edge = lightness >= 0.5f ? Color.WHITE : Color.BLACK;
        float t = lightness >= 0.5f ? (lightness - 0.5f) * 2f : (0.5f - lightness) * 2f; // share of the edge colour
        return Color.rgb(mix(Color.red(pure), Color.red(edge), t), mix(Color.green(pure), Color.green(edge), t),
                mix(Color.blue(pure), Color.blue(edge), t));
    }

    private static int mix(int from, int to, float t) { return Math.round(from + (to - from) * t); }

    private void emit(boolean fromUser) {
        for (ColorObserver o : new ArrayList<>(observers)) o.onColor(color, fromUser, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        shadePaint.setShader(new LinearGradient(0, 0, 0, h, new int[] { 0xFFFFFFFF, 0x00FFFFFF, 0x00000000, 0xFF000000 },
                new float[] { 0f, 0.5f, 0.5f, 1f }, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, h, huePaint);
        canvas.drawRect(0, 0, w, h, shadePaint);
        float x = hue / 360f * w, y = (1f - lightness) * h, r = 8f * getResources().getDisplayMetrics().density;
        markerPaint.setColor(lightness > 0.6f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, r, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0 || getHeight() == 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                hue = Math.max(0f, Math.min(1f, event.getX() / getWidth())) * 360f % 360f;
                lightness = 1f - Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                // Every colour picked here is at full saturation, unlike the library's picker,
                // whose wheel sets saturation by the distance from its centre.
                color = colorAt(hue, lightness);
                invalidate();
                emit(true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() { return super.performClick(); }
}
