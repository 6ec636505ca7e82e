/*
 * Generic list adapter that reads items from a caller-supplied list, inflates every row from one
 * layout and leaves filling in each row to subclasses through bindItem. getView gets a new or
 * recycled ViewHolder for the row, passes it to bindItem with the item at that position, then
 * returns the holder's root view.
 */
package com.pelnemex.airmoreplus.ui.adapter3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用列表
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected LayoutInflater inflater;
    protected Context context;
    /**
     * Held as given, not copied; getCount and getItem read it directly, so a null list makes them
     * throw.
     */
    protected List<T> items;
    protected final int layoutId;

    public BaseListAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so an item's ID changes whenever items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ViewHolder holder = obtainHolder(position, convertView, container);
        bindItem(holder, getItem(position));
        return holder.getItemView();
    }

    private ViewHolder obtainHolder(int position, View convertView, ViewGroup container) {
        return ViewHolder.obtain(context, convertView, container, layoutId, position);
    }

    public abstract void bindItem(ViewHolder holder, T item);

}
