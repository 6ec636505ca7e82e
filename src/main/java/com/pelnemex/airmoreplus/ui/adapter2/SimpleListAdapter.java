/*
 * Feeds a selectable list of FileEntry rows drawn by VideoItemView on BaseDataAdapter. Chosen
 * entries live in one list that toggles, select-all and radio clicks edit. Binding passes the
 * entry and the selection flag to the row, then checks it if the entry is in that list. Radio
 * clicks report the position to a DataObserver, which setObserver also sets.
 */
package com.pelnemex.airmoreplus.ui.adapter2;

import android.app.Activity;
import android.view.View;

import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.media.list.VideoItemView;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.FileEntry;

import java.util.ArrayList;
import java.util.List;

public class SimpleListAdapter<T extends FileEntry> extends BaseDataAdapter<T, VideoItemView> {
    // Currently selected items
    private List<T> selectedItems = new ArrayList<>();
    private boolean selectionMode;
    /**
     * Receives the position of radio clicks, whether or not selection mode is on.
     */
    private DataObserver<Integer> selectionListener;

    private Activity activity;

    @Override
    protected void bindItem(int position, VideoItemView dataHolder) {
        bindItemData(position, (VideoItemView) dataHolder);
    }

    @Override
    protected void onPreBind(int position, VideoItemView dataHolder) {
        setupClickListener(position, (VideoItemView) dataHolder);
    }

    public SimpleListAdapter(Activity a) {
        this.activity = a;
    }

    /**
     * Notifies so each visible row rebinds with the new mode.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void setSelectionListener(DataObserver listener) {
        selectionListener = listener;
    }

    /**
     * Outside selection mode nothing changes. Toggling an entry twice leaves it unselected.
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
    protected Class<VideoItemView> getDelegateClass() {
        return VideoItemView.class;
    }

    /**
     * Set again on every bind, so a recycled row's radio uses the position it was last bound to.
     */
    protected void setupClickListener(int position, VideoItemView holder) {
        super.onPreBind(position, holder);

        holder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(position, holder);
            }

        });
    }

    /**
     * Changes only the clicked radio, with no full redraw. The animation runs only when the entry
     * is being added.
     */
    public void onItemClick(int position, VideoItemView holder) {
        final FileEntry file = (FileEntry) getItem(position);

        if (selectionMode) {
            if (selectedItems.contains(file)) {
                selectedItems.remove(file);
                holder.radio.setSelected(false);
            } else {
                selectedItems.add((T) file);
                // Animate
                holder.radio.setSelected(true);
                holder.radio.clearAnimation();
                holder.radio.startAnimation(AnimationFactory.createFadeZoomSet());
            }
        }

        if (selectionListener != null) {
            selectionListener.onChanged(position);
        }
    }

    /**
     * setChecked comes after bind, so it decides the row's final checked look.
     */
    protected void bindItemData(int position, VideoItemView holder) {
        FileEntry file = (FileEntry) getItem(position);

        holder.bind(position, file,
                selectionMode);

        // Show selected state
        holder.setChecked(selectedItems.contains(file));
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<T> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Selects every entry, with no folder filtering.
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
     * No notify here, so the rows stay on screen until the next refresh.
     */
    public void clearAll() {
        getItems().clear();
        selectedItems.clear();
    }

    public boolean isEditMode() {
        return isSelectionMode();
    }

    public boolean isSelectMode() {
        return isSelectionMode();
    }

    /**
     * Another name for setSelectionListener.
     */
    public void setObserver(DataObserver listener) {
        setSelectionListener(listener);
    }
}
