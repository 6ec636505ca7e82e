/*
 * Day, month and year tabs inside rl_date_tabs, with a second set of field names for the same
 * three views. selectTab marks exactly one as selected: 1 is year, 2 is month, 3 is day, and any
 * other index deselects all three. setSortMode and selectOption only forward to selectTab.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;

/**
 * 日期Tab控制器
 */
public class DateTabs {

    public RelativeLayout layout;
    public TextView yearText;
    public TextView monthText;
    public TextView dayText;
    /**
     * The same three tabs under the names the photo grids use.
     */
    public TextView yearTab, monthTab, dayTab;

    public DateTabs(View view) {
        bindViews(view);
    }

    public DateTabs() {

    }

    public void bindViews(View view) {
        layout = ButterKnife.findById(view, R.id.rl_date_tabs);
        dayText = ButterKnife.findById(layout, R.id.tv_day);
        monthText = ButterKnife.findById(layout, R.id.tv_month);
        yearText = ButterKnife.findById(layout, R.id.tv_year);
        yearTab = yearText;
        monthTab = monthText;
        dayTab = dayText;
    }

    public void selectTab(int index) {
        dayText.setSelected(index == 3);
        monthText.setSelected(index == 2);
        yearText.setSelected(index == 1);
    }

    public void setSortMode(int index) {
        selectTab(index);
    }

    public void selectOption(int index) {
        selectTab(index);
    }
}
