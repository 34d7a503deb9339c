package com.r0adkll.slidr;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Slidr library (com.r0adkll.slidr, not served by Maven Central): attach(Activity)
 * lets a left-to-right swipe drag the screen aside and close the activity, which is all the app
 * uses. Written from the app's calls, not from the library's code.
 */
public class Slidr {
    /** Share of the width a swipe must pass to close the activity. */
    private static final float CLOSE_SHARE = 0.4f;

    /**
     * Returns nothing, unlike Slidr, whose attach returns a SlidrInterface that can lock and
     * unlock the swipe.
     */
    public static void attach(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        if (content == null || content instanceof SlideLayout)
            return;
        decor.removeView(content);
        SlideLayout slide = new SlideLayout(activity);
        slide.addView(content);
        decor.addView(slide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Moves its child with a horizontal drag and finishes the activity past CLOSE_SHARE. */
    static class SlideLayout extends FrameLayout {
        private final Activity activity;
        private final int touchSlop;
        private float downX, downY;
        private boolean dragging;

        SlideLayout(Activity activity) {
            super(activity);
            this.activity = activity;
            touchSlop = ViewConfiguration.get((Context) activity).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX;
                    dragging = dx > touchSlop && dx > Math.abs(ev.getY() - downY);
                    break;
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            View child = getChildAt(0);
            float dx = Math.max(0, ev.getX() - downX);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    child.setTranslationX(dx);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Only the drag distance decides here, while Slidr also closes on a fast
                    // enough fling.
                    if (dx > getWidth() * CLOSE_SHARE)
                        activity.finish();
                    else
                        child.setTranslationX(0);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    child.setTranslationX(0);
                    return true;
            }
            return super.onTouchEvent(ev);
        }
    }
}
