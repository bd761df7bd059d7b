/* Stand-in for the wearable support UI library (not to be had here): a frame that inflates the
 * layout its rectLayout attribute names once it is attached, then tells its listener. */
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int rectLayout;
    private OnLayoutInflatedListener listener;
    private boolean inflated;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        int attr = context.getResources().getIdentifier("rectLayout", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr});
        rectLayout = a.getResourceId(0, 0);
        a.recycle();
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
        if (inflated) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!inflated) {
            LayoutInflater.from(getContext()).inflate(rectLayout, this, true);
            inflated = true;
            if (listener != null) {
                listener.onLayoutInflated(this);
            }
        }
    }
}
