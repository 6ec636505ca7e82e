/*
 * Edit text with a clear icon on its right that empties the field when tapped. The icon is taken
 * from the right compound drawable or, if there is none, from a styleable resource, then sized
 * from attributes and stored. setClearIconVisible then shows or removes it as the right drawable,
 * driven by focus changes and text edits. The view registers itself as its own focus listener and
 * text watcher.
 */
package com.pelnemex.airmoreplus.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.airmore.plus.R;

public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener {
    private int clearHeight;
    private int clearWidth;

    private Drawable clearDrawable;

    private int drawablePadding;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        Drawable[] ds = this.getCompoundDrawables();
        // Index 2 of the compound drawables is the right one, so a right drawable set in XML
        // becomes the clear icon.
        this.clearDrawable = ds[2];
        this.drawablePadding = this.getCompoundDrawablePadding();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClearEditText, defStyle, 0);
        if (ta != null) {
            clearWidth = ta.getDimensionPixelSize(2, 0);
            clearHeight = ta.getDimensionPixelSize(1, 0);

            if (clearDrawable == null) {
                clearDrawable = getResources().getDrawable(ta.getResourceId(0, R.mipmap.ic_edit_clear));
            }

            ta.recycle();
            // 宽度或高度为0时,使用原始宽高
            int width = clearWidth == 0 ? clearDrawable.getIntrinsicWidth() : clearWidth;
            int height = clearHeight == 0 ? clearDrawable.getIntrinsicHeight() : clearHeight;

            // Shifts the bounds left by the drawable padding; an icon 40 px wide with padding 10
            // spans -10 to 30.
            clearDrawable.setBounds(0 - drawablePadding, 0, width - drawablePadding, height);
            setCompoundDrawables(ds[0], ds[1], clearDrawable, ds[3]);
        }
        // Hidden until the field has focus and text.
        setClearIconVisible(false);
        this.setOnFocusChangeListener(this);
        this.addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reads the drawable currently shown, so a tap only clears the field while the icon is
        // visible.
        Drawable d = getCompoundDrawables()[2];
        if (d != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The tap must land in a band at the right edge; with width 600, right padding 20,
                // icon 40 and padding 10, x must lie between 530 and 590. The event still goes to
                // the superclass afterwards.
                boolean isInnerWidth = event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()-drawablePadding
                        && event.getX() < getWidth() - getPaddingRight()+drawablePadding;
                if (isInnerWidth) {
                    this.setText("");
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // On focus the icon follows the current text; losing focus always hides it.
            setClearIconVisible(this.getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearDrawable : null;
        Drawable[] ds = this.getCompoundDrawables();
        this.setCompoundDrawables(ds[0], ds[1], right, ds[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the icon whenever the text is not empty, without checking focus.
        setClearIconVisible(s.length() > 0);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
