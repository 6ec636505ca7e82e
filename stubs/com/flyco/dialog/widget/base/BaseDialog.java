// Stand-in for FlycoDialog's BaseDialog (no registry serves FlycoDialog_Lib): an untitled
// android.app.Dialog showing the subclass's view, sized as a share of the screen, with optional
// show and dismiss animations.
package com.flyco.dialog.widget.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.flyco.animation.BaseAnimatorSet;

public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {

    protected Context mContext;
    private View dialogView;
    /** Share of the screen width or height; 0 wraps the content. */
    private float widthScale;
    private float heightScale;
    private boolean dimEnabled = true;
    private BaseAnimatorSet showAnim;
    private BaseAnimatorSet dismissAnim;
    private boolean dismissing;

    public BaseDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** Builds the dialog's view; called once, when the dialog is first shown. */
    public abstract View onCreateView();

    /** Called before each show, after the view is built. */
    public abstract void setUiBeforShow();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogView = onCreateView();
        setContentView(dialogView);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = widthScale > 0 ? (int) (dm.widthPixels * widthScale) : WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = heightScale > 0 ? (int) (dm.heightPixels * heightScale) : WindowManager.LayoutParams.WRAP_CONTENT;
        if (dimEnabled) {
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        } else {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        onLayoutWindow(lp);
        getWindow().setAttributes(lp);
        setUiBeforShow();
        if (showAnim != null) {
            showAnim.playOn(dialogView, null);
        }
    }

    /** Lets a subclass place the window before it is shown. */
    protected void onLayoutWindow(WindowManager.LayoutParams lp) {
    }

    protected View getDialogView() {
        return dialogView;
    }

    @Override
    public void dismiss() {
        if (dismissAnim == null || dismissing || !isShowing()) {
            super.dismiss();
            return;
        }
        dismissing = true;
        dismissAnim.playOn(dialogView, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dismissing = false;
                BaseDialog.super.dismiss();
                dialogView.setAlpha(1f);
                dialogView.setScaleX(1f);
                dialogView.setScaleY(1f);
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T widthScale(float widthScale) {
        this.widthScale = widthScale;
        return self();
    }

    public T heightScale(float heightScale) {
        this.heightScale = heightScale;
        return self();
    }

    public T dimEnabled(boolean dimEnabled) {
        this.dimEnabled = dimEnabled;
        return self();
    }

    public T showAnim(BaseAnimatorSet showAnim) {
        this.showAnim = showAnim;
        return self();
    }

    public T dismissAnim(BaseAnimatorSet dismissAnim) {
        this.dismissAnim = dismissAnim;
        return self();
    }

    protected int dp(float dp) {
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
