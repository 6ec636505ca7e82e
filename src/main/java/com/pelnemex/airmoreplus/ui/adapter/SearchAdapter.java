/*
 * Shows search results of one kind, chosen by the view type given at construction, in swipeable
 * rows built by SearchItemDelegate. bindItem wires the row, send and delete clicks to an optional
 * OnItemActionListener. It then casts the item to the model that matches the view type and fills
 * in the name, size, time and icon. Thumbnails go through ConnectionManager with the imageLoader
 * strategy. That strategy caches generated bitmaps on storage, keyed by path and by the icon width
 * recorded from the last bound row.
 */
package com.pelnemex.airmoreplus.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.fileutil.AlbumNameResolver;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager.ImageStrategy;
import com.pelnemex.airmoreplus.ui.binding.SearchItemDelegate;
import com.pelnemex.airmoreplus.ui.dialog2.SizeFormatter;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.common.util.CacheKeys;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.imageutil.BitmapUtil;
import com.media.data.model.AudioItem;
import com.app.core.model.Contact;
import com.media.data.model.DocumentItem;
import com.media.data.model.FileEntry;
import com.media.data.model.FileItem;

import java.io.File;

public class SearchAdapter<T extends FileEntry> extends BaseDataAdapter<T, SearchItemDelegate> {

