// Stand-in for the showcase library's GuideView (not served by Maven Central): a one-time hint laid
// over the activity's window, a box with a title and a text beside the target view. A touch closes
// it as its DismissType says; closing removes it and tells the GuideListener.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class GuideView extends FrameLayout {
    private final View target;
    private final DismissType dismissType;
    private final GuideListener listener;
    private final LinearLayout box;

    private GuideView(Context context, String title, String text, View target, int titleSize, int textSize,
                      DismissType dismissType, GuideListener listener) {
        super(context);
        this.target = target;
        this.dismissType = dismissType == null ? DismissType.targetView : dismissType;
        this.listener = listener;
        setBackgroundColor(0x99000000);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(24, 24, 24, 24);
        box.addView(label(context, title, titleSize, Color.BLACK));
        box.addView(label(context, text, textSize, Color.DKGRAY));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The box sits in the window's center wherever the target is, and the target gets no
        // highlight, unlike the library, which places the message beside the target and shows the
        // target through the dim layer.
        lp.gravity = Gravity.CENTER;
        addView(box, lp);
    }

    private static TextView label(Context context, String text, int size, int color) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(color);
        if (size > 0)
            tv.setTextSize(size);
        return tv;
    }

    public String getTitle() {
        return ((TextView) box.getChildAt(0)).getText().toString();
    }

    public View getTargetView() {
        return target;
    }

    public void show() {
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        if (listener != null)
            listener.onDismiss(target);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP)
            return true;
        Rect boxRect = new Rect();
        box.getHitRect(boxRect);
        boolean inBox = boxRect.contains((int) event.getX(), (int) event.getY());
        Rect targetRect = new Rect();
        boolean onTarget = target != null && target.getGlobalVisibleRect(targetRect)
                && targetRect.contains((int) event.getRawX(), (int) event.getRawY());
        if (dismissType == DismissType.anywhere
                || (dismissType == DismissType.outside && !inBox)
                || (dismissType == DismissType.targetView && onTarget))
            dismiss();
        return true;
    }

    public static class Builder {
        private final Context context;
        private String title, text;
        private View target;
        private int titleSize, textSize;
        private DismissType dismissType;
        private GuideListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTargetView(View target) {
            this.target = target;
            return this;
        }

        public Builder setContentTextSize(int size) {
            this.textSize = size;
            return this;
        }

        public Builder setTitleTextSize(int size) {
            this.titleSize = size;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, title, text, target, titleSize, textSize, dismissType, listener);
        }
    }
}
