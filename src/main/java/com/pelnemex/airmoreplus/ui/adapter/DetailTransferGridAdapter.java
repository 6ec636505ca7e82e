/*
 * Feeds a grid of thumbnails for transfer records, each cell bound from a DownloadInfo in a list
 * that callers fill through getDownloads. Cells reuse a holder kept in the view's tag, and
 * loadThumbnail chooses the image source. An SMB path from the connected device is fetched over
 * HTTP using ServerConfig's host and port. A local file that exists is loaded with the file
 * scheme. Everything else shows the default photo. The ImageView tag keeps the last path, so
 * rebinding a cell to the same path does nothing.
 */
package com.pelnemex.airmoreplus.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.smb.manager.ConnectManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 传输记录详情 grid适配器，显示文件缩略图
 */
public class DetailTransferGridAdapter extends BaseAdapter {

    private final String logTag = "DetailTransferGridAdapter";
    private final int thumbSize = 60;
    private List<DownloadInfo> downloads = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private SmbDevice localDevice;

    @Override
    public Object getItem(int position) {
        return getDownload(position);
    }

    public DetailTransferGridAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once here, so later connection changes are not picked up.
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
        GridViewHolder holder;
        View ret;
        if (view == null) {
            holder = new GridViewHolder();
            ret = inflater.inflate(R.layout.grid_history_item, null);
            holder.icon = (ImageView) ret.findViewById(R.id.grid_icon);
            ret.setTag(holder);
        } else {
            ret = view;
            holder = (GridViewHolder) view.getTag();
        }

        DownloadInfo info = getDownload(position);
        bindHolder(holder, info.getTaskInfo(), info);

        return ret;
    }

    private void bindHolder(GridViewHolder holder, TaskInfo info, DownloadInfo downloadInfo) {
        loadThumbnail(holder.icon, info, downloadInfo);
    }

    private void loadThumbnail(ImageView imageView, TaskInfo info, DownloadInfo downloadInfo) {

        String uniqueId = info.getUniqueId();
        String savePath = downloadInfo.getSavePath();

        if (SmbUrlUtil.isSmbUrl(savePath)) {
            // Thumbnails are fetched from the share only when the record's unique id matches the
            // connected device's; other remote records get the placeholder.
            if (localDevice != null && uniqueId != null && uniqueId.equals(localDevice.getUniqueId())) {
                String url = savePath;
                // A stale stored IP is replaced in the path by the device's current IP before the
                // conversion.
                if (!downloadInfo.getDeviceIp().equals(localDevice.getDeviceIp())) {
                    url = savePath.replace(downloadInfo.getDeviceIp(), localDevice.getDeviceIp());
                }

                String imagePath = SmbUrlUtil.toHttpUrl(url, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());

                // A cell rebound to the URL it already shows is left alone, which avoids a
                // repeated request.
                if (imagePath.equals((String) imageView.getTag())) {
                    return;
                }
                ImageLoader.getInstance().displayImage(imagePath, imageView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getGridImageOptions(), null);
                imageView.setTag(imagePath);
            } else {
                showPlaceholder(imageView, savePath);
            }
        } else {
            // Every existing file is shown through the image loader with the grid options,
            // whatever its file type. A missing local file falls back to the placeholder.
            if (!new File(savePath).exists()) {
                showPlaceholder(imageView, savePath);
                return;
            }

            String path = ImageDownloader.Scheme.FILE.wrap(savePath);
            if (path.equals((String) imageView.getTag())) {
                return;
            }
            ImageLoader.getInstance().displayImage(path, imageView, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getGridImageOptions(), null);
            imageView.setTag(path);
        }

    }

    /**
     * Shows the default photo and records the raw path as the tag. The raw path never equals a
     * file-scheme path, so a file that appears later still loads.
     */
    private void showPlaceholder(ImageView imageView, String path) {
        imageView.setImageResource(R.mipmap.photo_df);
        imageView.setTag(path);
    }

    private class GridViewHolder {
        public ImageView icon;
    }
}
