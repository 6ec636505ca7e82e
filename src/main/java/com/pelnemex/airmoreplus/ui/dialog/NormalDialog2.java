/*
 * Builds a styled dialog entirely in its constructor from a DialogContent. The title is hidden
 * when empty, the content is always shown, and the right button and its divider appear unless
 * singleButton is set. Clicks pass through an optional ClickCallback whose boolean result decides
 * whether the dialog closes; with no callback, either button simply dismisses.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.dialog.model.DialogContent;

public class NormalDialog2 extends Dialog {
    private final String tag = "NormalDialog";
    private ClickCallback clickCallback;
    private Context context;

    public NormalDialog2(Context context, DialogContent contentS) {
        super(context, R.style.MyDialog);
        this.context = context;
        // The layout is set and filled in the constructor, so the dialog is complete before any
        // show and the callback can be attached afterwards.
        setContentView(R.layout.dialog_normal);
        TextView title = (TextView) findViewById(R.id.dialog_title);
        TextView content = (TextView) findViewById(R.id.dialog_content);
        TextView leftText = (TextView) findViewById(R.id.dialog_left);
        TextView rightText = (TextView) findViewById(R.id.dialog_right);
        View vLine = findViewById(R.id.v_line);
        if (TextUtils.isEmpty(contentS.title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(contentS.title);

        }
        content.setText(contentS.content);
        content.setVisibility(View.VISIBLE);
        leftText.setText(contentS.leftText);
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallback != null) {
                    // A false result keeps the dialog open after the click.
                    if (clickCallback.onLeftClick()) {
                        dismiss();
                    }
                } else {
                    dismiss();
                }
            }
        });
        // With a single button, no listener is attached to the right text, so onRightClick is
        // never called.
        if(contentS.singleButton) {
            rightText.setVisibility(View.GONE);
            vLine.setVisibility(View.GONE);
        }
        else {
            rightText.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
            rightText.setText(contentS.rightText);
            rightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickCallback != null) {
                        if (clickCallback.onRightClick()) {
                            dismiss();
                        }
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * The click handlers read this field when a click happens, so it can be set or replaced at any
     * time before a click.
     */
    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }


    /**
     * Each method returns true when the dialog should be dismissed after handling the click.
     */
    public interface ClickCallback {
        boolean onLeftClick();

        boolean onRightClick();
    }

}
