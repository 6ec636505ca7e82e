/*
 * Renders the transfer task list held by TransferInfoManager as swipeable rows, and reads that
 * list on every count, item lookup, bind and removal. For each row, getView binds a layout that
 * depends on the task status, plus progress, name, size and icon, then attaches click and delete
 * handlers. A task's status picks its layout: 16 shows the finish text, 4 shows live progress with
 * a cancel icon, 8 shows a waiting text, and any other value shows the failed layout with a retry
 * icon. Deleting removes the task from the database at once, but removes it from the shared list
 * only after the row's collapse animation ends.
 */
package com.pelnemex.airmoreplus.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.airmore.plus.R;
import com.pelnemex.airmoreplus.fileutil.FileOpener;
import com.pelnemex.airmoreplus.helper.FileIconMapper;
import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;
import com.pelnemex.airmoreplus.transfer.db.biz.DownloadBiz;
import com.pelnemex.airmoreplus.transfer.db.biz.TaskBiz;
import com.pelnemex.airmoreplus.transfer.download.QueueManager;
import com.pelnemex.airmoreplus.transfer.download.TransferInfoManager;
import com.pelnemex.airmoreplus.ui.activity.DetailTransferActivity;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.dialog2.SizeFormatter;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import de.hdodenhof.circleimageview.CircleImageView;
import com.pelnemex.airmoreplus.ui.widget.SwipeMenuLayout;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.samba.SmbDevice;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

/**
 * 传输列表的适配器
 */
public class TransferAdapter extends BaseAdapter {
    private final String logTag = TransferAdapter.class.getSimpleName();
    private final int timeout = 60;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Connected SMB device, read once in the constructor; loadThumbnail compares each task's
     * device against it.
     */
    private SmbDevice deviceConnection;
    /**
     * Set while a finished row's click is handled, so a second click on any row is ignored; every
     * return path of that handler clears it again.
     */
    private boolean clickLocked = false;

