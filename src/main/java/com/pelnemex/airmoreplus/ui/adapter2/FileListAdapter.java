/*
 * Feeds a list view of FileEntry rows that can be local files or SmbFileInfo entries, in two
 * looks: storage-root rows (storageMode) inflated and bound here, and ordinary file rows drawn by
 * FileItemHolder2 through BaseDataAdapter. Selection state lives in selectedItems. Toggles, bulk
 * selection and radio clicks edit it, and binding reads it back into each row's checked state. Row
 * taps, send and delete go to a StorageActionListener, while radio clicks report the position to a
 * DataObserver. Folder checks differ by kind: SMB entries use their isDirectory flag, local ones
 * ask the file system.
 */
package com.pelnemex.airmoreplus.ui.adapter2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.media.list.FileItemHolder2;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter<T extends FileEntry> extends BaseDataAdapter<T, FileItemHolder2> {
    /**
     * Live list of chosen entries, matched by equals through contains and remove. getSelectedItems
     * hands out this same list, so a caller's edits change which rows show as checked.
     */
    private List<T> selectedItems = new ArrayList<>();
    private boolean selectionMode;
    private boolean showCount;
    private boolean swipeEnabled = false;
    /**
     * When true, every row is reported as view type 1 and drawn as a storage-root row by
     * bindStorageView instead of a file row.
     */
    private boolean storageMode;
    /**
     * Receives the clicked position from onItemClick after radio clicks, whether or not selection
     * mode is on.
     */
    private DataObserver<Integer> selectionListener;
    private StorageActionListener actionListener;
    private Activity activity;

    @Override
    protected void bindItem(int position, FileItemHolder2 dataHolder) {
        bindItemData(position, (FileItemHolder2) dataHolder);
    }

    @Override
    protected void onPreBind(int position, FileItemHolder2 dataHolder) {
        setupClickListener(position, (FileItemHolder2) dataHolder);
    }

    public FileListAdapter(Activity a) {
        this.activity = a;
    }

    /**
     * Empties items and selection without calling notifyDataSetChanged, so the list keeps showing
     * old rows until the next notify.
     */
    public void clearAll() {
        getItems().clear();
        selectedItems.clear();
    }

    public void setActionListener(StorageActionListener l) {
        actionListener = l;
    }

    public void setStorageMode(boolean storageMode) {
        this.storageMode = storageMode;
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
    }

    public List<T> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Notifies so every visible row rebinds and holder.bind gets the new mode flag.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void setSelectionListener(DataObserver listener) {
        selectionListener = listener;
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Counts entries that are not folders. A local path that does not exist also counts, because
     * File.isDirectory is false for it. Each local entry costs one file-system check.
     */
    public int countNonFolders() {
        int count = 0;
        for (T file : (List<T>) getItems()) {
            if (file instanceof SmbFileInfo) {
                if (!((SmbFileInfo) file).isDirectory) {
                    count++;
                }
            } else {
                if (!new File(file.path).isDirectory()) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Uses the same test as countNonFolders, but returns the matching entries in list order as a
     * new list.
     */
    public List<T> getNonFolderItems() {
        List<T> result = new ArrayList<>();
        for (T file : (List<T>) getItems()) {
            if (file instanceof SmbFileInfo) {
                if (!((SmbFileInfo) file).isDirectory) {
                    result.add(file);
                }
            } else {
                if (!new File(file.path).isDirectory()) {
                    result.add(file);
                }
            }
        }

        return result;
    }

    /**
     * Replaces the whole selection with the non-folder entries, so any selected folder is dropped,
     * then redraws all rows.
     */
    public void selectNonFolders() {
        selectedItems.clear();
        for (T file : (List<T>) getItems()) {
            if (file instanceof SmbFileInfo) {
                if (!((SmbFileInfo) file).isDirectory) {
                    selectedItems.add(file);
                }
            } else {
                if (!new File(file.path).isDirectory()) {
                    selectedItems.add(file);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Only acts in selection mode; outside it the entry is read but nothing changes. A second
     * toggle on the same entry removes it again.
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
    public int getItemViewType(int position) {
        // Storage mode applies to the whole list, not to single rows.
        if (storageMode) {
            return 1;
        }

        return super.getItemViewType(position);
    }

    /**
     * Two types let the list view keep storage rows and file rows in separate recycle pools, so a
     * recycled view is only reused by the binder that made it.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Storage rows skip BaseDataAdapter.getView, so bindItem and onPreBind never run for them.
        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_storage, null);
            }
            bindStorageView(position, convertView);
            return convertView;
        }

        return super.getView(position, convertView, parent);
    }

    /**
     * Fills a storage row with an icon chosen by whether the path is among the secondary storage
     * paths, the entry's name, and a count of visible children. The click handler opens the row
     * with a null holder and null data, so the listener must work from the position alone.
     */
    private void bindStorageView(final int position, View convertView) {
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_item_icon);
        TextView titleView = (TextView) convertView.findViewById(R.id.tv_item_name);
        TextView counterView = (TextView) convertView.findViewById(R.id.tv_item_count);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onItemOpen(position, null, null);
                }
            }
        });
        FileEntry data = (FileEntry) getItem(position);
        if (PathPermissions.getSecondaryStoragePaths().contains(data.path)) {
            iconView.setImageResource(R.mipmap.storage_sd);
        } else {
            iconView.setImageResource(R.mipmap.storage_phone);
        }

        titleView.setText(data.name);

        // File.list returns null when the path is not a readable directory, and the count then
        // stays 0. With three entries passing visibleFileFilter, the label gets "3".
        String[] items = new File(data.path).list(FileItemHolder2.visibleFileFilter);
        int count = 0;
        if (items != null) {
            count = items.length;
        }
        counterView.setText(activity.getString(R.string.category_count, String.valueOf(count)));
    }

    @Override
    protected Class<FileItemHolder2> getDelegateClass() {
        return FileItemHolder2.class;
    }

    /**
     * Runs the base pre-bind first, then wires the radio to onItemClick for this position. It is
     * set again on each bind, so a recycled holder acts on its current position.
     */
    protected void setupClickListener(int position, FileItemHolder2 holder) {
        super.onPreBind(position, holder);

        holder.radioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(position, holder);
            }

        });
    }

    /**
     * Unlike toggleSelection, this updates the clicked radio in place instead of redrawing the
     * list. It plays the fade-zoom animation only when an entry becomes selected.
     */
    private void onItemClick(int position, FileItemHolder2 holder) {
        final FileEntry file = (FileEntry) getItem(position);
        if (selectionMode) {
            // Folders cannot be selected
            if (file instanceof SmbFileInfo) {
                if (((SmbFileInfo) file).isDirectory) {
                    return;
                }
            } else if(FileTypeMapper.getTypeForFile(new File(file.path)) == 1) {
                return;
            }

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

        // Reached after any toggle and also when selection mode is off. A folder click in
        // selection mode returns earlier and reports nothing.
        if (selectionListener != null) {
            selectionListener.onChanged(position);
        }
    }

    /**
     * Binding order matters: swipe flag and action buttons first, then holder.bind with the mode
     * flags, and the checked state last, so that state is what the row finally shows.
     */
    protected void bindItemData(int position, FileItemHolder2 holder) {
        FileEntry file = (FileEntry) getItem(position);

        holder.swipeLayout.setSwipeEnable(swipeEnabled);
        setupActionButtons(position, holder, file);

        holder.bind(file, selectionMode, showCount);

        // Show selected state
        holder.setChecked(selectedItems.contains(file));
    }

    private void setupActionButtons(final int position, final FileItemHolder2 holder, Object item) {
        // The entry is stored on the content view and read back inside each click handler, so a
        // handler sees the entry from the latest bind of that recycled row.
        holder.contentLayout.setTag(R.id.tag_data, item);

        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object data = holder.contentLayout.getTag(R.id.tag_data);
                if (actionListener != null) {
                    actionListener.onItemOpen(position, holder, data);
                }
            }
        });

        // Send and delete close the swipe menu only when a listener is set. With none, the tap
        // does nothing and the menu stays open.
        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object data = holder.contentLayout.getTag(R.id.tag_data);
                if (actionListener != null) {
                    actionListener.onItemSend(position, holder, data);
                    // The listener runs first, then the row's menu is closed.
                    holder.swipeLayout.close();
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object data = holder.contentLayout.getTag(R.id.tag_data);
                if (actionListener != null) {
                    actionListener.onItemDelete(position, holder, data);
                    holder.swipeLayout.close();
                }
            }
        });
    }

    /**
     * Callbacks for row actions. Storage rows call onItemOpen with a null holder and null data,
     * while file rows pass their holder and bound entry.
     */
    public interface StorageActionListener {
        void onItemOpen(int position, FileItemHolder2 holder, Object data);

        void onItemSend(int position, FileItemHolder2 holder, Object data);

        void onItemDelete(int position, FileItemHolder2 holder, Object data);
    }

    /**
     * Alias of isSelectionMode for callers that use the edit-mode name.
     */
    public boolean isEditMode() {
        return isSelectionMode();
    }
}
