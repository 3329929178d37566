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
import java.util.Locale;

public class PieChart extends View {
    private PieData data;
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private float rotationAngle = 270f;
    private boolean drawEntryLabels = true;
    private float holeRadius = 50f;             // percent of the pie's radius
    private float transparentCircleRadius = 55f; // percent of the pie's radius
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

    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; invalidate(); }

    public void setHoleRadius(float percent) { holeRadius = percent; invalidate(); }

    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; invalidate(); }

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
        float legendHeight = legend.isEnabled() ? dp(20f) : 0f;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom() - legendHeight;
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

        // The hole in its colour, and a half-transparent ring around it when that is wider.
        if (holeR > 0f && Color.alpha(holeColor) > 0) {
            slicePaint.setColor(holeColor);
            canvas.drawCircle(cx, cy, holeR, slicePaint);
        }
        float ringR = radius * transparentCircleRadius / 100f;
        if (ringR > holeR) {
            slicePaint.setColor(Color.argb(100, 255, 255, 255));
            path.reset();
            path.addCircle(cx, cy, ringR, Path.Direction.CW);
            path.addCircle(cx, cy, holeR, Path.Direction.CCW);
            canvas.drawPath(path, slicePaint);
        }

        // Values and entry labels at the middle of each slice's band.
        float labelR = holeR > 0f ? (radius + holeR) / 2f : radius * 0.6f;
        textPaint.setTextSize(dp(data.getValueTextSize()));
        angle = 0f;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sliceAngle = sum == 0f ? 0f : Math.abs(e.getValue()) / sum * 360f;
            double mid = Math.toRadians(rotationAngle + (angle + sliceAngle / 2f) * phaseY);
            angle += sliceAngle;
            float x = cx + (float) (labelR * Math.cos(mid)), y = cy + (float) (labelR * Math.sin(mid));
            if (Color.alpha(data.getValueTextColor()) > 0) {
                textPaint.setColor(data.getValueTextColor());
                canvas.drawText(String.format(Locale.US, "%.1f", e.getValue()), x, y, textPaint);
            }
            if (drawEntryLabels && e.getLabel() != null) {
                textPaint.setColor(Color.WHITE);
                canvas.drawText(e.getLabel(), x, y + textPaint.getTextSize(), textPaint);
            }
        }

        if (legend.isEnabled()) {
            float size = dp(8f), x = getPaddingLeft() + dp(4f), y = getHeight() - getPaddingBottom() - dp(6f);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(dp(10f));
            textPaint.setColor(Color.BLACK);
            for (int i = 0; i < entries.size(); i++) {
                slicePaint.setColor(set.getColor(i));
                canvas.drawRect(x, y - size, x + size, y, slicePaint);
                x += size + dp(3f);
                String label = entries.get(i).getLabel() != null ? entries.get(i).getLabel() : "";
                canvas.drawText(label, x, y, textPaint);
                x += textPaint.measureText(label) + dp(8f);
            }
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
        String text = description.getText();
        if (description.isEnabled() && text != null && !text.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(dp(8f));
            textPaint.setColor(Color.BLACK);
            canvas.drawText(text, getWidth() - getPaddingRight() - dp(5f), getHeight() - getPaddingBottom() - dp(5f), textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
