/*
 * Bottom action bar. It binds an operate label, a selected-count label and two icons inside
 * rl_bottom_bar. updateState uses totalCount -1 to hide the label and the count. Any other total
 * enables the operate label only when something is selected, and shows the count only above zero.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;

/**
 * 底部导航栏
 */
public class BottomBar {

    public RelativeLayout layout;
    public TextView numText;
    public TextView operateText;
    public ImageView cancelIcon;
    public ImageView deleteIcon;
    private Context context;

    public BottomBar(View view) {
        bindViews(view);
    }

    public BottomBar() {

    }

    public void bindViews(View view) {
        context = view.getContext();
        layout = ButterKnife.findById(view, R.id.rl_bottom_bar);
        cancelIcon = ButterKnife.findById(layout, R.id.iv_cancel);
        operateText = ButterKnife.findById(layout, R.id.tv_operate);
        deleteIcon = ButterKnife.findById(layout, R.id.iv_delete);
        numText = ButterKnife.findById(layout, R.id.tv_num);
    }

    public void updateState(int selectedCount, int totalCount) {
        // Example: (3, 10) enables operate and shows "3"; (0, 10) disables operate and hides the
        // count; (0, -1) hides both.
        if(totalCount==-1){
            operateText.setVisibility(View.INVISIBLE);
            numText.setVisibility(View.INVISIBLE);
        }else {
            setOperateEnabled(selectedCount > 0);
            operateText.setVisibility(View.VISIBLE);
            numText.setVisibility(selectedCount <= 0 ? View.INVISIBLE : View.VISIBLE);
            numText.setText(selectedCount + "");
        }
    }

    public void setOperateEnabled(boolean enabled) {
        operateText.setEnabled(enabled);
    }

    public void updateCount(int selectedCount, int totalCount) {
        updateState(selectedCount, totalCount);
    }

    public void setSelectedCount(int selectedCount, int totalCount) {
        updateState(selectedCount, totalCount);
    }
}
