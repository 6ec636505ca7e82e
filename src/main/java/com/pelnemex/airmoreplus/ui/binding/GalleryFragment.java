package com.pelnemex.airmoreplus.ui.binding;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.filelist.BottomBar;
import com.pelnemex.airmoreplus.ui.watchpic.ViewPager;
import com.pelnemex.mvpframe.view.ViewDelegate;

/**
 * View of the photo viewers (ImageGalleryActivity, OnlyWatchGalleryActivity): the pager, the
 * title bar with the n/m counter, the selection radio and menu, and the selection bar.
 */
public class GalleryFragment extends ViewDelegate {

    public ViewPager pager;
    public View statusBar;
    public View titleBar;
    public ImageView backButton;
    public TextView countView;
    public View topRightLayout;
    public ImageView radioButton;
    public ImageView menuButton;
    public View bottomBar;
    public BottomBarView bottomBarView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_gallery;
    }

    @Override
    public void initViews() {
        super.initViews();
        pager = findView(R.id.vp_pager);
        statusBar = findView(R.id.v_status_bar);
        titleBar = findView(R.id.rl_title_bar);
        backButton = findView(R.id.iv_back);
        countView = findView(R.id.tv_count);
        topRightLayout = findView(R.id.rl_top_right);
        radioButton = findView(R.id.iv_radio);
        menuButton = findView(R.id.iv_menu);
        bottomBar = findView(R.id.rl_bottom_bar);
        bottomBarView = new BottomBarView(rootView);
    }

    /**
     * Hides the system status bar while the bars are faded out.
     */
    public void enterFullScreen() {
        getHostActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void exitFullScreen() {
        getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideBars() {
        enterFullScreen();
    }

    public void showBars() {
        exitFullScreen();
    }

    /**
     * The selection bar: cancel, "copy to" with the selected count, delete.
     */
    public static class BottomBarView extends BottomBar {
        public TextView transferButton;
        public ImageView cancelButton;

        BottomBarView(View view) {
            super(view);
            transferButton = operateText;
            cancelButton = cancelIcon;
        }
    }
}
