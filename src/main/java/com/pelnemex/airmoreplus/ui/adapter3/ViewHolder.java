/*
 * Wraps one inflated row view and caches its child views by ID so repeated lookups skip
 * findViewById. When there is no recycled view, obtain inflates a new row and stores the holder in
 * the root view's tag. Otherwise it reads the holder back out of that tag, so any convertView
 * passed in must have come from an earlier obtain call.
 */
package com.pelnemex.airmoreplus.ui.adapter3;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

    /**
     * 每个item的根view
     */
    private View itemView;
    private final SparseArray<View> views;
    private int position;

    private ViewHolder(Context context, ViewGroup container, int layoutId, int position) {
        this.position = position;
        views = new SparseArray<>();
        // With attachToRoot false the container only supplies layout params, and the list view
        // adds the row itself.
        itemView = LayoutInflater.from(context).inflate(layoutId, container, false);
        itemView.setTag(this);
    }

    public static ViewHolder obtain(Context context, View convertView, ViewGroup container, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, container, layoutId, position);
        } else {
            return (ViewHolder) convertView.getTag();
        }
    }

    public View getItemView() {
        return itemView;
    }


    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // On a cache miss the findViewById result is stored. The cast to T is unchecked, so a
        // wrong target type fails only at the caller.
        View v = views.get(id);
        if (v == null) {
            v = itemView.findViewById(id);
            views.put(id, v);
        }
        return (T) v;
    }

    public ViewHolder setText(int id, String text) {
        ((TextView) findView(id)).setText(text);
        return this;
    }

    public ViewHolder setImageResource(int id, int drawableId) {
        ((ImageView) findView(id)).setImageResource(drawableId);
        return this;
    }

}
