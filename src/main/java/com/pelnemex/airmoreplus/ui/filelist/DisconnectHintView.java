/*
 * Hint shown when no device is connected. The "how to" text opens ConnSmbActivity, and the
 * underlined device text opens LearnMoreActivity with a help page and a localized title.
 * setVisible takes a View visibility constant and applies it to the whole hint layout.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.activity.ConnSmbActivity;
import com.pelnemex.airmoreplus.ui.activity.LearnMoreActivity;

/**
 * 断开连接时出现的提示信息
 */
public class DisconnectHintView {

    public TextView rescanText;
    public TextView hintText;
    public TextView howToText;
    public TextView seenDevText;
    public LinearLayout layout;
    private Activity activity;

    public DisconnectHintView(Activity activity, View view) {
        this.activity = activity;
        bindViews(view);
    }

    public DisconnectHintView() {

    }

    public void bindViews(View view) {
        layout = ButterKnife.findById(view, R.id.ll_disconnect);
        // The labels are looked up from the given view, not from ll_disconnect, so they need not
        // sit inside that layout.
        hintText = ButterKnife.findById(view, R.id.tv_conn_hint);
        rescanText = ButterKnife.findById(view, R.id.tv_rescan);
        howToText = ButterKnife.findById(view, R.id.tv_how_to);
        seenDevText = ButterKnife.findById(view, R.id.tv_seen_dev);

        seenDevText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        seenDevText.getPaint().setAntiAlias(true);

        howToText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // activity is null if the no-argument constructor was used and bindViews called
                // directly.
                ConnSmbActivity.start(activity);
            }
        });

        seenDevText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = activity.getString(R.string.conn_learn_dev);
                LearnMoreActivity.start(activity, "https://help.example/a1", title);
            }
        });
    }

    public void setVisible(int visible) {
        layout.setVisibility(visible);
    }

    public void setVisibility(int visible) {
        setVisible(visible);
    }
}