    public TransferAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read only here, so loadThumbnail does not see a device that connects after this adapter
        // is built.
        deviceConnection = ConnectManager.getInstance().getConnectedDevice();
    }

    @Override
    public int getCount() {
        // The size is taken from the shared task list on each call, so changes to that list appear
        // after notifyDataSetChanged.
        return TransferInfoManager.getInstance().getTaskInfos().size();
    }

    @Override
    public Object getItem(int position) {
        return getTaskInfo(position);
    }

    public TaskInfo getTaskInfo(int position) {
        TaskInfo task = null;
        // Any exception from the lookup is swallowed, so a position outside the shared list yields
        // null instead of throwing.
        try {
            task = TransferInfoManager.getInstance().getTaskInfos().get(position);
        }
        catch (Exception e) {

        }
        return task;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up only for a new row; a recycled row reuses the ViewHolder in
        // its tag, so each bind step below must overwrite whatever an earlier task left in it.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_transfer, null);
            holder.swipeLayout = (SwipeMenuLayout) view.findViewById(R.id.sml_item_layout);
            holder.contentLayout = (RelativeLayout) view.findViewById(R.id.rl_item_content);
            holder.deleteButton = (Button) view.findViewById(R.id.btn_delete);
            holder.iconView = (CircleImageView) view.findViewById(R.id.iv_icon);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.sizeView = (TextView) view.findViewById(R.id.tv_size);
            holder.speedText = (TextView) view.findViewById(R.id.tv_speed);
            holder.progressText = (TextView) view.findViewById(R.id.tv_progress);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_progressbar);
            holder.finishText = (TextView) view.findViewById(R.id.tv_finish_text);
            holder.cancelIcon = (ImageView) view.findViewById(R.id.iv_cancel);
            holder.transferAgainIcon = (ImageView) view.findViewById(R.id.iv_transfer_again);
            holder.controlLayout = (FrameLayout) view.findViewById(R.id.control_layout);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        final TaskInfo task = TransferInfoManager.getInstance().getTaskInfos().get(position);

        //利用holder复用ui控件，重设数据
        bindTaskInfo(holder, task);
        //绑定点击和滑动删除事件
        bindClickListeners(holder, task);

        return view;
    }

    /**
     * Hides the progress widgets and the whole control area so only the finish text shows; the
     * waiting state reuses it with a different text.
     */
    private void showCompleteLayout(ViewHolder holder) {
        holder.progressBar.setVisibility(View.INVISIBLE);
        holder.progressText.setVisibility(View.INVISIBLE);
        holder.speedText.setVisibility(View.INVISIBLE);
        holder.controlLayout.setVisibility(View.GONE);
        holder.finishText.setVisibility(View.VISIBLE);
    }

    /**
     * Layout for an active transfer: progress, speed and cancel icon are shown, and the retry icon
     * is hidden but still takes its space.
     */
    private void showProgressLayout(ViewHolder holder) {
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressText.setVisibility(View.VISIBLE);
        holder.speedText.setVisibility(View.VISIBLE);
        holder.controlLayout.setVisibility(View.VISIBLE);
        holder.cancelIcon.setVisibility(View.VISIBLE);
        holder.transferAgainIcon.setVisibility(View.INVISIBLE);
        holder.finishText.setVisibility(View.INVISIBLE);
    }

    /**
     * The failed layout keeps the progress bar so the point reached can show as secondary
     * progress, hides the speed and swaps cancel for retry.
     */
    private void showErrorLayout(ViewHolder holder) {
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressText.setVisibility(View.VISIBLE);
        holder.speedText.setVisibility(View.INVISIBLE);
        holder.controlLayout.setVisibility(View.VISIBLE);
        holder.cancelIcon.setVisibility(View.INVISIBLE);
        holder.transferAgainIcon.setVisibility(View.VISIBLE);
        holder.finishText.setVisibility(View.INVISIBLE);
    }

    private void bindTaskInfo(ViewHolder holder, final TaskInfo task) {
        long downloadSize = task.getDownLoadedSize();
        long totalSize = task.getTotalSize();
        // Progress is in hundredths of a percent: 2,500 of 10,000 bytes gives 2500 * 10000 / 10000
        // = 2500. The multiply is done in long, and a total of zero or less gives 0 instead of
        // dividing by zero.
        int progress = totalSize > 0 ? (int) (downloadSize * 10000 / totalSize) : 0;
        // The same ratio as a float percent for the label: 2,500 of 10,000 bytes gives 25.0.
        float fProgress = totalSize > 0 ? downloadSize * 100f / totalSize : 0;

        if (task.getDownStatue() == 16) { //完成
            showCompleteLayout(holder);
            // The transfer type picks the copy or cut wording and the destination for the finish
            // text; only types 0 to 5 are mapped.
            if (task.getTransferType() == 0) {
                holder.finishText.setText(R.string.transfer_copy2device);
            }
            else if (task.getTransferType() == 1) {
                holder.finishText.setText(R.string.transfer_cut2device);
            }
            else if (task.getTransferType() == 2) {
                holder.finishText.setText(R.string.transfer_copy2phone);
            }
            else if (task.getTransferType() == 3) {
                holder.finishText.setText(R.string.transfer_cut2phone);
            }
            else if (task.getTransferType() == 4) {
                holder.finishText.setText(R.string.transfer_copy2lan);
            }
            else if (task.getTransferType() == 5) {
                holder.finishText.setText(R.string.transfer_cut2lan);
            }
        }
        else if (task.getDownStatue() == 4) { //正在传输
            showProgressLayout(holder);
            // Cancel only flags the task with status 32 and redraws; because 32 is none of 16, 4
            // or 8, the redraw shows this row in the failed layout with a retry icon.
            holder.cancelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    task.setDownStatue(32);
                    TransferAdapter.this.notifyDataSetChanged();
                }
            });

            // BigDecimal rounds half up to two places, so 25.0 becomes "25.00%" and a third of the
            // total becomes "33.33%".
            BigDecimal percent = new BigDecimal(fProgress);
            String percentString = percent.setScale(2, BigDecimal.ROUND_HALF_UP) + "%";
            String progressStr = activity.getString(R.string.transfer_progress, percentString);

            holder.progressBar.setProgress(progress);
            // Cleared because a recycled row may still carry a secondary progress set by the
            // failed branch.
            holder.progressBar.setSecondaryProgress(0);
            holder.progressText.setText(progressStr);
        }
        else if (task.getDownStatue() == 8) { //等待传输
            showCompleteLayout(holder);
            holder.finishText.setText(R.string.transfer_wait);
        }
        else { //其他状态按传输失败处理
            showErrorLayout(holder);
            // The main progress is zeroed and the point reached moves to secondary progress, so a
            // failed task shows how far it got without looking active.
            holder.progressBar.setProgress(0);
            holder.progressBar.setSecondaryProgress(progress);
            holder.transferAgainIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry hands the same TaskInfo back to the download queue.
                    QueueManager.getInstance().addTask(task);
                }
            });

            holder.progressText.setText(R.string.transfer_error);
        }

        // Speed, name and size are set for every status, so a recycled row never keeps another
        // task's values.
        holder.speedText.setText(SizeFormatter.formatSize(activity, task.getSpeed()) + "/s");
        holder.nameView.setText(task.getTaskName());
        holder.sizeView.setText(SizeFormatter.formatSize(activity, totalSize));

        // Only a single-file task can show a thumbnail; multi-file tasks get the icon for the
        // task's file type.
        if (task.getFileCount() == 1) {
            List<DownloadInfo> downList = task.getDownList();
            // The task's download list is filled from the database on its first bind and kept on
            // the task, so later binds skip the query.
            if (downList.size() == 0) {
                List<DownloadInfo> queryList = DownloadBiz.getInstance().queryByTask(task.getId());
                if (queryList != null) {
                    downList.addAll(queryList);
                }
            }

            if (downList.size() > 0) {
                DownloadInfo downloadInfo = downList.get(0);
                // A thumbnail is loaded only once that file's own state is 16; otherwise the type
                // icon is shown.
                if (downloadInfo.getDownState() == 16) {
                    loadThumbnail(holder.iconView, task, downloadInfo);
                }
                else {
                    setFileIcon(holder.iconView, task.getFileType(), true);
                }
            }
            else {
                setFileIcon(holder.iconView, task.getFileType(), true);
            }
        }
        else {
            setFileIcon(holder.iconView, task.getFileType(), true);
        }
    }

    //绑定点击和滑动删除事件
    private void bindClickListeners(final ViewHolder holder, final TaskInfo task) {
        // The bound task is stored on the content view, so the listeners read whichever task this
        // recycled row shows at click time.
        holder.contentLayout.setTag(R.id.tag_data, task);

        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked) return;

                TaskInfo info = (TaskInfo) holder.contentLayout.getTag(R.id.tag_data);
                // Only finished tasks open anything; clicks in other states fall through and just
                // clear the lock.
                if (info.getDownStatue() == 16) {
                    clickLocked = true;
                    // A multi-file task opens the detail screen, passing its id, name and file
                    // type as extras.
                    if (info.getFileCount() > 1) {
                        Intent intDetail = new Intent(activity, DetailTransferActivity.class);
                        intDetail.putExtra("TaskId", info.getId());
                        intDetail.putExtra("TaskName", info.getTaskName());
                        intDetail.putExtra("FileType", info.getFileType());
                        activity.startActivity(intDetail);
                        activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
                    }
                    else {
                        // A single file opens from its finished download record; each check below
                        // shows a toast and clears the lock before returning, so a failed check
                        // never leaves rows unclickable.
                        List<DownloadInfo> finishList = DownloadBiz.getInstance().queryFinishedByTask(info.getId());
                        if (finishList.size() <= 0) {
                            ToastUtil.showToast(activity, R.string.get_file_fail);
                            clickLocked = false;
                            return;
                        }

                        if (!ConnectManager.getInstance().isConnected()) {
                            ToastUtil.showNoDeviceToast(activity);
                            clickLocked = false;
                            return;
                        }

                        if (TextUtils.isEmpty(finishList.get(0).getSavePath())) {
                            ToastUtil.showToast(activity, R.string.get_file_fail);
                            clickLocked = false;
                            return;
                        }

                        FileOpener.openFiles(activity, finishList, 0);
                    }
                }
                clickLocked = false;
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskInfo deleteInfo = (TaskInfo) holder.contentLayout.getTag(R.id.tag_data);
                // The task is flagged with 32, the same value cancel uses, before it is deleted.
                deleteInfo.setDownStatue(32);

                //从数据库中移除任务，传输列表在收缩动画结束后移除
                holder.swipeLayout.setTag(R.id.tag_data, deleteInfo);
                // The database row is removed now, but the list entry stays until the collapse
                // ends, because onAnimationEnd removes the task stored on the swipe layout's tag.
                TaskBiz.getInstance().deleteTask(deleteInfo);

                animateCollapse(holder.swipeLayout);
            }
        });
    }

    /**
     * 设置默认文件图标
     */
    private void setFileIcon(ImageView iconView, int fileType, boolean isTagNull) {
        // Clearing the tag makes the next loadThumbnail on this view load again even for the same
        // URL; callers pass false when a thumbnail load follows and sets the tag to its URL.
        if (isTagNull) iconView.setTag(null);
        int iconResId = FileIconMapper.getFileIconResId(fileType);
        iconView.setImageResource(iconResId);
    }

    /**
     * 加载并显示缩略图
     */
    private void loadThumbnail(CircleImageView iconView, TaskInfo task, DownloadInfo downloadInfo) {
        com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().cancelDisplay(iconView);
        String devId = task.getUniqueId();
        String url = downloadInfo.getSavePath();
        int fileType = downloadInfo.getFileType();
        if (SmbUrlUtil.isSmbUrl(url)) {
            // A remote file's thumbnail is fetched only when the task's unique id matches the
            // device read in the constructor; otherwise the type icon is shown.
            if (deviceConnection == null || devId == null || !devId.equals(deviceConnection.getUniqueId())) {
                setFileIcon(iconView, fileType, true);
                return;
            }

            // If the device's IP differs from the one saved with the record, the saved IP in the
            // URL is replaced by the current one.
            if (!downloadInfo.getDeviceIp().equals(deviceConnection.getDeviceIp())) {
                url = url.replace(downloadInfo.getDeviceIp(), deviceConnection.getDeviceIp());
            }

            // The SMB URL is turned into an HTTP URL on the host and port from ServerConfig; an
            // empty result falls back to the type icon.
            url = SmbUrlUtil.toHttpUrl(url, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());
            if (TextUtils.isEmpty(url)) {
                setFileIcon(iconView, fileType, true);
                return;
            }

            // The view's tag holds the URL last requested for it, so rebinding the same row with
            // the same URL starts no new load.
            if (!url.equals(iconView.getTag())) {
                // Types 2 and 22 go through Universal Image Loader with image options. Types 4 and
                // 3 first show the type icon, then hand the URL to ConnectionManager with video or
                // audio options. Any other type just gets the type icon.
                if (fileType == 2 || fileType == 22) {
                    ImageLoader.getInstance().displayImage(url, iconView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getImageOptions(), null);
                }
                else if (fileType == 4) {
                    setFileIcon(iconView, fileType, false);
                    ConnectionManager.getInstance().loadThumbnail(url, iconView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getVideoOptions());
                }
                else if (fileType == 3) {
                    setFileIcon(iconView, fileType, false);
                    ConnectionManager.getInstance().loadThumbnail(url, iconView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getAudioOptions());
                }
                else {
                    setFileIcon(iconView, fileType, true);
                }
                // Set even when only the type icon was shown, so this URL is not tried again on
                // the next bind.
                iconView.setTag(url);
            }
        }
        else {
            // A local file must still exist; an empty path or a missing file falls back to the
            // type icon.
            if (TextUtils.isEmpty(url) || !new File(url).exists()) {
                setFileIcon(iconView, fileType, true);
                return;
            }

            if (fileType == 2 || fileType == 22) {
                url = ImageDownloader.Scheme.FILE.wrap(url);
            }
            if (!url.equals(iconView.getTag())) {
                if (fileType == 2 || fileType == 22) {
                    ImageLoader.getInstance().displayImage(url, iconView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getImageOptions(), null);
                }
                else if (fileType == 4) {
                    setFileIcon(iconView, fileType, false);
                    ConnectionManager.getInstance().loadThumbnail(url, iconView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getVideoOptions());
                }
                else if (fileType == 3) {
                    setFileIcon(iconView, fileType, false);
                    ConnectionManager.getInstance().loadThumbnail(url, iconView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getAudioOptions());
                }
                else {
                    setFileIcon(iconView, fileType, true);
                }
                iconView.setTag(url);
            }
        }
    }

    /**
     * 滑动删除，点击删除时逐行收缩删除
     */
    private void animateCollapse(final SwipeMenuLayout swipeLayout) {
        final ViewGroup.LayoutParams layoutParams = swipeLayout.getLayoutParams();
        // The height before collapsing is kept so the row can be restored afterwards, because the
        // same view is recycled for other tasks.
        final int origHeight = swipeLayout.getHeight();

        //开启删除动画
        ValueAnimator anim = ValueAnimator.ofInt(new int[]{origHeight, 0}).setDuration(300L);
        // Animates the row height from its current value to 0 over 300 ms, writing each frame's
        // value into the layout params.
        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                swipeLayout.setLayoutParams(layoutParams);
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Closes the swipe menu and resets alpha, translation and height, so the next task
                // this view shows appears as a normal row.
                swipeLayout.close();
                ViewHelper.setAlpha(swipeLayout, 1f);
                ViewHelper.setTranslationX(swipeLayout, 0f);

                final ViewGroup.LayoutParams lp = swipeLayout.getLayoutParams();
                lp.height = origHeight;
                swipeLayout.setLayoutParams(lp);
                // The task stored by the delete handler leaves the shared list only here; the tag
                // is cleared so a later animation end on this view removes nothing, and the redraw
                // then drops the row.
                TaskInfo removed = (TaskInfo) swipeLayout.getTag(R.id.tag_data);
                if (removed != null) {
                    swipeLayout.setTag(R.id.tag_data, null);
                    TransferInfoManager.getInstance().getTaskInfos().remove(removed);
                }
                TransferAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Holds the child views of one row and is kept in the row's tag, so a recycled row skips
     * findViewById.
     */
    private class ViewHolder {
        public SwipeMenuLayout swipeLayout;
        public RelativeLayout contentLayout;
        public Button deleteButton;
        public CircleImageView iconView;
        public TextView nameView;
        public TextView sizeView;
        public TextView progressText;
        public ProgressBar progressBar;
        public TextView finishText;
        public TextView speedText;
        public FrameLayout controlLayout;
        public ImageView cancelIcon;
        public ImageView transferAgainIcon;
    }
}
