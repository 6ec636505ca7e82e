package com.pelnemex.mvpframe.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * View helpers of the delegates and widgets.
 */
public class ViewUtils {

    /**
     * Detaches the view from its parent, if it has one, so it can be added elsewhere.
     */
    public static void removeFromParent(View view) {
        // A null parent fails instanceof too, so a detached view is left as is.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Measures the view unconstrained, so getMeasuredWidth/Height give its wanted size before
     * layout.
     */
    public static void measureView(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds positive values to the nearest: 3 dp at density 1.5 is 4.5, giving 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
