/*
 * Popup with three sort rows (name, time, size) that sorts a BaseDataAdapter's items in place.
 * onCreatePopupView inflates the rows, updateSelection marks the current one, and setUiBeforShow
 * installs the click handlers. A click picks a comparator family from the type of the adapter's
 * first item, sorts and refreshes the adapter, reports the chosen sort type to the callback and
 * dismisses the popup.
 */
package com.pelnemex.airmoreplus.ui.popup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.sort.DirFirstNameComparator;
import com.pelnemex.airmoreplus.sort.DirFirstDateComparator;
import com.pelnemex.airmoreplus.sort.DirFirstSizeComparator;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.sort.FolderFirstDateComparator;
import com.pelnemex.airmoreplus.sort.FolderFirstNameComparator;
import com.pelnemex.airmoreplus.sort.FolderFirstSizeComparator;
import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.samba.SmbFileInfo;
import com.media.data.model.DocumentItem;
import com.flyco.dialog.widget.popup.base.BasePopup;

import java.util.Collections;

public class SortPopup extends BasePopup<SortPopup> {

    /**
     * Last sort type set by the constructor or updateSelection; the click handlers report fixed
     * types and do not change it.
     */
    private int sortType;
    /**
     * Its item list is reordered in place and redrawn by the click handlers.
     */
    private BaseDataAdapter adapter;
    /**
     * May be null; each handler checks before calling it.
     */
    private SortCallback callback;
    private TextView nameView;
    private TextView timeView;
    private TextView sizeView;

    public SortPopup(Context context, BaseDataAdapter adapter, int sortType, SortCallback callback) {
        super(context);
        Log.d("TTTEST", "SortListPop type:" + sortType);
        this.sortType = sortType;
        this.adapter = adapter;
        this.callback = callback;
        // Touching outside the popup dismisses it.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The row views exist only after this runs, so updateSelection and setUiBeforShow must be
     * called after it.
     */
    @Override
    public View onCreatePopupView() {
        View view = View.inflate(mContext, R.layout.popup_sort, null);
        nameView = ButterKnife.findById(view, R.id.tv_sort_name);
        timeView = ButterKnife.findById(view, R.id.tv_sort_time);
        sizeView = ButterKnife.findById(view, R.id.tv_sort_size);
        Log.d("TTTEST", "SortListPop type2:" + sortType);
        return view;
    }

    // sort types: 0 = time, 1 = name, 2 = size
    public void updateSelection(int sortType) {
        this.sortType = sortType;
        // Selects only the row for the given type; any value other than 0, 1 or 2 is stored but
        // leaves every row's state as it was.
        if (sortType == 1) {
            nameView.setSelected(true);
            sizeView.setSelected(false);
            timeView.setSelected(false);
        } else if (sortType == 2) {
            sizeView.setSelected(true);
            timeView.setSelected(false);
            nameView.setSelected(false);
        } else if (sortType == 0) {
            timeView.setSelected(true);
            nameView.setSelected(false);
            sizeView.setSelected(false);
        }
    }

    /**
     * Installs three handlers that differ only in their comparators and the reported type: 1 for
     * name, 2 for size, 0 for time.
     */
    @Override
    public void setUiBeforShow() {
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists of zero or one item are not sorted, but the callback and dismiss still
                // run.
                if (adapter.getCount() > 1) {
                    // The first item decides the comparator for the whole list: SmbFileInfo uses
                    // the DirFirst comparators, DocumentItem the FolderFirst ones, anything else
                    // the plain File ones.
                    Object object = adapter.getItem(0);
                    if (object instanceof SmbFileInfo) {
                        Collections.sort(adapter.getItems(), new DirFirstNameComparator());
                    } else if (object instanceof DocumentItem) {
                        Collections.sort(adapter.getItems(), new FolderFirstNameComparator());
                    } else {
                        Collections.sort(adapter.getItems(), new FileNameComparator());
                    }
                    // Needed so the list view redraws in the new order.
                    adapter.notifyDataSetChanged();
                }
                if (callback != null) {
                    // The callback gets the new type even when nothing was sorted.
                    callback.onSortChanged(1);
                }
                // The popup closes after each choice.
                dismiss();
            }
        });
        sizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the name row, with the size comparators.
                if (adapter.getCount() > 1) {
                    Object object = adapter.getItem(0);
                    if (object instanceof SmbFileInfo) {
                        Collections.sort(adapter.getItems(), new DirFirstSizeComparator());
                    } else if (object instanceof DocumentItem) {
                        Collections.sort(adapter.getItems(), new FolderFirstSizeComparator());
                    } else {
                        Collections.sort(adapter.getItems(), new FileSizeComparator());
                    }

                    adapter.notifyDataSetChanged();
                }
                if (callback != null) {
                    callback.onSortChanged(2);
                }
                dismiss();
            }
        });
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the name row, with the date comparators.
                if (adapter.getCount() > 1) {
                    Object object = adapter.getItem(0);
                    if (object instanceof SmbFileInfo) {
                        Collections.sort(adapter.getItems(), new DirFirstDateComparator());
                    } else if (object instanceof DocumentItem) {
                        Collections.sort(adapter.getItems(), new FolderFirstDateComparator());
                    } else {
                        Collections.sort(adapter.getItems(), new FileDateComparator());
                    }

                    adapter.notifyDataSetChanged();
                }
                if (callback != null) {
                    callback.onSortChanged(0);
                }
                dismiss();
            }
        });
    }
}
