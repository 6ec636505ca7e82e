// Stand-in for FlycoDialog's BasePopup (no registry serves FlycoDialog_Lib): a dialog placed next to
// an anchor view, below it (Gravity.BOTTOM) or above it (Gravity.TOP), moved by an offset in dp.
package com.flyco.dialog.widget.popup.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.flyco.dialog.widget.base.BaseDialog;

public abstract class BasePopup<T extends BasePopup<T>> extends BaseDialog<T> {

    private View anchorView;
    private float xOffset;
    private float yOffset;
    private int gravity = Gravity.BOTTOM;

    public BasePopup(Context context) {
        super(context);
    }

    public abstract View onCreatePopupView();

    @Override
    public View onCreateView() {
        return onCreatePopupView();
    }

    public T anchorView(View anchorView) {
        this.anchorView = anchorView;
        return self();
    }

    /** Offsets in dp from the anchor's left edge and from its bottom (or top) edge. */
    public T offset(float xOffset, float yOffset) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        return self();
    }

    public T gravity(int gravity) {
        this.gravity = gravity;
        return self();
    }

    @Override
    protected void onLayoutWindow(WindowManager.LayoutParams lp) {
        if (anchorView == null) {
            return;
        }
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        View view = getDialogView();
        view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int x = location[0] + dp(xOffset);
        lp.x = Math.max(0, Math.min(x, screenWidth - view.getMeasuredWidth()));
        if (gravity == Gravity.TOP) {
            lp.y = location[1] - view.getMeasuredHeight() + dp(yOffset);
        } else {
            lp.y = location[1] + anchorView.getHeight() + dp(yOffset);
        }
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    }
}
