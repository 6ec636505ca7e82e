/*
 * Top bar for list screens, with a back title and four buttons: select, select all, cancel all and
 * cancel. Taps on the buttons go to the StateListener, if one is set: select calls onLoadComplete,
 * cancel calls onLoadFailed, select all calls onLoadStart, cancel all calls onLoadSuccess. Three
 * visibility states are used: normal shows title and select; select shows select-all and cancel;
 * select-all shows cancel-all and cancel. The methods after the core ones only forward to them
 * under other names. The no-argument constructor leaves every view null until bindViews is called.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.listener.StateListener;

/**
 * Back导航栏
 */
public class BackBar {

    public RelativeLayout layout;
    public TextView backText;
    public TextView selectText;
    public TextView selectAllText;
    public TextView cancelAllText;
    public TextView cancelText;
    /**
     * The back title under the names the list screens use.
     */
    public TextView backButton;
    public TextView backView;
    public TextView selectButton;
    private StateListener listener;

    public BackBar(View view) {
        bindViews(view);
    }

    public BackBar() {

    }

    public void bindViews(View view) {
        layout = ButterKnife.findById(view, R.id.rl_back_bar);
        backText = ButterKnife.findById(layout, R.id.tv_back);
        selectText = ButterKnife.findById(layout, R.id.tv_back_select);
        selectAllText = ButterKnife.findById(layout, R.id.tv_back_select_all);
        cancelAllText = ButterKnife.findById(layout, R.id.tv_back_cancel_all);
        cancelText = ButterKnife.findById(layout, R.id.tv_back_cancel);
        // backButton, backView and selectButton all refer to the title view, not to the select
        // button.
        backButton = backView = selectButton = backText;

        selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap is ignored while no listener is set.
                if (listener != null) {
                    listener.onLoadComplete();
                }
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLoadFailed();
                }
            }
        });
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLoadStart();
                }
            }
        });
        cancelAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLoadSuccess();
                }
            }
        });
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        backText.setText(title);
    }

    /**
     * Examples: 5 of 5 gives the select-all state; 2 of 5, or 0 of 0, gives the select state. Both
     * states then set the select button INVISIBLE, so its visibility after this call doesn't
     * depend on setSelectVisible.
     */
    public void updateState(int selectedCount, int totalCount) {
        setSelectVisible(totalCount > 0);
        if (totalCount > 0 && selectedCount == totalCount) {
            showSelectAllState();
        } else {
            showSelectState();
        }
    }

    public void setSelectVisible(boolean visible){
        selectText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showNormalState() {
        backText.setVisibility(View.VISIBLE);
        selectText.setVisibility(View.VISIBLE);
        selectAllText.setVisibility(View.INVISIBLE);
        cancelAllText.setVisibility(View.INVISIBLE);
        cancelText.setVisibility(View.INVISIBLE);
    }

    public void showSelectState() {
        backText.setVisibility(View.INVISIBLE);
        selectText.setVisibility(View.INVISIBLE);
        selectAllText.setVisibility(View.VISIBLE);
        cancelAllText.setVisibility(View.INVISIBLE);
        cancelText.setVisibility(View.VISIBLE);
    }

    public void showSelectAllState() {
        backText.setVisibility(View.INVISIBLE);
        selectText.setVisibility(View.INVISIBLE);
        selectAllText.setVisibility(View.INVISIBLE);
        cancelAllText.setVisibility(View.VISIBLE);
        cancelText.setVisibility(View.VISIBLE);
    }

    /* The same calls under the names the photo grids and the document list use. */

    public void setStateListener(StateListener listener) {
        setListener(listener);
    }

    public void attachView(StateListener listener) {
        setListener(listener);
    }

    public void setCount(String title) {
        setTitle(title);
    }

    public void showSelectionCount(int selectedCount, int totalCount) {
        updateState(selectedCount, totalCount);
    }

    public void setSelectedCount(int selectedCount, int totalCount) {
        updateState(selectedCount, totalCount);
    }

    public void updateSelectState(int selectedCount, int totalCount) {
        updateState(selectedCount, totalCount);
    }

    public void setActionsEnabled(boolean enabled) {
        setSelectVisible(enabled);
    }

    public void setEditEnabled(boolean enabled) {
        setSelectVisible(enabled);
    }

    public void resetTitle() {
        showNormalState();
    }

    public void showNormalBar() {
        showNormalState();
    }

    public void showNormalMode() {
        showNormalState();
    }

    public void updateEditState() {
        showSelectState();
    }

    public void showSelectAllButton() {
        showSelectState();
    }

    public void showSelectAllMode() {
        showSelectState();
    }

    public void updateSelectAllState() {
        showSelectAllState();
    }

    public void showUnselectAllButton() {
        showSelectAllState();
    }

    public void showCancelAllMode() {
        showSelectAllState();
    }
}
