package com.r0adkll.slidr;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Slidr library (com.r0adkll:slidr, not served by Maven Central): attach(activity)
 * lets a swipe from the screen's left edge to the right close the activity.
 */
public class Slidr {
    private static final float EDGE = 0.1f, DISTANCE = 0.4f;

    public static void attach(final Activity activity) {
        final View content = ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
        if (content == null)
            return;
        final float[] start = {-1};
        content.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    start[0] = e.getX() < v.getWidth() * EDGE ? e.getX() : -1;
                    break;
                case MotionEvent.ACTION_UP:
                    if (start[0] >= 0 && e.getX() - start[0] > v.getWidth() * DISTANCE)
                        activity.finish();
                    start[0] = -1;
                    break;
            }
            return false;
        });
    }
}
