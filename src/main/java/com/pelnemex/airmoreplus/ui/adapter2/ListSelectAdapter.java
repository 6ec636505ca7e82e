/*
 * Feeds a selectable file list through FileItemHolder rows on BaseDataAdapter. Chosen entries are
 * kept in one list that toggles, select-all and radio clicks edit, and that binding reads back as
 * each row's checked state. Each row gets an icon chosen from its file-name type, and rows of type
 * 10 also get the shared ImageLoader strategy. Radio clicks report the position to a DataObserver.
 */
package com.pelnemex.airmoreplus.ui.adapter2;

import android.app.Activity;
import android.view.View;

import com.pelnemex.airmoreplus.helper.FileIconMapper;
import com.pelnemex.airmoreplus.helper.ImageLoader;
import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.media.list.FileItemHolder;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.FileEntry;

import java.util.ArrayList;
import java.util.List;

public class ListSelectAdapter<T extends FileEntry> extends BaseDataAdapter<T, FileItemHolder> {
    // Currently selected items
    private List<T> selectedItems = new ArrayList<>();
    private boolean selectionMode;
    /**
     * Gets the position of radio clicks, whether or not selection mode is on.
     */
    private DataObserver<Integer> selectionListener;

    private Activity activity;

    @Override
    protected void bindItem(int position, FileItemHolder dataHolder) {
        bindItemData(position, (FileItemHolder) dataHolder);
    }

    @Override
    protected void onPreBind(int position, FileItemHolder dataHolder) {
        setupClickListener(position, (FileItemHolder) dataHolder);
    }

    public ListSelectAdapter(Activity a) {
        this.activity = a;
    }

    public List<T> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void setSelectionListener(DataObserver listener) {
        selectionListener = listener;
    }

    /**
     * Replaces the selection with every item, folders included, then redraws.
     */
    public void selectAll() {
        selectedItems.clear();

        selectedItems.addAll(getItems());
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears both lists without notifying, so the view only updates on the next notify.
     */
    public void clearAll() {
        getItems().clear();
        getSelectedItems().clear();
    }

    /**
     * Changes nothing outside selection mode. A repeat toggle removes the entry again.
     */
    public void toggleSelection(int position) {
        if(position > getCount() -1) return;

        final FileEntry item = (FileEntry) getItem(position);
        if (selectionMode) {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
            } else {
                selectedItems.add((T) item);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    protected Class<FileItemHolder> getDelegateClass() {
        return FileItemHolder.class;
    }

    /**
     * Wired again on each bind, so a recycled holder's radio acts on its current position.
     */
    protected void setupClickListener(int position, FileItemHolder holder) {
        super.onPreBind(position, holder);

        holder.radioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(position, holder);
            }
        });
    }

    /**
     * Updates the clicked radio in place instead of redrawing all rows. The fade-zoom animation
     * only plays when an entry becomes selected.
     */
    public void onItemClick(int position, FileItemHolder holder) {
        final FileEntry file = (FileEntry) getItem(position);

        if (selectionMode) {
            if (selectedItems.contains(file)) {
                selectedItems.remove(file);
                holder.radioView.setSelected(false);
            } else {
                selectedItems.add((T) file);
                // Animate
                holder.radioView.setSelected(true);
                holder.radioView.clearAnimation();
                holder.radioView.startAnimation(AnimationFactory.createFadeZoomSet());
            }
        }

        if (selectionListener != null) {
            selectionListener.onChanged(position);
        }
    }

    private int resolveItemLabel(int category){
        return FileIconMapper.getFileIconResId(category);
    }

    /**
     * The type from the file name picks the icon resource. Only type 10 passes an image strategy;
     * every other type passes null. setChecked runs after bind, so the selection state is what the
     * row shows.
     */
    protected void bindItemData(int position, FileItemHolder holder) {
        FileEntry file = (FileEntry) getItem(position);

        int category = FileTypeMapper.getTypeForFileName(file.name);

        ConnectionManager.ImageStrategy is = null;
        if (category == 10) {
            is= ImageLoader.getInstance().getStrategy();
        }
        holder.bind(position, file,
                selectionMode,
                resolveItemLabel(category),
                is);

        // Show selected state
        holder.setChecked(selectedItems.contains(file));
    }

    /**
     * Alias of isSelectionMode.
     */
    public boolean isSelectMode() {
        return isSelectionMode();
    }
}
