// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a pie/ring chart View that draws its data set's slices (not served by the registries here).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import java.util.List;

/**
 * No touch handling here: dragging does not turn the pie and tapping highlights no slice.
 * MPAndroidChart's PieChart does both by default.
 */
public class PieChart extends View {
    private PieData data;
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private float rotationAngle = 270f;
    private float holeRadius = 50f;             // percent of the pie's radius
    private int holeColor = Color.WHITE;
    private float phaseY = 1f;
    private ValueAnimator animator;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF outer = new RectF();
    private final RectF inner = new RectF();

    public PieChart(Context context) { this(context, null); }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        slicePaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public PieData getData() { return data; }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    public float getRotationAngle() { return rotationAngle; }

    /** Angle in degrees where the first slice starts (270 = top). */
    public void setRotationAngle(float angle) {
        rotationAngle = ((angle % 360f) + 360f) % 360f;
        invalidate();
    }

    /** Entry labels, values, legend and description are not drawn here: the dashboard turns them all off. */
    public void setDrawEntryLabels(boolean enabled) { }

    public void setHoleRadius(float percent) { holeRadius = percent; invalidate(); }

    /** The dashboard sets 0: no ring around the hole. */
    public void setTransparentCircleRadius(float percent) { }

    public void setHoleColor(int color) { holeColor = color; invalidate(); }

    /** Grows the slices from nothing to their full angle over the given time. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(a -> { phaseY = (Float) a.getAnimatedValue(); invalidate(); });
        phaseY = 0f;
        animator.start();
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieDataSet set = data != null ? data.getDataSet() : null;
        if (set == null || set.getEntries().isEmpty()) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(dp(12f));
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        List<PieEntry> entries = set.getEntries();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f - dp(set.getSelectionShift());
        if (radius <= 0f) return;
        float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
        float holeR = radius * holeRadius / 100f;
        outer.set(cx - radius, cy - radius, cx + radius, cy + radius);
        inner.set(cx - holeR, cy - holeR, cx + holeR, cy + holeR);

        float sum = set.getYValueSum();
        float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius);
        float angle = 0f;
        for (int i = 0; i < entries.size(); i++) {
            float sliceAngle = sum == 0f ? 0f : Math.abs(entries.get(i).getValue()) / sum * 360f;
            float sweep = (sliceAngle - (entries.size() > 1 ? gap : 0f)) * phaseY;
            float start = rotationAngle + angle * phaseY + (entries.size() > 1 ? gap / 2f : 0f);
            angle += sliceAngle;
            if (sweep <= 0f) continue;
            slicePaint.setColor(set.getColor(i));
            path.reset();
            if (sweep >= 360f) {
                path.addCircle(cx, cy, radius, Path.Direction.CW);
                if (holeR > 0f) path.addCircle(cx, cy, holeR, Path.Direction.CCW);
            } else if (holeR > 0f) {
                path.arcTo(outer, start, sweep, true);
                path.arcTo(inner, start + sweep, -sweep);
                path.close();
            } else {
                path.moveTo(cx, cy);
                path.arcTo(outer, start, sweep);
                path.close();
            }
            canvas.drawPath(path, slicePaint);
        }

        // The hole in its colour.
        if (holeR > 0f && Color.alpha(holeColor) > 0) {
            slicePaint.setColor(holeColor);
            canvas.drawCircle(cx, cy, holeR, slicePaint);
        }
    }
}