    private final String logTag = "SearchAdapter";
    private Context context;
    /**
     * Fixed at construction. It selects both the model each row is cast to and the kind of
     * thumbnail the strategy builds.
     */
    private int viewType;
    private OnItemActionListener itemListener;
    /**
     * Width of the icon in the most recently bound row; it is 0 until a bound icon has been laid
     * out.
     */
    private int itemWidth;
    private ImageStrategy imageLoader = new ImageStrategy() {
        @Override
        public Bitmap load(String path, int width, int height) {
            Bitmap bitmap = null;
            android.util.Log.d(logTag, "loadBitmap = " + width + "*" + height + "*" + itemWidth);
            String pathTemp = CacheKeys.buildCachePath(path, itemWidth, itemWidth, StorageUtil.cachePath);
            File file = new File(pathTemp);
            if (!file.exists()) {
                // View type 3 uses album art, 4 a video frame, 10 or an installer package file an
                // app icon; any other type falls back to album art.
                if (viewType == 3) {
                    bitmap = BitmapUtil.getAlbumArtByPath(context, path, -1, -1);
                } else if (viewType == 4) {
                    bitmap = BitmapUtil.getVideoThumbnail(path, true);
                } else if (viewType == 10 || FileTypeMapper.getTypeForFileName(path) == 10) {
                    bitmap = BitmapUtil.getApkIcon(context, path, itemWidth, itemWidth);
                } else {
                    bitmap = BitmapUtil.getAlbumArtByPath(context, path, -1, -1);
                }
                if (bitmap != null) {
                    BitmapUtil.saveBitmap(bitmap, pathTemp, 100);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(pathTemp, null);
            }
            return bitmap;
        }
    };

    public SearchAdapter(Context context, int type) {
        this.context = context;
        this.viewType = type;
    }

    public void setItemListener(OnItemActionListener listener) {
        this.itemListener = listener;
    }

    @Override
    protected Class<SearchItemDelegate> getDelegateClass() {
        return SearchItemDelegate.class;
    }

    @Override
    protected void bindItem(final int position, final SearchItemDelegate holder) {
        // Each view type expects its own model class. A null item leaves the row's text and icon
        // as they were, and a view type not listed here binds only the click handlers.
        final Object pickPathBean = getItem(position);
        bindClickListeners(position, holder, pickPathBean);

        if (viewType == 3) {
            if (pickPathBean != null) {
                bindAudioItem(holder, (AudioItem) pickPathBean);
            }
        } else if (viewType == 4) {
            if (pickPathBean != null) {
                bindRecordItem(holder, (FileItem) pickPathBean);
            }
        } else if (viewType == 20 || viewType == 0) {
            if (pickPathBean != null) {
                bindMediaItem(holder, (DocumentItem) pickPathBean);
            }
        } else if (viewType == 99 || viewType == 98) {
            if (pickPathBean != null) {
                bindSmbFileInfo(holder, (SmbFileInfo) pickPathBean);
            }
        } else if (viewType == 30) {
            if (pickPathBean != null) {
                bindGroupItem(holder, (Contact) pickPathBean);
            }
        }

        // Recorded after binding. The strategy reads this field when it runs, so loads see the
        // latest row's width.
        itemWidth = holder.iconView.getWidth();

    }

    private void bindClickListeners(final int position, final SearchItemDelegate holder, final Object pickPathBean) {
        // The bean is kept on the row and read back at click time, so a click reports whatever
        // item the row last bound.
        holder.contentLayout.setTag(R.id.tag_data, pickPathBean);
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object bean = holder.contentLayout.getTag(R.id.tag_data);
                if (itemListener != null) {
                    itemListener.onItemClick(position, holder, bean);
                }
            }
        });

        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object bean = holder.contentLayout.getTag(R.id.tag_data);
                if (itemListener != null) {
                    itemListener.onItemAction(position, holder, bean);
                    // The swipe menu closes only when a listener handled the tap; with no
                    // listener, both buttons do nothing.
                    holder.swipeLayout.close();
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object bean = holder.contentLayout.getTag(R.id.tag_data);
                if (itemListener != null) {
                    itemListener.onItemMore(position, holder, bean);
                    holder.swipeLayout.close();
                }
            }
        });
    }

    public void loadImage(SearchItemDelegate holder, String path, ImageStrategy loader) {
        ConnectionManager.getInstance().loadThumbnail(path, holder.iconView, loader);
    }

    /*************************
     * DATA
     *******************************/

    public void clearItems() {
        // Empties BaseDataAdapter's list directly rather than through clearAll.
        getItems().clear();
    }

    /***************************
     * BIND VIEW
     ********************************/

    private void bindGroupItem(final SearchItemDelegate holder, Contact contact) {
        // A structured name, when present, takes precedence over the plain display name.
        if (contact.name != null) {
            holder.setName(contact.name.displayName);
        } else {
            holder.setName(contact.displayName);
        }

        holder.subLineLayout.setVisibility(View.GONE);
        holder.subLineContainer.setVisibility(View.VISIBLE);
        holder.sendButton.setVisibility(View.GONE);

        // With no phone numbers, the first line is cleared.
        if (contact.phones.size() > 0)
            holder.sub1Text.setText(contact.phones.get(0).number);
        else
            holder.sub1Text.setText("");
        // Only the first two numbers are shown; the second line is hidden unless a second number
        // exists.
        if (contact.phones.size() > 1) {
            holder.sub2Text.setVisibility(View.VISIBLE);
            holder.sub2Text.setText(contact.phones.get(1).number);
        } else {
            holder.sub2Text.setVisibility(View.GONE);
        }

        String data = (String) holder.iconView.getTag();
        // The icon is reset only when its tag differs from this contact's id. The photo is fetched
        // right here during binding, and the type icon stays when there is no photo or the id is
        // empty.
        if (!contact.contactId.equals(data)) {
            holder.setIconByType(viewType);
            Bitmap bmp = AlbumNameResolver.getContactPhoto(context, contact.contactId);
            if (!TextUtils.isEmpty(contact.contactId) && bmp != null)
                holder.iconView.setImageBitmap(bmp);
        }
    }

    private void bindSmbFileInfo(final SearchItemDelegate holder, SmbFileInfo smbFileInfo) {
        holder.setName(smbFileInfo.name);
        holder.sizeText.setText(SizeFormatter.formatSize(holder.getHostActivity(), smbFileInfo.size));

        // The modified time is scaled by 1000 in long arithmetic before formatting, e.g. 90
        // becomes 90000.
        holder.timeText.setText(DateFormatter.format(smbFileInfo.modifiedTime * 1000L, "yyyy/MM/dd"));
        int type = FileTypeMapper.getTypeForFileName(smbFileInfo.name);
        android.util.Log.d(logTag, "initData model type:" + type);
        holder.setIconByType(type);
    }

    private void bindMediaItem(SearchItemDelegate holder, DocumentItem media) {
        holder.setName(media.name);
        holder.sizeText.setText(SizeFormatter.formatSize(holder.getHostActivity(), media.size));
        holder.timeText.setText(DateFormatter.format(media.modifiedTime * 1000L, "yyyy/MM/dd"));
        int type = FileTypeMapper.getTypeForFileName(media.name);
        android.util.Log.d(logTag, "initData model type:" + type);
        holder.setIconByType(type);

        // 安装包类型加载应用图标
        if (type == 10 && !TextUtils.isEmpty(media.path)) {
            android.util.Log.d(logTag, "initData model path:" + media.path);
            // Goes through imageLoader, which builds the app icon because the name maps to type 10
            // even though the view type is 20 or 0.
            loadImage(holder, media.path, imageLoader);
        }
    }

    private void bindRecordItem(final SearchItemDelegate holder, FileItem record) {
        holder.setName(record.name);

        // The duration value is passed to the same date formatter with an hours-minutes-seconds
        // pattern.
        String time = DateFormatter.format(record.duration, "HH:mm:ss");
        holder.timeText.setText(time);
        holder.sizeText.setText(SizeFormatter.formatSize(holder.getHostActivity(), record.size));

        String data = (String) holder.iconView.getTag();
        // Skips the icon reset and reload when the icon's tag already matches this path; an empty
        // path keeps the type icon.
        if (!record.path.equals(data)) {
            holder.setIconByType(viewType);
            if (!TextUtils.isEmpty(record.path)) {
                loadImage(holder, record.path, imageLoader);
            }
        }
    }

    private void bindAudioItem(SearchItemDelegate holder, AudioItem music) {
        holder.setName(music.name);
        final String singer;
        // An empty artist or the literal "<unknown>" shows the localized unknown-singer text in
        // the time field.
        if (TextUtils.isEmpty(music.artist) || "<unknown>".equals(music.artist)) {
            singer = context.getString(R.string.unknown_singer);
        } else {
            singer = music.artist;
        }
        holder.timeText.setText(singer);
        holder.sizeText.setText(SizeFormatter.formatSize(holder.getHostActivity(), music.size));

        String data = (String) holder.iconView.getTag();
        if (!music.path.equals(data)) {
            holder.setIconByType(viewType);
            if (!TextUtils.isEmpty(music.path)) {
                loadImage(holder, music.path, imageLoader);
            }
        }
    }

    /***************************
     * EVENT LISTENER
     *******************************/

    public interface OnItemActionListener {
        /**
         * These are called from the row body, the send button and the delete button respectively,
         * each with the row position, the holder and the bound bean.
         */
        void onItemClick(int position, SearchItemDelegate holder, Object pickPathBean);

        void onItemAction(int position, SearchItemDelegate holder, Object pickPathBean);

        void onItemMore(int position, SearchItemDelegate holder, Object pickPathBean);
    }

}
