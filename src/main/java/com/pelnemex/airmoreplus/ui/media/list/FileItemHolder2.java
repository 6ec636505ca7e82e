/*
 * Binds one file-list row to a FileEntry that is either a remote SMB entry or a local
 * DocumentItem, and keeps the row's checkbox, icon, size and date views in step with it. initView
 * must run first: it looks up the views, measures the checkbox's natural width and collapses it to
 * zero. bind then routes by path to bindPcFile or bindLocalFile, which both pick a numeric type,
 * hide the size for type 1, resize the checkbox through updateRadioWidth and load an icon. The
 * icon view's tag holds the last URL or path shown, so rebinding the same entry skips a reload.
 * The date view's tag holds the folder whose entry count is being computed off the main thread.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.fileutil.HandlerUtil;
import com.pelnemex.airmoreplus.helper.FileIconMapper;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.dialog2.SizeFormatter;
import com.pelnemex.airmoreplus.ui.widget.SwipeMenuLayout;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.mvpframe.util.ViewUtils;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.media.data.model.DocumentItem;
import com.media.data.model.FileEntry;

import java.io.File;
import java.io.FilenameFilter;

/**
 * T must be a SmbFileInfo when its path is an SMB URL and a DocumentItem otherwise, because bind
 * casts to one of those two types by path.
 */
public class FileItemHolder2<T extends FileEntry> extends ViewDelegate {
    private Activity activity;
    public SwipeMenuLayout swipeLayout;
    public ImageView iconView; // 图标。
    public RelativeLayout contentLayout;
    public ImageView radioView; // 选择按钮。
    public TextView nameView; // 标题。
    public TextView sizeView; // 大小。
    public TextView dateView; // 修改日期。
    public Button sendButton; // 发送按钮。
    public Button deleteButton; // 删除按钮。
    private T item;
    private boolean shareMode;
    /**
     * Layout params of radioView, mutated in place by every width change including each animation
     * frame, then reapplied with setLayoutParams.
     */
    private ViewGroup.LayoutParams radioParams;
    /**
     * True once the checkbox has animated open; lets updateRadioWidth animate only when the state
     * changes and snap the width otherwise.
     */
    private boolean radioExpanded = false;
    /**
     * Length of the open and close animations in milliseconds.
     */
    private final int animDuration = 200;
    private int radioWidth; // 复选框展开后的宽度。

    @Override
    public int getLayoutId() {
        return R.layout.list_item_folder;
    }

    @Override
    public void initView() {
        super.initView();
        activity = getHostActivity();
        swipeLayout = (SwipeMenuLayout) findView(R.id.sml_item_layout);
        contentLayout = (RelativeLayout) findView(R.id.rl_item_content);
        radioView = (ImageView) findView(R.id.iv_radio);
        iconView = (ImageView) findView(R.id.iv_item_icon);
        nameView = (TextView) findView(R.id.tv_item_name);
        dateView = (TextView) findView(R.id.tv_item_date);
        sizeView = (TextView) findView(R.id.tv_item_size);
        sendButton = (Button) findView(R.id.btn_send);
        deleteButton = (Button) findView(R.id.btn_delete);

        // Measured before collapsing so radioWidth holds the natural width the open animation
        // grows to; the width is then set to 0 so every row starts with the checkbox hidden.
        ViewUtils.measureView(radioView);
        radioWidth = radioView.getMeasuredWidth();
        radioParams = radioView.getLayoutParams();
        radioParams.width = 0;
        radioView.setLayoutParams(radioParams);
    }

    public void setChecked(boolean checked) {
        radioView.setSelected(checked);
    }

    /**
     * checked drives the checkbox width here, while setChecked sets its selected state. On an
     * empty path only the unknown icon is set and item is left unchanged. item is assigned after
     * binding so bindLocalFile can still compare against the previously bound entry.
     */
    public void bind(T item, boolean checked, boolean shareMode) {
        this.shareMode = shareMode;
        nameView.setText(item.name);

        // 路径为空时显示未知文件图标。
        if (TextUtils.isEmpty(item.path)) {
            iconView.setImageResource(R.mipmap.ic_unknown);
            return;
        }

        if (SmbUrlUtil.isSmbUrl(item.path)) {
            bindPcFile((SmbFileInfo) item, checked);
        } else {
            bindLocalFile((DocumentItem) item, checked);
        }

        this.item = item;
    }

