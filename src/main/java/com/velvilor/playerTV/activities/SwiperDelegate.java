package com.velvilor.playerTV.activities;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Turns a horizontal swipe on a view into an animated show or hide through the
 * VisibilityController. Thresholds are fixed from the display size at construction time.
 */
public class SwiperDelegate {

    private static final int ANIMATION_DURATION = 200;

    /**
     * Ratios relative to each screen dimension;
     */
    private static final float HORIZ_RATIO = 0.2f;   //percentage of the swipe lenght relative to the horizontal screen length
    private static final float VERT_RATIO = 0.15f;    //max percentage of the the swipe lenght relative to the vertical screen length

    private int HORIZONTAL_SIZE;
    private int VERTICAL_SIZE;

    private float HORIZONTAL_SWIPE_THRESHOLD;
    private float VERTICAL_SWIPE_THRESHOLD;

    private VisibilityController controller;
    private View view;
    private int xStart;
    private int yStart;

    public SwiperDelegate(Activity activity, View view, VisibilityController controller) {

        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        HORIZONTAL_SIZE = size.x;
        VERTICAL_SIZE = size.y;

        // On a 1920x1080 display a swipe needs more than 384 px of horizontal travel and less than
        // 162 px of vertical drift.
        HORIZONTAL_SWIPE_THRESHOLD = HORIZONTAL_SIZE * HORIZ_RATIO;
        VERTICAL_SWIPE_THRESHOLD = VERTICAL_SIZE * VERT_RATIO;

        setProperties(view, controller);
    }

    /**
     * Set properties at runtime.
     * @param view
     * @param controller
     */
    public void setProperties(View view, VisibilityController controller) {
        this.view = view;
        this.controller = controller;
    }

    /**
     * Delegates the touch event and discerns between horizontal swipes or clicks.
     * @param event
     * @return
     */
    public boolean delegate(MotionEvent event) {
        if (!controller.enabled()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The start point is kept until the next ACTION_DOWN. An ACTION_UP with no DOWN before
            // it is measured from the last stored point, which starts at 0,0.
            xStart = (int) event.getX();
            yStart = (int) event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            int xEnd = (int) event.getX();
            int yEnd = (int) event.getY();

            if (Math.abs(xEnd - xStart) > HORIZONTAL_SWIPE_THRESHOLD) {
                // A left-to-right swipe passes true and a right-to-left swipe passes false. Only
                // an accepted swipe consumes the event.
                if (Math.abs(yEnd - yStart) < VERTICAL_SWIPE_THRESHOLD) {
                    act(xEnd - xStart > 0, null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows or hides the player. The difference from <i>controller.show()</i>, <i>controller.hide()</i> is that
     * this supports player animation.
     * @param show
     * @param afterHide a {@link Runnable} to be run after the hide animation is ended.
     */
    public void act(final boolean show, final Runnable afterHide) {
        // The show flag only picks the slide direction. Whether the view is shown or hidden
        // depends on the current visibility.
        int direction = show ? 1 : -1;
        // Visibility is captured once, so both listener callbacks act on the state at the start of
        // the animation.
        final boolean showing = controller.isVisible();

        TranslateAnimation anim;
        if (showing) {
            // A visible view slides out from 0 to plus or minus the screen width. A hidden view
            // slides in from the opposite side to 0. There is never any vertical movement.
            anim = new TranslateAnimation(0, direction * HORIZONTAL_SIZE, 0, 0);
        } else {
            anim = new TranslateAnimation(direction * -HORIZONTAL_SIZE, 0, 0, 0);
        }

        anim.setDuration(ANIMATION_DURATION);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is shown at the start so the slide-in is visible, and hidden only at
                // the end so the slide-out is visible. afterHide runs only on the hide path.
                if (!showing) {
                    controller.show();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (showing) {
                    controller.hide();
                    if (afterHide != null) {
                        afterHide.run();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(anim);

    }
}
