/*
 * Shows a path as a row of tappable breadcrumb items in a horizontal scroll view and reports which
 * item was tapped. setPath rebuilds the row. It adds a root item tagged with the separator, then
 * an optional extra item standing for basePath, then one item for each segment of currentPath
 * below basePath, each tagged with the path down to that segment. onClick hands the tapped tag to
 * the PathListener. setPath also stores the trimmed basePath and currentPath, which getParentPath
 * uses to step up one level. bindViews must run before setPath or setSelectVisible.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;

import java.io.File;

public class PathBar implements View.OnClickListener {

    private PathListener listener;

    public static interface PathListener{
        void onPathSelected(String path);
    }

    public RelativeLayout layout;

    public HorizontalScrollView scrollView;

    public LinearLayout pathContainer;

    public TextView selectButton;

    /**
     * basePath and currentPath are stored by setPath without a trailing separator. They stay empty
     * until the first setPath call and feed getParentPath.
     */
    private String basePath = "";

    private String currentPath = "";

    /**
     * Set by setPath when extraPath is non-empty. It tells getParentPath whether the base level
     * has the root item above it.
     */
    private boolean hasExtraItem = false;

    /**
     * Label for the root item; when null or empty the label is "/". The item's tag is
     * File.separator in either case.
     */
    private String rootPath;

    public PathBar(View view) {
        bindViews(view);
    }
    public PathBar() {

    }
    public void bindViews(View view) {
        layout = ButterKnife.findById(view, R.id.rl_path_bar);
        scrollView = ButterKnife.findById(layout, R.id.hsv_path);
        pathContainer = ButterKnife.findById(layout, R.id.ll_path);
        selectButton = ButterKnife.findById(layout, R.id.tv_select);
    }
    public void setRootPath(String rootPath){
        this.rootPath = rootPath;
    }
    public void setListener(PathListener listener) {
        this.listener = listener;
    }
    public String getCurrentPath() {
        return currentPath;
    }

    public void setSelectVisible(boolean visible) {
        selectButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Steps up one level from the stored currentPath. Example with basePath "/sdcard":
     * "/sdcard/Music/Pop" gives "/sdcard/Music". At the base itself the result is File.separator
     * if an extra item is shown, and "" otherwise. The result is also "" at the root, for an empty
     * path, or when basePath is not found in the path.
     */
    public String getParentPath() {
        String relativePath = this.currentPath;
        String localBasePath = this.basePath;
        if (TextUtils.isEmpty(relativePath) || relativePath.equals(File.separator)) {
            return "";
        } else {
            // This uses contains, not startsWith, so a basePath found anywhere in the path passes.
            if (relativePath.contains(localBasePath)) {
                if (relativePath.length() == localBasePath.length()) {
                    if (hasExtraItem) {
                        return File.separator;
                    } else {
                        return "";
                    }
                }

                if (relativePath.endsWith(File.separator)) {
                    relativePath = relativePath.substring(0, relativePath.length() - 1);
                }

                if (relativePath.contains(File.separator)) {
                    return relativePath.substring(0, relativePath.lastIndexOf(File.separator));
                }

                return "";
            } else {
                return "";
            }
        }
    }

    /**
     * Rebuilds the whole row on each call. Example: rootPath unset, currentPath "/sdcard/Music/",
     * basePath "/sdcard/", extraPath "Internal". basePath becomes "/sdcard" and currentPath
     * "/sdcard/Music". The row holds "/" tagged "/", then "Internal" tagged "/sdcard", then
     * "Music" tagged "/sdcard/Music".
     */
    public void setPath(Context context, String currentPath, String basePath, String extraPath, boolean forSelectPath) {
        String relativePath = currentPath;
        pathContainer.removeAllViews();

        View rootItem = createItemView(context, TextUtils.isEmpty(rootPath) ? "/" : rootPath, File.separator, true, forSelectPath);
        pathContainer.addView(rootItem);
        
        // Set before the branch below, so it holds even when the path falls back to the root.
        this.hasExtraItem = !TextUtils.isEmpty(extraPath);
        
        if (null == basePath) {
            basePath = "";
        }

        // An empty path, a bare separator, or a path shorter than basePath goes to the else
        // branch. That branch shows only the root item and stores the root state.
        if (!TextUtils.isEmpty(currentPath) && !File.separator.equals(currentPath) && currentPath.length() >= basePath.length()) {
            if(basePath.endsWith(File.separator)) {
                basePath = basePath.substring(0, basePath.length() - 1);
            }
            if (currentPath.endsWith(File.separator)) {
                relativePath = currentPath.substring(0, currentPath.length() - 1);
            }
            this.basePath = basePath;
            this.currentPath = relativePath;

            StringBuilder sb = new StringBuilder();
            sb.append(basePath);

            if (hasExtraItem) {
                View extraItemView = createItemView(context, extraPath, basePath, false, forSelectPath);
                pathContainer.addView(extraItemView);
            }

            // Segments are cut from currentPath by basePath's length alone, so currentPath is
            // expected to begin with basePath.
            String relative = relativePath.substring(basePath.length());
            if (!TextUtils.isEmpty(relative) && !relative.equals(File.separator)) {
                if (relative.startsWith(File.separator)) {
                    relative = relative.substring(1);
                }

                // split takes a regular expression; a "/" separator is matched literally.
                String[] items = relative.split(File.separator);
                for (String i : items) {
                    // sb grows by one segment per item, so each item's tag is the full path down
                    // to that segment.
                    sb.append(File.separator);
                    sb.append(i);
                    String fullpath = sb.toString();
                    View itemView;
                    if (fullpath.equals(basePath) && !TextUtils.isEmpty(extraPath)) {
                        itemView = createItemView(context, extraPath, fullpath, false, forSelectPath);
                    } else {
                        itemView = createItemView(context, i, fullpath, false, forSelectPath);
                    }
                    pathContainer.addView(itemView);
                }
            }
        } else {
            this.basePath = "";
            this.currentPath = File.separator;
        }

        // Posted to the scroll view's queue so the scroll runs after the rebuilt row has been
        // handled, keeping the deepest segment in view at the right end.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * The path tag is set on the TextView, not on the returned item, because the TextView is the
     * view that receives the click. The root item shows no separator, select-path items show a
     * line separator, and all other items show a triangle.
     */
    private View createItemView(Context context, String title, String fullpath, boolean isRootItem, boolean forSelectPath) {
        View itemView = View.inflate(context, R.layout.storage_path_item, null);
        TextView tvText = ButterKnife.findById(itemView, R.id.tv_path_item);
        tvText.setText(title);
        tvText.setTag(fullpath);
        tvText.setOnClickListener(this);

        if (isRootItem) {
            ButterKnife.findById(itemView, R.id.tv_line_separator).setVisibility(View.GONE);
            ButterKnife.findById(itemView, R.id.iv_triangle_separator).setVisibility(View.GONE);
        } else if (forSelectPath) {
            ButterKnife.findById(itemView, R.id.tv_line_separator).setVisibility(View.VISIBLE);
            ButterKnife.findById(itemView, R.id.iv_triangle_separator).setVisibility(View.GONE);
        } else {
            ButterKnife.findById(itemView, R.id.tv_line_separator).setVisibility(View.GONE);
            ButterKnife.findById(itemView, R.id.iv_triangle_separator).setVisibility(View.VISIBLE);
        }

        return itemView;
    }

    /**
     * Reads the path tag from the clicked TextView. Taps arriving while no listener is set are
     * dropped.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            String fullpath = (String) v.getTag();
            listener.onPathSelected(fullpath);
        }
    }

}
