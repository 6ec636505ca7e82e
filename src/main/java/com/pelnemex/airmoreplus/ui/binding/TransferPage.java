/*
 * Binds the transfer history screen and handles clearing it. The adapter arrives through
 * setHistoryAdapter after initViews has run, and that call also picks between the list and the
 * empty layout from TransferInfoManager's task list. The clear button opens a dialog whose message
 * depends on whether a task is running, and its right-hand action rewrites task statuses, deletes
 * the tasks through TaskBiz, empties the list and switches to the empty layout.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;
import com.pelnemex.airmoreplus.transfer.db.biz.TaskBiz;
import com.pelnemex.airmoreplus.transfer.download.TransferInfoManager;
import com.pelnemex.airmoreplus.ui.adapter.TransferAdapter;
import com.pelnemex.airmoreplus.ui.dialog.model.DialogContent;
import com.pelnemex.airmoreplus.ui.dialog.NormalDialog2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class TransferPage extends ViewDelegate {

    public ImageView backIcon;

    public RelativeLayout emptyLayout;

    public TextView clearButton;

    public ListView historyList;

    public TransferAdapter historyAdapter;

    private Activity activity;

    /**
     * Does nothing while the adapter has no rows, so setHistoryAdapter has to have been called
     * before the button is used.
     */
    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (historyAdapter.getCount() <= 0) {
                return;
            }
            String title = "";
            String left;
            // A running task selects a different message text; the dialog title is left empty.
            if (TransferInfoManager.getInstance().getRunningTask() == null) {
                left = activity.getString(R.string.clearHis_tips2);
            } else {
                left = activity.getString(R.string.clearHis_tips);
            }
            String confirm = activity.getString(R.string.cancel);
            String cancel = activity.getString(R.string.clear);
            DialogContent config = new DialogContent(title, left, confirm, cancel, false);
            NormalDialog2 dialog2 = new NormalDialog2(activity, config);
            dialog2.setClickCallback(confirmCallback);
            dialog2.show();
        }
    };

    private NormalDialog2.ClickCallback confirmCallback = new NormalDialog2.ClickCallback() {
        @Override
        public boolean onRightClick() {
            // Works on the list TransferInfoManager returns, so the same task objects are changed,
            // passed to TaskBiz and then removed from that list.
            List<TaskInfo> downloadTasks = TransferInfoManager.getInstance()
                    .getTaskInfos();
            for (TaskInfo taskInfo : downloadTasks) {
                // Any task with status 4 has it changed to 32 before the batch is deleted; all
                // other statuses are passed on unchanged.
                if (taskInfo.getDownStatue() == 4) {
                    taskInfo.setDownStatue(32);
                }
            }
            TaskBiz.getInstance().deleteTasks(downloadTasks);
            downloadTasks.clear();
            // Called after the list is cleared so the adapter redraws, then the empty layout
            // replaces the list.
            historyAdapter.notifyDataSetChanged();

            historyList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);

            // Re-reads the task list to decide whether the clear button stays visible.
            updateClearVisibility();

            return true;
        }

        @Override
        public boolean onLeftClick() {
            return true;
        }
    };

//    #region base

    @Override
    public int getLayoutId() {
        return R.layout.activity_transfer;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();
        backIcon = (ImageView) findView(R.id.iv_back);
        emptyLayout = (RelativeLayout) findView(R.id.rl_empty_layout);
        clearButton = (TextView) findView(R.id.tv_clear);
        clearButton.setOnClickListener(clearClickListener);


        historyList = (ListView) findView(R.id.lv_history);
        historyList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // Until setHistoryAdapter runs, this attaches whatever historyAdapter holds, which is null
        // on a fresh page.
        historyList.setAdapter(historyAdapter);
    }

//    #endregion

//    #region logic
    public void updateClearVisibility(){
        // The clear button shows only while at least one task exists; for example 0 tasks hide it
        // and 3 tasks show it.
        List<TaskInfo> downloadTasks = TransferInfoManager.getInstance().getTaskInfos();
        if (downloadTasks.size() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

//    #endregion

    public void setHistoryAdapter(TransferAdapter adapter) {
        // Must run after initViews, because it uses historyList; an empty task list shows
        // emptyLayout in place of the list.
        historyAdapter = adapter;
        historyList.setAdapter(adapter);

        if (TransferInfoManager.getInstance().getTaskInfos().size() > 0) {
            historyList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            historyList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }
}
