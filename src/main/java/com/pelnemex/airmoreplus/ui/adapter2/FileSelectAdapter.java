/*
 * Backs a list of photo groups with tickable rows and turns the ticked groups into one flat list
 * of images. Selection is a list of groups that refresh and selectAll fill with every item, that
 * clearSelection and deselectAll empty, and that toggleSelection or a radio click flip per row.
 * bindData sets each row's tick from that list. Clicks are wired in onPreBind and report the
 * position to the listener. The methods after bindData forward to the ones above under other
 * names, with getData exposing the items as groups.
 */
package com.pelnemex.airmoreplus.ui.adapter2;

import android.app.Activity;
import android.view.View;

import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.media.list.PhotoItemView;
import com.pelnemex.airmoreplus.ui.model.ItemGroup;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class FileSelectAdapter extends BaseDataAdapter {

    /**
     * Ticked groups, matched by equals. Because toggleSelection and a click check membership
     * before adding, neither adds a group twice.
     */
    private List<ItemGroup> selectedItems = new ArrayList<>();

    private Activity activity;
    private DataObserver<Integer> listener;
    private boolean selectMode;

    public FileSelectAdapter(Activity activity) {
        this.activity = activity;
    }

    public List<ItemGroup> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Flattens the ticked groups' images in selection order, skipping groups whose items list is
     * null. For example, ticked groups of 4 and 1 images give 5 entries.
     */
    public List<ImageInfo> getSelectedFiles() {
        List<ItemGroup> list = new ArrayList<>(selectedItems);
        List<ImageInfo> files = new ArrayList<>();
        for (ItemGroup group : list) {
            if (group.items != null) {
                files.addAll(group.items);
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
     * Selects every current item by rebuilding the selection from getItems, then redraws.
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
        // Positions past the last item are ignored, and outside select mode nothing changes or
        // redraws.
        if (position > getCount() - 1) return;
        ItemGroup item = (ItemGroup) getItem(position);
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
        bindData(position, (PhotoItemView) holder);
    }

    @Override
    protected Class<PhotoItemView> getDelegateClass() {
        return PhotoItemView.class;
    }


    @Override
    protected void onPreBind(int position, ViewDelegate holder) {
        setClickHandler(position, (PhotoItemView) holder);
    }

    /**
     * super.onPreBind runs before the radio gets a listener capturing this row's position.
     */
    protected void setClickHandler(final int position, final PhotoItemView holder) {
        super.onPreBind(position, holder);
        holder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(position, holder);
            }
        });
    }

    /**
     * Touches only this row's radio rather than redrawing the list, and animates only when a group
     * becomes ticked. The listener hears the position even when select mode is off.
     */
    private void handleClick(int position, PhotoItemView holder) {
        ItemGroup item = (ItemGroup) getItem(position);
        if (selectMode) {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
                holder.radio.setSelected(false);
            } else {
                selectedItems.add(item);
                holder.radio.setSelected(true);
                holder.radio.clearAnimation();
                holder.radio.startAnimation(AnimationFactory.createFadeZoomSet());
            }
        }
        if (listener != null) {
            listener.onChanged(position);
        }
    }

    protected void bindData(int position, PhotoItemView holder) {
        ItemGroup item = (ItemGroup) getItem(position);
        holder.bindItem(position, item, isSelectMode());
        // The tick is derived from selection membership on every bind.
        holder.setChecked(selectedItems.contains(item));
    }

    /* The same calls under the names the album list uses. */

    @Override
    public List<ItemGroup> getData() {
        // Unchecked cast: every item is taken to be an ItemGroup.
        return (List<ItemGroup>) getItems();
    }

    public void selectAll() {
        refresh();
    }

    public void deselectAll() {
        clearSelection();
    }

    public List<ImageInfo> getSelectedImages() {
        return getSelectedFiles();
    }

    public void setSelectListener(DataObserver listener) {
        setListener(listener);
    }
}
