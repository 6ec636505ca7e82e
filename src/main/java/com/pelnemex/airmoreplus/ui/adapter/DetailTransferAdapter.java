/*
 * Feeds a list view with finished transfer records, one row per DownloadInfo in a plain list that
 * callers fill through getDownloads. getView inflates or recycles a row, and bindItem writes the
 * name, formatted size and finish time, then hands the icon to loadThumbnail. loadThumbnail picks
 * a source from the save path. An SMB path on the connected device becomes an HTTP URL built with
 * ServerConfig. A local path is read from disk. Anything else gets a type icon. Each ImageView's
 * tag remembers the last path shown, so a recycled row skips reloading the same thumbnail.
 */
package com.pelnemex.airmoreplus.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.helper.FileIconMapper;
import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.dialog2.SizeFormatter;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.common.date.DateFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 传输记录详情适配器，显示文件名称、大小和完成时间
 */
public class DetailTransferAdapter extends BaseAdapter {

    private final String logTag = "DetailTransferAdapter";
    private final int thumbSize = 60;
    private List<DownloadInfo> downloads = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Captured once in the constructor, so a later change of connected device is not seen by this
     * adapter.
     */
    private SmbDevice localDevice;

    @Override
    public Object getItem(int position) {
        return getDownload(position);
    }

    public DetailTransferAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        localDevice = ConnectManager.getInstance().getConnectedDevice();
    }

    public List<DownloadInfo> getDownloads() {
        return downloads;
    }

    @Override
    public int getCount() {
        return downloads.size();
    }

    public DownloadInfo getDownload(int position) {
        return downloads.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DetailViewHolder holder;
        View ret;
        // A row is inflated only when there is no view to recycle. The holder is stored as the
        // row's tag so later calls reuse the looked-up views, and the radio is hidden once here.
        if (view == null) {
            holder = new DetailViewHolder();
            ret = inflater.inflate(R.layout.list_item_file, null);
            holder.radio = ((ImageView) ret.findViewById(R.id.iv_radio));
            holder.icon = ((ImageView) ret.findViewById(R.id.iv_item_icon));
            holder.name = ((TextView) ret.findViewById(R.id.tv_item_name));
            holder.size = ((TextView) ret.findViewById(R.id.tv_item_size));
            holder.date = ((TextView) ret.findViewById(R.id.tv_item_date));
            holder.radio.setVisibility(View.GONE);
            ret.setTag(holder);
        } else {
            ret = view;
            holder = (DetailViewHolder) view.getTag();
        }

        DownloadInfo info = getDownload(position);
        bindItem(holder, info);

        return ret;
    }

    private void bindItem(DetailViewHolder holder, DownloadInfo info) {
        holder.name.setText(info.getFileName());
        holder.size.setText(SizeFormatter.formatSize(context, info.getFileSize()));
        holder.date.setText(DateFormatter.formatDate(info.getFinishTime()));
        loadThumbnail(holder.icon, info.getTaskInfo(), info);
    }

    private void setFileIcon(ImageView imageView, int fileType) {
        int resId = FileIconMapper.getFileIconResId(fileType);

        // 图片类型统一使用默认图片占位
        if (fileType == 2 || fileType == 22) {
            resId = R.mipmap.photo_df;
        }

        imageView.setImageResource(resId);
    }

    private void loadThumbnail(ImageView imageView, TaskInfo info, DownloadInfo downloadInfo) {
        // An earlier request on this view is cancelled first, because a recycled row may still be
        // waiting on the thumbnail of the item it showed before.
        com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().cancelDisplay(imageView);

        String uniqueId = info.getUniqueId();
        String savePath = downloadInfo.getSavePath();
        int fileType = downloadInfo.getFileType();

        if (SmbUrlUtil.isSmbUrl(savePath)) {
            // Only files saved on the device captured as connected are fetched. Otherwise the row
            // shows the type icon, and a null local device or unique id also ends up there.
            if (localDevice != null && uniqueId != null && uniqueId.equals(localDevice.getUniqueId())) {

                String url = savePath;
                if (!downloadInfo.getDeviceIp().equals(localDevice.getDeviceIp())) {
                    url = savePath.replace(downloadInfo.getDeviceIp(), localDevice.getDeviceIp());
                }

                String imagePath = SmbUrlUtil.toHttpUrl(url, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());

                // When no HTTP URL comes back, the type icon is shown and the empty value becomes
                // the tag.
                if (TextUtils.isEmpty(imagePath)) {
                    setFileIcon(imageView, fileType);
                    imageView.setTag(imagePath);
                    return;
                }

                // If this view already shows the same URL, the current image is left in place.
                if (imagePath.equals((String) imageView.getTag())) {
                    return;
                }

                // Types 2 and 22 are drawn by the image loader with the image options. Types 4 and
                // 3 first show the type icon, then ask ConnectionManager for a thumbnail with the
                // video or audio strategy. Any other type keeps only the icon.
                if (fileType == 2 || fileType == 22) {
                    ImageLoader.getInstance().displayImage(imagePath, imageView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getImageOptions(), null);
                } else if (fileType == 4) {
                    setFileIcon(imageView, fileType);
                    ConnectionManager.getInstance().loadThumbnail(imagePath, imageView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getVideoStrategy());
                } else if (fileType == 3) {
                    setFileIcon(imageView, fileType);
                    ConnectionManager.getInstance().loadThumbnail(imagePath, imageView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getAudioStrategy());
                } else {
                    setFileIcon(imageView, fileType);
                }
                imageView.setTag(imagePath);
            } else {
                setFileIcon(imageView, fileType);
                imageView.setTag(savePath);
            }
        } else {
            // A local path that is empty or no longer exists on disk gets the type icon, with the
            // raw path as the tag.
            if (TextUtils.isEmpty(savePath) || !new File(savePath).exists()) {
                setFileIcon(imageView, fileType);
                imageView.setTag(savePath);
                return;
            }

            // Image paths are wrapped in the file scheme before the tag check, so for these types
            // the tag holds the wrapped form and matches it on the next bind.
            if (fileType == 2 || fileType == 22) {
                savePath = ImageDownloader.Scheme.FILE.wrap(savePath);
            }

            if (savePath.equals((String) imageView.getTag())) {
                return;
            }

            if (fileType == 2 || fileType == 22) {
                ImageLoader.getInstance().displayImage(savePath, imageView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getImageOptions(), null);
            } else if (fileType == 4) {
                setFileIcon(imageView, fileType);
                ConnectionManager.getInstance().loadThumbnail(savePath, imageView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getVideoStrategy());
            } else if (fileType == 3) {
                setFileIcon(imageView, fileType);
                ConnectionManager.getInstance().loadThumbnail(savePath, imageView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getAudioStrategy());
            } else {
                setFileIcon(imageView, fileType);
            }
            imageView.setTag(savePath);
        }

    }


    private class DetailViewHolder {
        public ImageView radio;
        public ImageView icon;
        public TextView name;
        public TextView size;
        public TextView date;
    }
}
