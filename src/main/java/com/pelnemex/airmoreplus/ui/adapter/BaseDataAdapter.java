package com.pelnemex.airmoreplus.ui.adapter;

import com.pelnemex.mvpframe.presenter.DelegateAdapter;
import com.pelnemex.mvpframe.view.ViewDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于支持数据列表
 */
public abstract class BaseDataAdapter<D, V extends ViewDelegate> extends DelegateAdapter<V> {
    /**
     * Null lists and null items are dropped, so the backing list never holds null from these
     * adders.
     */
    private List<D> items = new ArrayList<>();

    /* 数据管理 */

    public void addItems(List<D> items) {
        if (items != null)
            this.items.addAll(items);
    }

    public void addItem(D item) {
        if (item != null)
            this.items.add(item);
    }

    /**
     * Adds straight to the list, untyped, so a subclass's addItem may call it.
     */
    public void addObject(Object item) {
        if (item != null)
            this.items.add((D) item);
    }

    /**
     * Returns the live list, not a copy; callers that change it change what the adapter shows.
     */
    public List<D> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across inserts or removals.
        return position;
    }

    /* The same data calls under the names the list screens use. */

    public List<D> getData() {
        return items;
    }

    public void addData(List<D> items) {
        addItems(items);
    }

    /**
     * Replaces the items (the selection, if any, is left to the caller).
     */
    public void setData(List<D> items) {
        this.items.clear();
        addItems(items);
    }

    /**
     * Empties the list; adapters that keep a selection clear it too.
     */
    public void clearAll() {
        items.clear();
    }

    public void clearItems() {
        clearAll();
    }

    public void clearData() {
        clearAll();
    }

    public void clear() {
        clearAll();
    }
}
