/*
 * Two-tab bottom bar for home and server. Home starts selected. The server tab's red dot is
 * visible when AppSettings reports the current version code as new. A tap on either tab updates
 * the selection and calls the listener with index 0 or 1 and a null range. A server tap also hides
 * the dot and stores the version code, so the dot stays hidden for this version.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.data.AppSettings;

/**
 * 底部Tab标签切换控制器
 */
public class TabSwitchController {

    public LinearLayout layout;
    public TextView homeText;
    public TextView serverText;
    private RelativeLayout homeTab;
    private RelativeLayout serverTab;
    private ImageView redDot;
    private TabSelectListener tabListener;

    public TabSwitchController(View view) {
        bindViews(view);
    }

    public TabSwitchController() {

    }

    public void bindViews(View view) {
        layout = ButterKnife.findById(view, R.id.ll_bottom_tabs);

        homeTab = ButterKnife.findById(layout, R.id.rl_tab_home);
        serverTab = ButterKnife.findById(layout, R.id.rl_tab_server);

        homeText = ButterKnife.findById(layout, R.id.tv_tab_home);
        serverText = ButterKnife.findById(layout, R.id.tv_tab_server);

        redDot = ButterKnife.findById(layout, R.id.iv_red);

        homeText.setSelected(true);

        // The check runs once, at bind time; tapping the server tab only hides the dot from then
        // on.
        if (AppSettings.getInstance().isNewRedPointVersion(GlobalApplication.getVersionCode())) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
        }

        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
                // A listener must be set before any tab is tapped, as it is called without a null
                // check.
                tabListener.onTabSelected(0, null);
            }
        });

        serverTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
                tabListener.onTabSelected(1, null);

                redDot.setVisibility(View.GONE);
                AppSettings.getInstance().setShownServerRedPointVersion(GlobalApplication.getVersionCode());
            }
        });
    }

    /**
     * Any index other than 0 or 1 leaves both tabs unselected.
     */
    public void selectTab(int index) {
        homeText.setSelected(index == 0);
        serverText.setSelected(index == 1);
    }

    public void setTabListener(TabSelectListener listener) {
        this.tabListener = listener;
    }

    /* The two calls above under the names HomeActivity uses. */

    public void setOnTabSelectListener(TabSelectListener listener) {
        setTabListener(listener);
    }

    public void setSelectedTab(int index) {
        selectTab(index);
    }

    public interface TabSelectListener {
        void onTabSelected(int tabIndex, Object range);
    }
}
