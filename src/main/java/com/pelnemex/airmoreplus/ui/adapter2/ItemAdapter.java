/*
 * Lists file entries as music rows with tickable selection and hands each row a column count.
 * Selection is a list of entries that refresh and selectAll fill with every item, that
 * clearSelection and unselectAll empty, that clearAll empties along with the items, and that
 * toggleSelection or a radio click flip per row. bindData sets each row's tick from that list.
 * Clicks are wired in onPreBind and report the position to the listener. The methods after
 * bindData forward to the ones above under other names.
 */
package com.pelnemex.airmoreplus.ui.adapter2;

import android.app.Activity;
import android.view.View;

import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.media.list.MusicItemHolder;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.FileEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ItemAdapter<T extends FileEntry> extends BaseDataAdapter {


    private List<T> selectedItems = new ArrayList<>();

    /**
     * The only constructor always replaces the default of 3. The field is public and read on every
     * bind, so a change shows once rows are bound again.
     */
    public int columnCount = 3;
    private Activity activity;
    private DataObserver<Integer> listener;
    private boolean selectMode;

    public ItemAdapter(Activity activity, int count) {
        this.activity = activity;
        this.columnCount = count;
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
        // Unchecked cast: every item is taken to be a T.
        selectedItems.addAll((Collection<? extends T>) getItems());
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public void clearAll() {
        // Clears the items and the selection but does not notify, so the caller redraws
        // afterwards.
        getItems().clear();
        selectedItems.clear();
    }

    public void toggleSelection(int position) {
        // Positions past the last item are ignored, and outside select mode nothing changes or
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
        bindData(position, (MusicItemHolder) holder);
    }

    @Override
    protected Class<MusicItemHolder> getDelegateClass() {
        return MusicItemHolder.class;
    }


    @Override
    protected void onPreBind(int position, ViewDelegate holder) {
        setClickHandler(position, (MusicItemHolder) holder);
    }

    /**
     * super.onPreBind runs before the radio view gets a listener capturing this row's position.
     */
    protected void setClickHandler(final int position, final MusicItemHolder holder) {
        super.onPreBind(position, holder);
        holder.radioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(position, holder);
            }
        });
    }

    /**
     * Touches only this row's radio view, and animates only when an entry becomes ticked. The
     * listener hears the position even when select mode is off.
     */
    public void handleClick(int position, MusicItemHolder holder) {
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

    protected void bindData(int position, MusicItemHolder holder) {
        T item = (T) getItem(position);
        holder.bind(position, item, columnCount, isSelectMode());
        // The tick is derived from selection membership on every bind.
        holder.setSelected(selectedItems.contains(item));
    }

    /* The same calls under the names the music lists use. */

    public void selectAll() {
        refresh();
    }

    public void unselectAll() {
        clearSelection();
    }

    public void toggleSelect(int position) {
        toggleSelection(position);
    }

    public List<T> getSelected() {
        return getSelectedItems();
    }

    public boolean isEditMode() {
        return isSelectMode();
    }

    /**
     * setSelectionObserver, setDataObserver and setListener all store into the one listener field,
     * so whichever ran last wins.
     */
    public void setSelectionObserver(DataObserver listener) {
        setListener(listener);
    }

    public void setDataObserver(DataObserver listener) {
        setListener(listener);
    }
}
