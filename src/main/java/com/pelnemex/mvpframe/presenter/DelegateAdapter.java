/*
 * List adapter that builds each row from a view delegate. For a new row it instantiates the
 * delegate class reflectively, inflates it and stores the delegate as the row view's tag; for a
 * recycled row it reads the delegate back from the tag. Each row that exists then goes through
 * onPreBind and bindItem, so subclasses fill it from the data at that position.
 */
package com.pelnemex.mvpframe.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnemex.mvpframe.view.ViewDelegate;

public abstract class DelegateAdapter<T extends ViewDelegate> extends BaseAdapter {

    protected abstract void bindItem(int position, T delegate);

    /**
     * The class needs a public no-arg constructor, since newInstance creates one delegate for each
     * new row.
     */
    protected abstract Class<T> getDelegateClass();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T color = null;
        if (convertView == null) {
            LayoutInflater inflate = LayoutInflater.from(parent.getContext());

            try {
                // If creation or inflation throws, the stack trace is printed and convertView
                // stays null, so binding is skipped for this row.
                color = getDelegateClass().newInstance();
                // Rows have no saved state, so a null bundle is passed.
                color.onCreateView(inflate, parent, null);
                color.onViewReady();

                convertView = color.getRootView();
                convertView.setTag(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The delegate stored as the tag when the row was first built is rebound here instead
            // of inflating again.
            color = (T) convertView.getTag();
        }

        if (convertView != null) {
            // Runs before bindItem on every bind, for new and recycled rows alike, so it suits
            // resetting state a recycled row carries over.
            onPreBind(position, color);
            bindItem(position, color);
        }

        return convertView;
    }

    protected void onPreBind(int position, T delegate) {
    }
}