    /**
     * 更新复选框宽度。
     *
     * @param checked 是否勾选。
     */
    private void updateRadioWidth(boolean checked, int type) {
        // Type 1 entries (directories on the SMB side) never show the checkbox; the width is
        // forced to 0 without touching radioExpanded.
        if (type == 1) {
            radioParams.width = 0;
            radioView.setLayoutParams(radioParams);
        } else if (checked && !radioExpanded) {
            radioExpanded = true;
            ValueAnimator anim = ValueAnimator.ofInt(new int[]{0, radioWidth}).setDuration(animDuration);
            anim.setInterpolator(new DecelerateInterpolator()); // 产生 由快到慢 的效果。
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    radioParams.width = (Integer) animator.getAnimatedValue();
                    radioView.setLayoutParams(radioParams);
                }
            });
            anim.start();
        } else if (!checked && radioExpanded) {
            radioExpanded = false;
            ValueAnimator anim = ValueAnimator.ofInt(new int[]{radioWidth, 0}).setDuration(animDuration);
            anim.setInterpolator(new DecelerateInterpolator()); // 产生 由快到慢 的效果。
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    radioParams.width = (Integer) animator.getAnimatedValue();
                    radioView.setLayoutParams(radioParams);
                }
            });
            anim.start();
        } else if (checked) {
            radioParams.width = radioWidth;
            radioView.setLayoutParams(radioParams);
        } else {
            radioParams.width = 0;
            radioView.setLayoutParams(radioParams);
        }
    }

    /**
     * 绑定电脑文件信息。
     */
    private void bindPcFile(SmbFileInfo smbFile, boolean checked) {
        // modifiedTime is multiplied by 1000, so it is read as seconds and formatted as
        // milliseconds; for example 90 becomes 90000.
        dateView.setText(DateFormatter.formatDateTime(smbFile.modifiedTime * 1000L));
        sizeView.setText(SizeFormatter.formatSize(activity, smbFile.size));
        int type;

        // Directories are forced to type 1 from the flag; other entries are typed from the file
        // name.
        if (smbFile.isDirectory) {
            type = 1;
        } else {
            type = FileTypeMapper.getTypeForFileName(smbFile.path);
        }

        if (type == 1) {
            // INVISIBLE rather than GONE keeps the size view's space in the row layout for
            // folders.
            sizeView.setVisibility(View.INVISIBLE);
        } else {
            sizeView.setVisibility(View.VISIBLE);
        }

        // 是否显示勾选框。
        updateRadioWidth(checked, type);
        loadThumbnail(iconView, smbFile.path, type);
    }

    /**
     * 绑定手机文件信息。
     */
    private void bindLocalFile(DocumentItem localItem, boolean checked) {
        sizeView.setText(SizeFormatter.formatSize(activity, localItem.size));
        File localFile = new File(localItem.path);
        // Unlike bindPcFile, the type comes from the File object itself rather than from a
        // directory flag.
        int type = FileTypeMapper.getTypeForFile(localFile);

        if (type == 1) {
            sizeView.setVisibility(View.INVISIBLE);

            // The count is only recomputed when the row is bound to a different entry; rebinding
            // the same item keeps the text already in dateView.
            if (!localItem.equals(item)) {
                showFolderCount(dateView, localFile);
            }
        } else {
            dateView.setText(DateFormatter.formatDateTime(localItem.modifiedTime * 1000L));
            sizeView.setVisibility(View.VISIBLE);
        }

        // 是否显示勾选框。
        updateRadioWidth(checked, type);
        loadLocalThumbnail(iconView, localItem.path, type);
    }

    /**
     * In share mode type 1 gets the shared-folder icon; every other case uses the FileIconMapper
     * icon for the type.
     */
    private void setDefaultIcon(ImageView imageView, int type) {
        int id = FileIconMapper.getFileIconResId(type);

        if (shareMode && type == 1) {
            imageView.setImageResource(R.mipmap.ic_folder_share);
        } else {
            imageView.setImageResource(id);
        }
    }

    /**
     * 加载文件缩略图。
     */
    private void loadThumbnail(ImageView imageView, String path, int type) {
        // A pending load for a different URL on this recycled view is cancelled first, so an old
        // image cannot arrive after the row is rebound.
        String url = SmbUrlUtil.toHttpUrl(path,
                ServerConfig.getInstance().getHost(),
                ServerConfig.getInstance().getPort());
        if (!TextUtils.equals(url, (String) imageView.getTag())) {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }

        // Type 2 goes straight to the image loader. Types 4 and 3 show the default icon first, so
        // the row has an icon until ConnectionManager delivers a thumbnail. Other types only get
        // the default icon.
        if (!TextUtils.isEmpty(url)) {
            if (!url.equals(imageView.getTag())) {
                if (type == 2) {
                    ImageLoader.getInstance().displayImage(url, imageView,
                            com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getPhotoOptions(), null);
                } else if (type == 4) {
                    setDefaultIcon(imageView, type);
                    ConnectionManager.getInstance().loadThumbnail(url, imageView,
                            com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getVideoOptions());
                } else if (type == 3) {
                    setDefaultIcon(imageView, type);
                    ConnectionManager.getInstance().loadThumbnail(url, imageView,
                            com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getMusicOptions());
                } else {
                    setDefaultIcon(imageView, type);
                }

                // Recording the URL lets the equality check above skip a repeat load when the same
                // entry is rebound.
                imageView.setTag(url);
            }
        } else {
            setDefaultIcon(imageView, type); // 不显示缩略图。
            imageView.setTag(url);
        }
    }

    /**
     * 加载文件缩略图。
     */
    private void loadLocalThumbnail(ImageView imageView, String path, int type) {
        if (type == 2) {
            path = ImageDownloader.Scheme.FILE.wrap(path);
        }

        // Same cancel, load and tag logic as loadThumbnail, with the local path in place of an
        // HTTP URL.
        if (!TextUtils.equals(path, (String) imageView.getTag())) {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }

        if (!TextUtils.isEmpty(path)) {
            if (!path.equals(imageView.getTag())) { // 防止重复加载。
                if (type == 2) {
                    ImageLoader.getInstance().displayImage(path, imageView,
                            com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getPhotoOptions(), null);
                } else if (type == 4) {
                    setDefaultIcon(imageView, type);
                    ConnectionManager.getInstance().loadThumbnail(path, imageView,
                            com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getVideoOptions());
                } else if (type == 3) {
                    setDefaultIcon(imageView, type);
                    ConnectionManager.getInstance().loadThumbnail(path, imageView,
                            com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getMusicOptions());
                } else {
                    setDefaultIcon(imageView, type);
                }

                imageView.setTag(path);
            }
        } else {
            setDefaultIcon(imageView, type); // 不显示缩略图。
            imageView.setTag(path);
        }
    }

    /**
     * Shows a count of 0 at once, then counts visible entries on a TaskExecutor thread and posts
     * the result to the handler's thread. tv's tag marks which folder the text belongs to. A
     * recycled row rebound to another folder has a different tag, so the stale result fails the
     * reference comparison and is dropped. The result is also dropped once the delegate is
     * destroyed.
     */
    private void showFolderCount(TextView tv, File folder) {
        tv.setText(activity.getString(R.string.category_count, String.valueOf(0)));
        tv.setTag(folder);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String[] items = folder.list(visibleFileFilter);
                // File.list returns null when the folder cannot be listed, and that is counted as
                // 0.
                final int count = (items == null ? 0 : items.length);

                HandlerUtil.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        File tagFolder = (File) tv.getTag();

                        if (!isDestroyed() && folder == tagFolder) {
                            tv.setText(activity.getString(R.string.category_count, String.valueOf(count)));
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the hidden-files setting on every call, so a change applies to the next listing. With
     * hidden files off, empty names and names starting with a dot, such as .nomedia, are rejected.
     */
    public static FilenameFilter visibleFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            if (AppSettings.getInstance().isDisplayHiddenFiles()) {
                return true;
            }

            return !(TextUtils.isEmpty(name) || name.startsWith("."));
        }
    };
}
