/*
 * Controls a bar of five texts: a count, a select text, and select-all, cancel-all and cancel
 * texts. It switches between three visibility modes and forwards each tap to a FileActionListener.
 * updateSelectState picks one of the two selection modes from a selected and total count. The
 * trailing methods are other names for the same calls. bindViews must run before any other method
 * except setListener.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;

public class SelectBar{

    public RelativeLayout selectBarLayout;

    private FileActionListener listener;

    public TextView countText;

    public TextView selectText;

    public TextView selectAllText;

    public TextView cancelAllText;

    public TextView cancelText;

    public SelectBar(View view) {
        bindViews(view);
    }

    public SelectBar(){

    }

    /**
     * selectBarLayout is found first, and the five texts are searched for inside it. Each text
     * forwards its tap only when a listener is set: select to onItemDelete, cancel to onItemCheck,
     * select-all to onItemOpen and cancel-all to onItemShare.
     */
    public void bindViews(View view) {
        selectBarLayout = ButterKnife.findById(view, R.id.rl_select_bar);
        countText = ButterKnife.findById(selectBarLayout, R.id.tv_count);
        selectText = ButterKnife.findById(selectBarLayout, R.id.tv_select);
        selectAllText = ButterKnife.findById(selectBarLayout, R.id.tv_select_all);
        cancelAllText = ButterKnife.findById(selectBarLayout, R.id.tv_cancel_all);
        cancelText = ButterKnife.findById(selectBarLayout, R.id.tv_cancel);

        selectText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("testT","tvSelect onclick");
                if(listener != null){
                    listener.onItemDelete();
                }
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("testT","tvCancel onclick");
                if(listener != null){
                    listener.onItemCheck();
                }
            }
        });

        selectAllText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onItemOpen();
                }
            }
        });

        cancelAllText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onItemShare();
                }
            }
        });
    }

    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }

    public void setCount(String count) {
        countText.setText(count);
    }

    /**
     * When everything is selected the bar enters cancel-all mode; otherwise it enters select-all
     * mode. Example: 3 of 3 gives cancel-all and 2 of 3 gives select-all. 0 of 0 also gives
     * select-all, because total must be above zero.
     */
    public void updateSelectState(int selected, int total) {
        if (total > 0 && (selected == total)) {
            showCancelAllMode();
        } else {
            showSelectAllMode();
        }
    }

    /**
     * This uses GONE, while the mode methods use INVISIBLE, which keeps each text's space in the
     * layout.
     */
    public void setSelectVisible(boolean visible) {
        selectText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each mode sets all five texts, so the result never depends on the previous mode. Normal mode
     * shows only the count and select texts.
     */
    public void showNormalMode() {
        countText.setVisibility(View.VISIBLE);
        selectText.setVisibility(View.VISIBLE);
        selectAllText.setVisibility(View.INVISIBLE);
        cancelAllText.setVisibility(View.INVISIBLE);
        cancelText.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the select-all and cancel texts and hides the count.
     */
    public void showSelectAllMode() {
        countText.setVisibility(View.INVISIBLE);
        selectText.setVisibility(View.INVISIBLE);
        selectAllText.setVisibility(View.VISIBLE);
        cancelAllText.setVisibility(View.INVISIBLE);
        cancelText.setVisibility(View.VISIBLE);
    }

    /**
     * Same as select-all mode, with cancel-all shown in place of select-all.
     */
    public void showCancelAllMode() {
        countText.setVisibility(View.INVISIBLE);
        selectText.setVisibility(View.INVISIBLE);
        selectAllText.setVisibility(View.INVISIBLE);
        cancelAllText.setVisibility(View.VISIBLE);
        cancelText.setVisibility(View.VISIBLE);
    }

    /* The same calls under the names the list screens use. */

    public void setSelectCount(int selected, int total) {
        updateSelectState(selected, total);
    }

    public void setCountText(String count) {
        setCount(count);
    }

    public void showSelectAll() {
        showSelectAllMode();
    }

    public void showSelectState() {
        showSelectAllMode();
    }

    public void showDeselectAll() {
        showCancelAllMode();
    }

    public void showAllSelectedState() {
        showCancelAllMode();
    }

    public void showNormal() {
        showNormalMode();
    }

    public void showNormalState() {
        showNormalMode();
    }
}
