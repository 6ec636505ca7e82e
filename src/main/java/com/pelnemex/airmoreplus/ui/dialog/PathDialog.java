/*
 * Lists SMB paths in a dialog and reports the tapped SmbFile to the listener given at
 * construction. Views are inflated and wired in the constructor, and the base dialog displays
 * contentView through onCreateView at 70% width and 45% height, with bounce-in and zoom-out
 * animations. setPaths copies the caller's list into the field that the adapter reads.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import jcifs.smb.SmbFile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.animation.ZoomExit.ZoomInExit;
import com.flyco.dialog.widget.base.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择路径
 */
public class PathDialog extends BaseDialog<PathDialog> {
    /**
     * A separate list that setPaths clears and refills, so later changes to the caller's list do
     * not reach the dialog.
     */
    private List<SmbFile> paths = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private View contentView;
    private TextView titleView;
    private ListView listView;
    private TextView cancelView;
    private OnPathSelectListener listener;

    public void setPaths(List<SmbFile> pathList) {
        paths.clear();
        // pathList must not be null, because addAll throws NullPointerException on null.
        paths.addAll(pathList);
    }

    public PathDialog(Context context, OnPathSelectListener listener) {
        super(context);
        layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
        initViews();
        setupWindow();
    }

    private void setupWindow() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        widthScale(0.7f).heightScale(0.45f);
        showAnim(new BounceEnter()).dismissAnim(new ZoomInExit());
    }

    private void initViews() {
        contentView = View.inflate(mContext, R.layout.dialog_path, null);
        titleView = ButterKnife.findById(contentView, R.id.tv_title);
        cancelView = ButterKnife.findById(contentView, R.id.tv_cancel);
        listView = ButterKnife.findById(contentView, R.id.lv_list);
        // The adapter field already exists here because instance field initializers run before the
        // constructor body, even though the field is declared further down.
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a tap on a position that is no longer in the list.
                if (position < paths.size()) {
                    SmbFile info = paths.get(position);
                    // The dialog is closed before the listener is called.
                    if (isShowing()) {
                        dismiss();
                    }
                    listener.onPathSelected(info);
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void setTitle(int resId) {
        // Depends on initViews having created titleView, which the constructor guarantees.
        titleView.setText(resId);
    }

    /**
     * Left empty because all content is prepared in the constructor.
     */
    @Override
    public void setUiBeforShow() {

    }

    @Override
    public View onCreateView() {
        return contentView;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused, and only their text is set again.
                convertView = layoutInflater.inflate(R.layout.dialog_path_item, null);
            }
            TextView textView = ButterKnife.findById(convertView, R.id.tv_item_name);
            String text = paths.get(position).getPath();
            // A single trailing slash is removed for display only; the SmbFile passed to the
            // listener keeps it.
            if (!TextUtils.isEmpty(text) && text.endsWith("/")) {
                text = text.substring(0, text.length() - 1);
            }
            textView.setText(text);
            return convertView;
        }
    };

    public interface OnPathSelectListener {
        /**
         * Called after the dialog has been dismissed.
         */
        void onPathSelected(SmbFile info);
    }
}
