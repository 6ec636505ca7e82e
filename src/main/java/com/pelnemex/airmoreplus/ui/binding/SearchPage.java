/*
 * Binds the search screen: after the base setup, initViews looks up the cancel text, delete icon,
 * empty-result hint, search input and result list and exposes them as public fields, which stay
 * null until initViews has run.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class SearchPage extends ViewDelegate {

    private final String tag = "SearchListDlg";

    public ListView resultList;

    public EditText searchInput;

    private Activity activity;

    public ImageView deleteIcon;

    public TextView cancelText;

    public RelativeLayout emptyHint;


    //#region base

    @Override
    public int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();

        cancelText = (TextView) findView(R.id.tv_cancel);
        deleteIcon = (ImageView) findView(R.id.iv_delete);
        emptyHint = (RelativeLayout) findView(R.id.rl_empty_hint);
        searchInput = (EditText) findView(R.id.et_search);
        resultList = (ListView) findView(R.id.lv_search);


        // The delete icon starts hidden whatever the layout declares, so any code that wants it
        // must make it visible.
        deleteIcon.setVisibility(View.GONE);

    }

//#endregion
}
