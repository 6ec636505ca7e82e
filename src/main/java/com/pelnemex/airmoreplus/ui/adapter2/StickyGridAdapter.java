/*
 * Backs a grid with sticky headers. Entries sit in the flat item list of BaseDataAdapter and are
 * also indexed by their groupKey, alongside a parallel per-group list of selected entries. Header
 * ids come from the groupKey divided according to the grouping mode, so one header can stand for a
 * single key or for many keys. Group-wide selection checks and sets every stored key that reduces
 * to the header id. Entries must enter through addItem, addItems, addObject or insertItem so the
 * group index stays in step with the flat list.
 */
package com.pelnemex.airmoreplus.ui.adapter2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.media.list.PhotoGridItemHolder;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.FileEntry;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickyGridAdapter<T extends FileEntry> extends BaseDataAdapter<T, PhotoGridItemHolder> implements StickyGridHeadersSimpleAdapter {
    private String logTag = "PhotoAdapter";

    /**
     * Caches a header's label and check icon in the header view's default tag, so recycled headers
     * skip findViewById.
     */
    public static class HeaderHolder {

        public ImageView checkIcon;
        public TextView headerLabel;
    }

    // All items and selected items, grouped by their group key
    private Map<Long, List<T>> itemsByGroup = new HashMap<>();
    /**
     * Has an entry for each key in itemsByGroup, since both are created together in indexByGroup.
     * The group-wide methods read both maps with the same key and rely on that.
     */
    private Map<Long, List<T>> selectedByGroup = new HashMap<>();

    /**
     * Keys in order of first arrival; selectAllGroups walks this list.
     */
    private List<Long> groupKeys = new ArrayList<>();
    /**
     * Mode 2 groups by key/100 and mode 1 by key/10000. Any other value, including the default 3,
     * groups by the whole key. headerText uses the same switch to pick its date pattern.
     */
    private int groupingMode = 3;

    private Activity activity;
    private DataObserver<View> headerClickListener;
    private boolean selectionMode;

    @Override
    protected void bindItem(int position, PhotoGridItemHolder dataHolder) {
        bindItemData(position, (PhotoGridItemHolder) dataHolder);
    }

    /**
     * Routes base-class additions through addItem so they are also indexed by group.
     */
    @Override
    public void addObject(Object data) {
        addItem((T) data);
    }

    @Override
    protected void onPreBind(int position, PhotoGridItemHolder dataHolder) {
        setupClickListener(position, (PhotoGridItemHolder) dataHolder);
    }

    public StickyGridAdapter(Activity a) {
        super();
        this.activity = a;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void setHeaderClickListener(DataObserver headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    /**
     * Passes each raw key, which always matches itself in setGroupSelected. That method notifies
     * once per key.
     */
    public void selectAllGroups() {
        for (long k : groupKeys) {
            setGroupSelected(k, true);
        }
    }

    /**
     * Empties each group's selected list but keeps the lists, so the map still has a key for every
     * indexed group.
     */
    public void clearSelections() {
        for (List<T> itemIds : selectedByGroup.values()) {
            itemIds.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Sends null to the same observer that gets item clicks, and only while in selection mode.
     */
    public void notifyHeaderListener() {
        if (headerClickListener != null && isSelectionMode()) {
            headerClickListener.onChanged(null);
        }
    }

    /**
     * Clears the index maps, the key list and the flat list, with no notify.
     */
    public void clearAll() {
        itemsByGroup.clear();
        selectedByGroup.clear();
        groupKeys.clear();

        getItems().clear();
    }

    /**
     * Changes header ids and header text on the next redraw. The group index itself stays keyed by
     * the raw groupKey.
     */
    public void setGrouping(int mode) {
        groupingMode = mode;
        notifyDataSetChanged();
    }

    @Override
    protected Class<PhotoGridItemHolder> getDelegateClass() {
        return PhotoGridItemHolder.class;
    }

    protected void setupClickListener(int position, PhotoGridItemHolder holder) {
        super.onPreBind(position, holder);

        holder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(position, holder);
            }

        });
    }

    /**
     * The radio's new look is set from the state before toggling. toggleItem then flips the
     * selection, and the grid redraws so the header's check icon follows. Afterwards the observer
     * gets the row's root view with the position under tag_data, in or out of selection mode.
     */
    public void onItemClick(int position, PhotoGridItemHolder holder) {
        final FileEntry file = (FileEntry) getItem(position);

        if (selectionMode) {
            if (isItemSelected((T) file)) {
                holder.radio.setSelected(false);
            } else {
                holder.radio.setSelected(true);
                // Animate
                holder.radio.clearAnimation();
                holder.radio.startAnimation(AnimationFactory.createFadeZoomSet());
            }

            toggleItem((T) file);
            notifyDataSetChanged();
        }

        if (headerClickListener != null) {
            View v = holder.getRootView();
            v.setTag(R.id.tag_data, position);

            headerClickListener.onChanged(v);
        }
    }

    /**
     * Toggles just the single entry at the position, and only in selection mode.
     */
    public void onHeaderClick(int position) {
        final FileEntry file = (FileEntry) getItem(position);

        if (selectionMode) {
            toggleItem((T) file);
            notifyDataSetChanged();
        }
    }

    /**
     * Takes a raw list: each element is cast and added through addItem, which skips null elements.
     */
    @Override
    public void addItems(List list) {
        if (list == null) {
            return;
        }

        for (FileEntry item : (List<FileEntry>) list) {
            addItem((T) item);
        }
    }


    /**
     * Uses the base addObject, not this class's override, so the entry is stored once, then
     * indexes it.
     */
    public void addItem(T item) {
        if (item == null) {
            return;
        }

        super.addObject(item);
        indexByGroup(item);
    }

    /**
     * Puts the entry into the flat list at the position without the base add path, then indexes
     * it.
     */
    public void insertItem(int position, T item) {
        if (item == null) {
            return;
        }

        getItems().add(position, item);
        indexByGroup(item);
    }

    /**
     * The first entry of a new key creates its item list, an empty selected list and a groupKeys
     * entry together. An entry already in its group is not added twice.
     */
    private void indexByGroup(T item) {
        long groupKey = item.groupKey;

        List<T> items = itemsByGroup.get(groupKey);
        if (items == null) {
            synchronized (this) {
                if (items == null) {
                    items = new ArrayList<>();
                    itemsByGroup.put(groupKey, items);
                    selectedByGroup.put(groupKey, new ArrayList<T>());

                    groupKeys.add(groupKey);
                }
            }
        }

        if (!items.contains(item)) {
            items.add(item);
        }
    }

    /**
     * Removes entries from the flat list and from their group lists. Keys whose groups become
     * empty stay in the maps and in groupKeys. No notify.
     */
    public void removeItems(List<T> items) {
        if (items == null) {
            return;
        }

        getItems().removeAll(items);
        for (T item : items) {
            removeFromGroups(item);
        }
    }

    private void removeFromGroups(T item) {
        long groupKey = item.groupKey;

        List<T> groupItems = itemsByGroup.get(groupKey);
        if (groupItems != null) {
            groupItems.remove(item);
        }

        List<T> groupSelectedItems = selectedByGroup.get(groupKey);
        if (groupSelectedItems != null) {
            groupSelectedItems.remove(item);
        }
    }

    /**
     * Only entries present in the flat list can count as selected. Membership is then checked in
     * the entry's own group.
     */
    public boolean isItemSelected(T item) {
        if (getItems().contains(item)) {
            long groupKey = item.groupKey;

            List<T> groupSelectedItems = selectedByGroup.get(groupKey);
            return groupSelectedItems.contains(item);
        }

        return false;
    }


    /**
     * Entries not in the flat list, or without a group index, are left alone.
     */
    public void toggleItem(T item) {
        if (getItems().contains(item)) {
            long groupKey = item.groupKey;

            List<T> groupSelectedItems = selectedByGroup.get(groupKey);
            if(groupSelectedItems == null) return;

            if (groupSelectedItems.contains(item)) {
                groupSelectedItems.remove(item);
            } else {
                groupSelectedItems.add(item);
            }
        }
    }


    /**
     * Sums the sizes of the per-group selected lists.
     */
    public int countSelected() {
        int count = 0;
        for (List<T> items : selectedByGroup.values()) {
            count += items.size();
        }

        return count;
    }

    /**
     * Merges the groups in HashMap iteration order, which is not the grid order.
     */
    public List<T> getSelectedItems() {
        Collection<List<T>> grouped = selectedByGroup.values();
        List<T> result = new ArrayList<>();
        for (List<T> items : grouped) {
            result.addAll(items);
        }

        return result;
    }

    /**
     * A stored key k belongs to the header group when k, k/100 or k/10000 equals it, so one header
     * id from any grouping mode covers all its keys. For example, header 1234 takes key 12345678
     * through k/10000. Returns true when every matching key has as many selected entries as
     * entries, and also when no key matches.
     */
    public boolean isGroupFullySelected(long group) {
        for (long k : itemsByGroup.keySet()) {
            if (k == group || k / 100 == group || k / 10000 == group) {
                if(itemsByGroup.get(k).size() != selectedByGroup.get(k).size()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Uses the same key matching as isGroupFullySelected. Each matching selected list is cleared,
     * then refilled with all of its group's entries when selected is true, and the grid redraws
     * once.
     */
    public synchronized void setGroupSelected(long group, boolean selected) {
        for (long k : itemsByGroup.keySet()) {
            if (k == group || k / 100 == group || k / 10000 == group) {
                List<T> items = itemsByGroup.get(k);
                List<T> groupSelectedItems = selectedByGroup.get(k);
                groupSelectedItems.clear();
                if (selected) {
                    groupSelectedItems.addAll(items);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Positions outside the flat list are ignored. The holder goes into the root view's default
     * tag, which is separate from the tag_data slot that onItemClick writes.
     */
    protected void bindItemData(int position, PhotoGridItemHolder holder) {
        if (position >= getCount() || position < 0) return;
        FileEntry file = (FileEntry) getItem(position);

        holder.bind(position, file,
                selectionMode);

        // Show selected state
        holder.setChecked(isItemSelected((T) file));

        holder.getRootView().setTag(holder);
    }

    /**
     * tag_data on the header holds its header id, so a click handler can pass it to
     * setGroupSelected. The check icon is shown only in selection mode, and lit when the whole
     * group is selected.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.grid_header, parent, false);

            holder = new HeaderHolder();
            holder.headerLabel = (TextView) convertView.findViewById(R.id.tv_header);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_radio);

            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        final String headerTitle = headerText(position);
        long group = getHeaderId(position);

        holder.headerLabel.setText(headerTitle);

        holder.checkIcon.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
        holder.checkIcon.setSelected(selectionMode ? isGroupFullySelected(group) : false);
        convertView.setTag(R.id.tag_data, group);

        return convertView;
    }

    /**
     * Key 10001010 gets a fixed string header. Other headers format modifiedTime times 1000 as a
     * full date by default, as month and year in mode 2, or as year in mode 1.
     */
    private String headerText(int position) {
        FileEntry file = (FileEntry) getItem(position);
        // Special group shown under the "mystical time" header
        if (file.groupKey == 10001010L) {
            return activity.getString(R.string.mystical_time);
        }

        String headerTitle =
                DateFormatter.format(file.modifiedTime * 1000L, "MM/dd/yyyy");
        if (groupingMode == 2) {
            headerTitle =
                    DateFormatter.format(file.modifiedTime * 1000L, "MM/yyyy");
        } else if (groupingMode == 1) {
            headerTitle =
                    DateFormatter.format(file.modifiedTime * 1000L, "yyyy");
        }

        return headerTitle;
    }

    @Override
    public long getHeaderId(int position) {

        // Example: key 12345678 gives 123456 in mode 2 and 1234 in mode 1, so all keys sharing
        // those leading digits share one header.
        long key = ((T) getItems().get(position)).groupKey;
        if (groupingMode == 2) {
            key /= 100;
        } else if (groupingMode == 1) {
            key /= 10000;
        }

        return key;
    }

    /* The same calls under the names the photo grids use. */

    public boolean isSelectMode() {
        return isSelectionMode();
    }

    public boolean isEditMode() {
        return isSelectionMode();
    }

    /**
     * Same as insertItem; this overload and insert exist for photo-grid callers.
     */
    public void addItem(int position, T item) {
        insertItem(position, item);
    }

    public void insert(int position, T item) {
        insertItem(position, item);
    }

    /**
     * Sets the same observer as setHeaderClickListener, which receives item clicks and
     * notifyHeaderListener calls.
     */
    public void setItemObserver(DataObserver listener) {
        setHeaderClickListener(listener);
    }
}
