/*
 * Binds one contact row: a selection radio that slides open or shut, the name, up to two formatted
 * phone numbers, and a photo or default icon. initWidget measures the radio once and collapses it
 * to zero width. bind then animates that width against the checked flag and refills every text and
 * image, so a reused row never keeps the previous contact's values.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.airmore.plus.R;
import com.pelnemex.airmoreplus.fileutil.AlbumNameResolver;
import com.pelnemex.airmoreplus.fileutil.NumberComparator;
import com.pelnemex.mvpframe.util.ViewUtils;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.app.core.model.Contact;

import java.util.Collections;

public class ContactItemHolder extends ViewDelegate {
    private Activity activity;
    public ImageView radioView;
    public ImageView iconView;
    public TextView nameView;
    public LinearLayout subLine;
    public TextView sub1View;
    public TextView sub2View;
    /**
     * Full width of the radio, measured in initWidget; it is the end of the expand animation and
     * the start of the collapse.
     */
    private int radioWidth;
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Whether the radio is currently open. bind animates only when the requested checked state
     * differs from it, so rebinding a row in the same state starts no animation.
     */
    private boolean expanded = false;
    private final int animDuration = 200;

    @Override
    public int getLayoutId() {
        return R.layout.contact_item;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        activity = getHostActivity();

        radioView = (ImageView) findView(R.id.iv_radio);
        iconView = (ImageView) findView(R.id.iv_item_icon);
        nameView = (TextView) findView(R.id.tv_item_name);
        subLine = (LinearLayout) findView(R.id.ll_sub_line);
        sub1View = (TextView) findView(R.id.tv_item_sub1);
        sub2View = (TextView) findView(R.id.tv_item_sub2);

        // measure first so the full radio width is known, then collapse it
        ViewUtils.measureView(radioView);
        radioWidth = radioView.getMeasuredWidth();

        layoutParams = radioView.getLayoutParams();
        layoutParams.width = 0;
        radioView.setLayoutParams(layoutParams);
    }

    public void bind(int position, Contact contact, boolean checked) {
        // Expanding runs from 0 to radioWidth over 200 ms with deceleration. Each frame's width is
        // written back into the shared layoutParams, so the row re-lays out as the radio grows.
        if (checked && !expanded) {
            expanded = true;

            ValueAnimator animator = ValueAnimator.ofInt(new int[]{0, radioWidth}).setDuration(animDuration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.width = (int) animation.getAnimatedValue();
                    radioView.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        } else if (!checked && expanded) {
            expanded = false;

            ValueAnimator animator = ValueAnimator.ofInt(new int[]{radioWidth, 0}).setDuration(animDuration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.width = (int) animation.getAnimatedValue();
                    radioView.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        }

        // The structured name takes precedence when present; otherwise the display name is shown.
        if (contact.name != null) {
            setName(contact.name.displayName);
        } else {
            setName(contact.displayName);
        }

        // The phone list is sorted in place with NumberComparator, so the contact object itself is
        // reordered. The first two numbers fill the sub line; a single number blanks the second
        // slot, and no numbers hides the whole line.
        if (contact.phones.size() > 0) {
            Collections.sort(contact.phones, new NumberComparator());
            String number1 = AlbumNameResolver.formatNumber(contact.phones.get(0).number);
            sub1View.setText(number1);
            if (contact.phones.size() > 1) {
                String number2 = AlbumNameResolver.formatNumber(contact.phones.get(1).number);
                sub2View.setText(number2);
            } else {
                sub2View.setText("");
            }
            subLine.setVisibility(View.VISIBLE);
        } else {
            sub1View.setText("");
            sub2View.setText("");
            subLine.setVisibility(View.GONE);
        }

        // decodeByteArray yields null for bytes it cannot decode, which falls through to the
        // default icon just like a missing photo.
        Bitmap bitmap = null;
        if (contact.photo != null && contact.photo.photo != null) {
            bitmap = BitmapFactory.decodeByteArray(contact.photo.photo, 0, contact.photo.photo.length);
        }
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        } else {
            setDefaultIcon();
        }
    }

    /**
     * Decodes the bundled contact_icon resource on every call rather than keeping it.
     */
    public void setDefaultIcon() {
        Bitmap bitmap = BitmapFactory.decodeResource(getHostActivity().getResources(), R.mipmap.contact_icon);
        iconView.setImageBitmap(bitmap);
    }

    public void setName(String name) {
        nameView.setText(name);
    }
}
