/*
 * Lists document albums, one row per file type, with tickable rows and file counts for the whole
 * list and for the ticked rows. The constructor maps each lower-cased type name to an icon
 * resource, and bindData picks a row's icon by the album's name. Selection is a list of albums
 * that refresh and selectAll fill with every item, that clearSelection and deselectAll empty, and
 * that toggleSelection or a radio click flip per row. Clicks are wired in onPreBind and report the
 * position to the listener. The methods after bindData forward to the ones above under other
 * names.
 */
package com.pelnemex.airmoreplus.ui.adapter2;

import android.app.Activity;
import android.view.View;

import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.media.list.CategoryItemView;
import com.pelnemex.airmoreplus.ui.media.list.CategoryListFragment;
import com.pelnemex.airmoreplus.ui.model.FileTypeInfo;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.DocumentAlbum;
import com.c.d.contacts.FileDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GenericSelectAdapter<T extends DocumentAlbum> extends BaseDataAdapter {

    private List<T> selectedItems = new ArrayList<>();

    private Activity activity;
    private DataObserver<Integer> listener;
    private boolean selectMode;
    private Map<String, Integer> iconMap = new HashMap<>();

    public GenericSelectAdapter(Activity activity) {
        this.activity = activity;
        // icon resource for each lower-cased file type name
        FileDao.FileType[] array = CategoryListFragment.DOCUMENT_TYPES;
        // Read in parallel with DOCUMENT_TYPES: type i gets icon i, so this array needs at least
        // as many entries.
        final int[] typeIcons = CategoryListFragment.TYPE_ICONS;
        for (int i = 0; i < array.length; i++) {
            iconMap.put(array[i].name().toLowerCase(Locale.getDefault()), typeIcons[i]);
        }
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

    /**
     * Sums the count field of each ticked album and never looks at its files list, so it can
     * differ from countFiles for the same albums. For example, ticked albums with counts 4 and 7
     * give 11.
     */
    public int countSelected() {
        int total = 0;
        for (T t : getSelectedItems()) {
            total += t.count;
        }
        return total;
    }

    /**
     * Counts files over every item. A FileTypeInfo or DocumentAlbum adds the size of its files
     * list when that list is non-null, otherwise its count field, and any other item adds nothing.
     * For example, an item listing 4 files plus one with no list and count 7 give 11.
     */
    public int countFiles() {
        int total = 0;
        List<Object> list = getItems();
        for (Object obj : list) {
            if (obj instanceof FileTypeInfo) {
                FileTypeInfo info = (FileTypeInfo) obj;
                if (info.files != null) {
                    total += info.files.size();
                } else {
                    total += info.count;
                }
                // continue stops an item that is both a FileTypeInfo and a DocumentAlbum from
                // being counted a second time.
                continue;
            }
            if (obj instanceof DocumentAlbum) {
                DocumentAlbum album = (DocumentAlbum) obj;
                if (album.files != null) {
                    total += album.files.size();
                } else {
                    total += album.count;
                }
            }
        }
        return total;
    }

    public void setListener(DataObserver listener) {
        this.listener = listener;
    }

    public void refresh() {
        selectedItems.clear();
        // Unchecked cast: every item is taken to be a T, and a mismatch only surfaces when the
        // item is read back as T.
        selectedItems.addAll((Collection<? extends T>) getItems());
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public void clearAll() {
        // Empties the items and the selection without notifying, so the caller redraws afterwards.
        getItems().clear();
        getSelectedItems().clear();
    }

    public void toggleSelection(int position) {
        // Positions past the last item are ignored. Outside select mode nothing changes or
        // redraws.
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
        bindData(position, (CategoryItemView) holder);
    }

    @Override
    protected Class<CategoryItemView> getDelegateClass() {
        return CategoryItemView.class;
    }


    @Override
    protected void onPreBind(int position, ViewDelegate holder) {
        setClickHandler(position, (CategoryItemView) holder);
    }

    /**
     * super.onPreBind runs before the radio button gets a listener capturing this row's position.
     */
    protected void setClickHandler(final int position, final CategoryItemView holder) {
        super.onPreBind(position, holder);
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(position, holder);
            }
        });
    }

    /**
     * Updates only this row's radio button, and animates only when an album becomes ticked. The
     * listener hears the position even when select mode is off.
     */
    private void handleClick(int position, CategoryItemView holder) {
        T item = (T) getItem(position);
        if (selectMode) {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
                holder.radioButton.setSelected(false);
            } else {
                selectedItems.add(item);
                holder.radioButton.setSelected(true);
                holder.radioButton.clearAnimation();
                holder.radioButton.startAnimation(AnimationFactory.createFadeZoomSet());
            }
        }
        if (listener != null) {
            listener.onChanged(position);
        }
    }

    protected void bindData(int position, CategoryItemView holder) {
        T item = (T) getItem(position);
        // Unboxing throws if the item's type is missing from the map. Type names were lower-cased,
        // so item.name must also be lower-case.
        int res = iconMap.get(item.name);
        holder.bindItem(position, item, isSelectMode(), res);
        // The tick is derived from selection membership on every bind.
        holder.setRadioSelected(selectedItems.contains(item));
    }

    /* The same calls under the names the category lists use. */

    public void selectAll() {
        refresh();
    }

    public void deselectAll() {
        clearSelection();
    }

    public void toggleSelect(int position) {
        toggleSelection(position);
    }

    /**
     * getTotalCount and getFileCount both return countFiles, and neither depends on the selection.
     */
    public int getTotalCount() {
        return countFiles();
    }

    public int getFileCount() {
        return countFiles();
    }

    public int getSelectedCount() {
        return countSelected();
    }

    public void setSelectListener(DataObserver listener) {
        setListener(listener);
    }

    public boolean isSelectionMode() {
        return isSelectMode();
    }
}
