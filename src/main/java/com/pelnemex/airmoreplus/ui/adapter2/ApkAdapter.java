/*
 * Lists the file entries of one document album with tickable rows, choosing the rows' type icon
 * and, for the APK album, an image strategy. The constructor builds a map from lower-cased file
 * type names to icon resources, and bindData looks up the album's name in it. Because of that
 * lookup, setAlbum must be called before any row binds. Selection is a list of entries that
 * refresh and selectAll fill with every item, that clearSelection and clearAll empty, and that
 * toggleSelection or a radio click flip per row. Clicks are wired in onPreBind and report the
 * position to the listener.
 */
package com.pelnemex.airmoreplus.ui.adapter2;

import android.app.Activity;
import android.view.View;

import com.pelnemex.airmoreplus.helper.ImageLoader;
import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager.ImageStrategy;
import com.pelnemex.airmoreplus.ui.media.list.CategoryListFragment;
import com.pelnemex.airmoreplus.ui.media.list.FileItemHolder;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.DocumentAlbum;
import com.media.data.model.FileEntry;
import com.c.d.contacts.FileDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApkAdapter<T extends FileEntry> extends BaseDataAdapter {

    private List<T> selectedItems = new ArrayList<>();

    private Activity activity;
    private DataObserver<Integer> listener;
    private boolean selectMode;
    private DocumentAlbum album;
    private Map<String, Integer> iconMap = new HashMap<>();
    /**
     * Lower-cased with the same default locale as the map keys, so it equals the key built for the
     * Apk type.
     */
    private final String apkTypeKey = FileDao.FileType.Apk.name().toLowerCase(Locale.getDefault());

    public ApkAdapter(Activity activity) {
        this.activity = activity;
        // icon resource for each lower-cased file type name
        FileDao.FileType[] array = CategoryListFragment.DOCUMENT_TYPES;
        // The two arrays are read in parallel, so type i gets icon i, and TYPE_ICONS needs at
        // least as many entries as DOCUMENT_TYPES.
        final int[] typeIcons = CategoryListFragment.TYPE_ICONS;
        for (int i = 0; i < array.length; i++) {
            iconMap.put(array[i].name().toLowerCase(Locale.getDefault()), typeIcons[i]);
        }
    }

    public void setAlbum(DocumentAlbum album) {
        this.album = album;
    }

    public List<T> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public void setListener(DataObserver listener) {
        this.listener = listener;
    }

    public void refresh() {
        selectedItems.clear();
        // The cast is unchecked: every item is taken to be a T, and an item of another type only
        // fails later, when it is read back as T.
        selectedItems.addAll((Collection<? extends T>) getItems());
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }
    
    public void clearAll() {
        // Empties both the list getItems returns and the selection, but calls no
        // notifyDataSetChanged, so the caller must redraw afterwards.
        getItems().clear();
        selectedItems.clear();
    }

    public void toggleSelection(int position) {
        // Positions past the last item are ignored. Outside select mode nothing changes and
        // nothing redraws.
        if (position > getCount() - 1) return;
        T item = (T) getItem(position);
        if (selectMode) {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
            } else {
                selectedItems.add(item);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    protected void bindItem(int position, ViewDelegate holder) {
        bindData(position, (FileItemHolder) holder);
    }

    @Override
    protected Class<FileItemHolder> getDelegateClass() {
        return FileItemHolder.class;
    }


    @Override
    protected void onPreBind(int position, ViewDelegate holder) {
        setClickHandler(position, (FileItemHolder) holder);
    }

    protected void setClickHandler(final int position, final FileItemHolder holder) {
        // super.onPreBind runs before the radio view gets a listener that captures this row's
        // position.
        super.onPreBind(position, holder);
        holder.radioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(position, holder);
            }
        });
    }

    /**
     * Touches only this row's radio view, and the animation plays only on ticking. The listener is
     * told the position even when select mode is off.
     */
    public void handleClick(int position, FileItemHolder holder) {
        T item = (T) getItem(position);
        if (selectMode) {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
                holder.radioView.setSelected(false);
            } else {
                selectedItems.add(item);
                holder.radioView.setSelected(true);
                holder.radioView.clearAnimation();
                holder.radioView.startAnimation(AnimationFactory.createFadeZoomSet());
            }
        }
        if (listener != null) {
            listener.onChanged(position);
        }
    }

    protected void bindData(int position, FileItemHolder holder) {
        T item = (T) getItem(position);
        ImageStrategy strategy = null;
        // Only an album whose name equals the lower-cased Apk type name gives the holder the APK
        // image strategy. Every other album passes null.
        if (apkTypeKey.equals(album.name)) {
            strategy = ImageLoader.getInstance().getApkImageStrategy();
        }
        // The icon is looked up by album name, not per entry, so all rows of one album share one
        // icon. A name missing from the map yields null.
        holder.bind(position, item, isSelectMode(), iconMap.get(album.name), strategy);
        holder.setChecked(selectedItems.contains(item));
    }

    public void selectAll() {
        refresh();
    }
}
