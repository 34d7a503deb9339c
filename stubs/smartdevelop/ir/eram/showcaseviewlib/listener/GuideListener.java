// Stand-in for the showcase library's GuideListener (not served by Maven Central).
package smartdevelop.ir.eram.showcaseviewlib.listener;

import android.view.View;

public interface GuideListener {
    void onDismiss(View view);
}
