// Stand-in for FlycoDialog's NormalDialog (no registry serves FlycoDialog_Lib): an alert with an
// optional title, a message and one to three buttons, its views built in code.
package com.flyco.dialog.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.base.BaseDialog;

public class NormalDialog extends BaseDialog<NormalDialog> {

    private TextView titleView;
    private TextView contentView;
    private TextView[] buttons;
    private LinearLayout root;

    private boolean titleShow = true;
    private int bgColor = Color.WHITE;
    private float cornerRadius = 3;
    private String content;
    private int contentGravity = Gravity.CENTER_VERTICAL;
    private int btnNum = 2;
    private String[] btnTexts = new String[0];
    private int[] btnTextColors = new int[0];
    private float[] btnTextSizes = new float[0];
    private OnBtnClickL[] btnListeners = new OnBtnClickL[0];

    public NormalDialog(Context context) {
        super(context);
    }

    @Override
    public View onCreateView() {
        root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(mContext);
        titleView.setPadding(dp(20), dp(15), dp(20), 0);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.BLACK);
        root.addView(titleView);
        contentView = new TextView(mContext);
        contentView.setPadding(dp(20), dp(20), dp(20), dp(20));
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentView.setTextColor(Color.DKGRAY);
        root.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout buttonRow = new LinearLayout(mContext);
        buttons = new TextView[3];
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            buttons[i] = new TextView(mContext);
            buttons[i].setGravity(Gravity.CENTER);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index < btnListeners.length && btnListeners[index] != null) {
                        btnListeners[index].onBtnClick();
                    } else {
                        dismiss();
                    }
                }
            });
            buttonRow.addView(buttons[i], new LinearLayout.LayoutParams(0, dp(45), 1));
        }
        root.addView(buttonRow);
        return root;
    }

    @Override
    public void setUiBeforShow() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(dp(cornerRadius));
        root.setBackground(bg);
        titleView.setVisibility(titleShow ? View.VISIBLE : View.GONE);
        contentView.setText(content);
        contentView.setGravity(contentGravity);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setVisibility(i < btnNum ? View.VISIBLE : View.GONE);
            if (i < btnTexts.length) {
                buttons[i].setText(btnTexts[i]);
            }
            if (i < btnTextColors.length) {
                buttons[i].setTextColor(btnTextColors[i]);
            }
            if (i < btnTextSizes.length) {
                buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, btnTextSizes[i]);
            }
        }
    }

    public NormalDialog isTitleShow(boolean titleShow) {
        this.titleShow = titleShow;
        return this;
    }

    public NormalDialog bgColor(int bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    /** Corner radius in dp. */
    public NormalDialog cornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public NormalDialog content(String content) {
        this.content = content;
        return this;
    }

    public NormalDialog contentGravity(int contentGravity) {
        this.contentGravity = contentGravity;
        return this;
    }

    /** One to three buttons, left to right. */
    public NormalDialog btnNum(int btnNum) {
        this.btnNum = btnNum;
        return this;
    }

    public NormalDialog btnText(String... btnTexts) {
        this.btnTexts = btnTexts;
        return this;
    }

    public NormalDialog btnTextColor(int... btnTextColors) {
        this.btnTextColors = btnTextColors;
        return this;
    }

    /** Text sizes in sp. */
    public NormalDialog btnTextSize(float... btnTextSizes) {
        this.btnTextSizes = btnTextSizes;
        return this;
    }

    /** One listener per button; a button without one dismisses the dialog. */
    public void setOnBtnClickL(OnBtnClickL... btnListeners) {
        this.btnListeners = btnListeners;
    }
}
