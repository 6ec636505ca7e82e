/*
 * Binds one photo grid cell. It shows the selection radio only in select mode, hides the fog
 * layer, and loads a thumbnail through Universal Image Loader, from an HTTP URL for SMB paths or
 * from a file URL otherwise.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.airmore.plus.R;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.media.data.model.FileEntry;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class PhotoGridItemHolder extends ViewDelegate {

    public ImageView icon;
    public ImageView radio;
    public View fogLayer;


    @Override
    public int getLayoutId() {
        return R.layout.grid_item_photo;
    }

    @Override
    public void initViews() {
        super.initViews();
        icon = (ImageView) findView(R.id.grid_icon);
        radio = (ImageView) findView(R.id.iv_radio);
        fogLayer = findView(R.id.rl_fog_layer);
    }

    public void bind(int position, FileEntry fileEntry, boolean isInSelectMode) {
        if (isInSelectMode) {
            radio.setVisibility(View.VISIBLE);
        } else {
            radio.setVisibility(View.GONE);
        }
        // Reset on every bind, so a recycled cell never keeps the layer from an earlier item.
        fogLayer.setVisibility(View.INVISIBLE);

        String iconUrl;

        // SMB paths get an address built from the server settings
        if (SmbUrlUtil.isSmbUrl(fileEntry.path)) {
            // SMB paths become the web server's HTTP URLs for them. Local paths use the
            // image loader's file scheme.
            iconUrl = SmbUrlUtil.toHttpUrl(fileEntry.path, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());
        } else {
            iconUrl = ImageDownloader.Scheme.FILE.wrap(fileEntry.path);
        }

        // An empty URL falls back to the default photo drawable.
        if (TextUtils.isEmpty(iconUrl)) {
            icon.setImageResource(R.mipmap.photo_df);
        } else {
            // The view's tag holds the last URL it loaded, so rebinding a recycled cell to the
            // same image skips a second load.
            if (!iconUrl.equals(icon.getTag())) {
                ImageLoader.getInstance().displayImage(iconUrl,
                        icon, com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getPhotoOptions(), null);
                icon.setTag(iconUrl);
            }
        }
    }

    /**
     * Only changes the radio's selected state. Whether the radio is visible is decided in bind.
     */
    public void setChecked(boolean checked) {
        this.radio.setSelected(checked);
    }
}
