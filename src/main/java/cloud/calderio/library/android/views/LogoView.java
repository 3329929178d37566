/*
 * A frame layout that inflates a logo layout holding a TV image and hour and minute images, and
 * spins the two hands with endless linear rotations about their centres. XML attributes set the
 * spin period, whether the TV image is hidden, and whether stopping hides the whole view.
 * startLogoAnimation makes the view visible and starts both rotations, and stop clears them. Any
 * visibility change away from visible also clears the rotations, while the animating flag changes
 * only in startLogoAnimation and stop.
 */
package cloud.calderio.library.android.views;

import app.core.ViewIds;
import cloud.calderio.manager.android.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Logo view whose hour and minute images rotate while the logo animation runs.
 */
public class LogoView extends FrameLayout {
    public View view;
    public final ImageView tvImage;
    public final ImageView hourImage;
    public final ImageView minuteImage;
    /**
     * Milliseconds for one full turn of the minute hand; the hour hand is given six times this.
     */
    public int speed = 1500;
    public boolean hideTV = false, hideOnStop;

    public LogoView(final Context context) {
        this(context, null);
    }

    public LogoView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogoView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs);
        isInEditMode();

        // Load attributes; with none (the one-argument constructor passes null) each takes its default.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LogoView);
        speed = a.getInteger(R.styleable.LogoView_speed, 1500);
        hideTV = a.getBoolean(R.styleable.LogoView_hideTV, false);
        // This default of true replaces the field's initial false, with or without attributes.
        hideOnStop = a.getBoolean(R.styleable.LogoView_hideOnStop, true);
        a.recycle();

        // Inflate the view from the layout resource
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout parameters come from the params built below when
        // the view is added.
        view = inflater.inflate(R.layout.content_logo_view, null);
        tvImage = view.findViewById(ViewIds.imageTV);
        hourImage = view.findViewById(ViewIds.imageHour);
        minuteImage = view.findViewById(ViewIds.imageMinute);

        // Add the inflated view to layout
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(view, params);

        // Applies the attribute value to the TV image, which must already have been looked up.
        setHideTV(hideTV);
    }

    public final RotateAnimation createRotateAnimation(final int duration) {
        // One full turn from 0 to 360 degrees, pivoting on the centre of the image it runs on.
        final RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(duration);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        return rotateAnimation;
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean animating;

    public void clearAnimations() {
        hourImage.clearAnimation();
        minuteImage.clearAnimation();
    }

    public void startLogoAnimation() {
        animating = true;

        setVisibility(VISIBLE);
        // A zero period would make zero-length rotations; it falls back to the default.
        if (speed == 0)
            speed = 1500;

        // the hour hand turns six times slower than the minute hand
        hourImage.clearAnimation();
        // With the default 1500 the minute hand turns once per 1.5 s and the hour hand once per 9
        // s; clearing first replaces any rotation already running.
        hourImage.startAnimation(createRotateAnimation(speed * 6));
        minuteImage.clearAnimation();
        minuteImage.startAnimation(createRotateAnimation(speed));
    }


    public void stop() {
        animating = false;
        clearAnimations();
        if (hideOnStop)
            setVisibility(GONE);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setHideTV(boolean hideTV) {
        this.hideTV = hideTV;
        tvImage.setVisibility(hideTV ? GONE : VISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Runs for stop's GONE as well as any outside call, so a hidden logo never keeps spinning.
        if (visibility != VISIBLE)
            clearAnimations();
    }
}
