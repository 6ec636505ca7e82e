/*
 * Binds a search box and a sort icon, and passes both taps to a SortSelectListener. A tap on the
 * sort icon hands the listener the current sort type and a SortCallback. When the callback reports
 * a choice, setSortType stores it and swaps the icon. The view constructors bind the views and
 * then draw the icon, because setSortType needs sortIcon to be bound.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.airmoreplus.ui.listener.SortSelectListener;

public class SortBar{

    /**
     * Receives both taps; while it is null, the taps only log.
     */
    private SortSelectListener listener;

    public RelativeLayout searchLayout;

    public RelativeLayout searchBox;

    public ImageView sortIcon;
    /**
     * The sort icon under the name the received-files list uses.
     */
    public ImageView sortView;


    private int sortType = 0;//0时间   1名称   2大小


    public SortBar(){

    }

    public SortBar(View view){
        this(view,0);
    }

    /**
     * Only 0, 1 and 2 are copied into the field here. setSortType is then called with the argument
     * as given, after the views are bound.
     */
    public SortBar(View view, int sortType){
        if(sortType>=0&&sortType<=2){
            this.sortType = sortType;
        }

        bindViews(view);
        setSortType(sortType);
    }

    public void bindViews(View view) {

        searchLayout = ButterKnife.findById(view, R.id.rl_all_search);
        searchBox = ButterKnife.findById(searchLayout, R.id.rl_search_box);
        sortIcon = ButterKnife.findById(searchLayout, R.id.iv_sort);
        sortView = sortIcon;

        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TTTEST","rlSearch");
                if(listener != null){
                    listener.onDismiss();
                }

            }
        });

        // Passes the current type together with sortTypeListener, so the listener can report the
        // chosen type back.
        sortIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TTTEST","ivSort sortType:" + sortType);
                if(listener != null){
                    listener.onSortSelected(sortType,sortTypeListener);
                }
            }
        });
    }

    /**
     * Stores any value, but only 0, 1 and 2 change the icon; any other value leaves the icon as it
     * was.
     */
    public void setSortType(int sortType){
        this.sortType = sortType;
        switch (sortType){
            case 0:
                sortIcon.setImageResource(R.mipmap.asc_sort_date_dark);
                break;
            case 1:
                sortIcon.setImageResource(R.mipmap.asc_sort_name_dark);
                break;
            case 2:
                sortIcon.setImageResource(R.mipmap.asc_sort_size_dark);
                break;
            default:
                break;
        }
    }

    public void setListener(SortSelectListener listener) {
        this.listener = listener;
    }

    public int getSortType() {
        return sortType;
    }

    /**
     * onSortChanged routes through setSortType, so the field and the icon change together.
     */
    private SortCallback sortTypeListener = new SortCallback() {
        @Override
        public void onSortChanged(int index) {
            setSortType(index);
        }
    };

}
