/* Stand-in for the wearable support UI library (not to be had here): on a square screen the
 * box inset is the whole frame. */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BoxInsetLayout extends FrameLayout {
    public BoxInsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
