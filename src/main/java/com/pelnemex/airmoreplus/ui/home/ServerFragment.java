/*
 * Shows a grid of feature tiles, each opening its own screen, and some carrying a red badge until
 * they are first opened. initWidget builds the tile list, hands it to a private adapter and wires
 * the click handler. Clicks go through openActivity. The first click on a badged tile records in
 * AppSettings that its hint is hidden, clears the flag and refreshes the grid. The adapter
 * rechecks the same AppSettings flag when binding, so a hidden hint stays hidden after the list is
 * rebuilt.
 */
package com.pelnemex.airmoreplus.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.ui.activity.ConnInternetActivity;
import com.pelnemex.airmoreplus.ui.activity.ConnectWebActivity;
import com.pelnemex.airmoreplus.ui.activity.file.LocalStorageActivity;
import com.pelnemex.airmoreplus.ui.adapter3.BaseListAdapter;
import com.pelnemex.airmoreplus.ui.adapter3.ViewHolder;
import com.pelnemex.mvpframe.view.ViewDelegate;

import java.util.ArrayList;
import java.util.List;

public class ServerFragment extends ViewDelegate {

    /**
     * Shared by initWidget, the click handler and item lookup; it stays null until initWidget
     * runs.
     */
    public ServerAdapter adapter;
    private String tag = "ServerDlg";
    private GridView gridView;
    private Activity activity;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_server;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // Kept for starting screens from openActivity, so that method only works after initWidget
        // has run.
        activity = getHostActivity();
        gridView = (GridView) findView(R.id.gv_gridview);
        adapter = new ServerAdapter(activity, createItems(), R.layout.ctg_item);
        // A transparent selector removes the default pressed highlight drawn over tiles.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ServerItem item = adapter.getServerItem(position);
                // The screen is launched before the badge check, so the first click both opens the
                // target and clears the hint.
                openActivity(item.target);
                // Both the in-memory flag and the persisted setting are checked; hideServerHint
                // saves the key so the badge stays off when tiles are rebuilt.
                if (item.hasBadge && !AppSettings.getInstance().isServerHintHidden(item.key)) {
                    AppSettings.getInstance().hideServerHint(item.key);
                    item.setHasBadge(false);

                    // Needed so bindItem runs again and sets the red dot of the clicked tile to
                    // GONE.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Launches target with a right-in, left-out slide; nothing happens when isFastClick reports
     * true, which drops repeated taps.
     */
    public void openActivity(Class target) {
        if (!isFastClick()) {
            Intent intent = new Intent(activity, target);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
        }
    }

    /**
     * Builds the tiles from parallel arrays indexed together: entry i of keys, showRed, iconRes,
     * nameRes and target form tile i. The loop reads indices 0 to 2, so three tiles result, and
     * any array with fewer than three entries would throw ArrayIndexOutOfBoundsException.
     */
    private List<ServerItem> createItems() {
        String[] keys = {
                "conn_to_internet",
                "conn_to_pc",
                "storage_manager",
                "phone_transfer"
        };
        // Only the third tile, storage_manager, starts with a badge.
        boolean[] showRed = {false, false, true};
        int[] iconRes = {
                R.mipmap.server_connect_internet,
                R.mipmap.server_connect_pc,
                R.mipmap.server_storage_manager,
                R.mipmap.server_phone_transfer
        };
        int[] nameRes = {
                R.string.conn_to_internet,
                R.string.conn_to_pc,
                R.string.storage_manager
        };
        Class[] target = {
                ConnInternetActivity.class,
                ConnectWebActivity.class,
                LocalStorageActivity.class
        };
        List<ServerItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ServerItem item = new ServerItem(keys[i], iconRes[i], nameRes[i], target[i]);
            item.setHasBadge(showRed[i]);
            items.add(item);
        }
        return items;
    }

    /**
     * key identifies the tile in AppSettings for its badge; hasBadge is the starting badge flag
     * and is cleared after the first click.
     */
    class ServerItem {
        public int iconRes;
        public int nameRes;
        public Class target;
        public String key;
        public boolean hasBadge;

        public ServerItem(String key, int iconRes, int nameRes, Class target) {
            this.key = key;
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.target = target;
        }

        public void setHasBadge(boolean hasBadge) {
            this.hasBadge = hasBadge;
        }
    }

    private class ServerAdapter extends BaseListAdapter<ServerItem> {

        public ServerAdapter(Context context, List<ServerItem> items, int layoutRes) {
            super(context, items, layoutRes);
        }

        @Override
        public void bindItem(ViewHolder holder, ServerItem item) {
            holder.setImageResource(R.id.iv_icon, item.iconRes);
            holder.setText(R.id.tv_name, context.getString(item.nameRes));
            TextView tv = (TextView) holder.findView(R.id.tv_name);
            tv.setTextColor(tv.getResources().getColor(R.color.text_ltblack_color));
            if (item.hasBadge && !AppSettings.getInstance().isServerHintHidden(item.key))
                holder.findView(R.id.iv_red).setVisibility(View.VISIBLE);
            else
                holder.findView(R.id.iv_red).setVisibility(View.GONE);
        }

        @Override
        public ServerItem getItem(int position) {
            return getServerItem(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Plain list lookup; a position outside the list throws IndexOutOfBoundsException.
         */
        public ServerItem getServerItem(int position) {
            return items.get(position);
        }
    }

}
