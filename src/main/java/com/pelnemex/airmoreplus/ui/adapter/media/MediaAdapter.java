/*
 * Backs a list of file groups whose rows can be ticked in select mode, and turns the ticked groups
 * into one flat list of files. Selection lives in one list of groups: refresh fills it with every
 * item, clearSelection empties it, and toggleSelection or a radio click flips one row. bindData
 * reads that list, so each bound row's tick follows it. Clicks are wired in onPreBind before
 * binding and report the clicked position to the listener, while mode changes and bulk selection
 * redraw the whole list.
 */
package com.pelnemex.airmoreplus.ui.adapter.media;

import android.app.Activity;
import android.view.View;

import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.album.AlbumItemHolder;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.model.FileGroup;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.samba.SmbFileInfo;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends BaseDataAdapter {

    /**
     * Ticked groups, matched by equals through contains and remove. Because toggleSelection and a
     * click both check membership first, neither adds a group twice. Callers get this list itself,
     * not a copy.
     */
    private List<FileGroup> selectedItems = new ArrayList<>();

    private Activity activity;
    private DataObserver<Integer> listener;
    private boolean selectMode;

    public MediaAdapter(Activity activity) {
        this.activity = activity;
    }

    public List<FileGroup> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Flattens the ticked groups into their files in selection order, and a group whose files list
     * is null adds nothing. For example, ticked groups of 3 and 2 files give 5 entries.
     */
    public List<SmbFileInfo> getSelectedFiles() {
        List<FileGroup> list = new ArrayList<>(selectedItems);
        List<SmbFileInfo> files = new ArrayList<>();
        for (FileGroup group : list) {
            if (group.files != null) {
                files.addAll(group.files);
            }
        }
        return files;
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

    /**
     * Selects every current item by rebuilding the selection from getItems, then redraws all rows.
     */
    public void refresh() {
        selectedItems.clear();
        selectedItems.addAll(getItems());
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // Positions past the last item are ignored. Outside select mode the call neither changes
        // the selection nor redraws.
        if (position > getCount() - 1) return;
        FileGroup item = (FileGroup) getItem(position);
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
        bindData(position, (AlbumItemHolder) holder);
    }

    @Override
    protected Class<AlbumItemHolder> getDelegateClass() {
        return AlbumItemHolder.class;
    }


    @Override
    protected void onPreBind(int position, ViewDelegate holder) {
        setClickHandler(position, (AlbumItemHolder) holder);
    }

    /**
     * super.onPreBind runs first. Then the radio view gets a listener that captures this position
     * and replaces any earlier listener on the same holder.
     */
    protected void setClickHandler(final int position, final AlbumItemHolder holder) {
        super.onPreBind(position, holder);
        holder.radioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(position, holder);
            }
        });
    }

    /**
     * Updates only this row's radio view instead of redrawing the list, and the fade-zoom
     * animation plays only when a group becomes ticked. The listener hears the position even
     * outside select mode, where the selection is left alone.
     */
    private void handleClick(int position, AlbumItemHolder holder) {
        FileGroup item = (FileGroup) getItem(position);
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

    protected void bindData(int position, AlbumItemHolder holder) {
        FileGroup item = (FileGroup) getItem(position);
        holder.bindItem(position, item, isSelectMode());
        // The tick is derived from selection membership on every bind, so a bound row always
        // reflects selectedItems.
        holder.setSelectedState(selectedItems.contains(item));
    }

    public boolean isSelectionMode() {
        return isSelectMode();
    }
}
