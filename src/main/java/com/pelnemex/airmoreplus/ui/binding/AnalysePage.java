/*
 * Binds the storage analysis screen and draws its usage gauge. initViews binds every view, hides
 * the per-category loading spinners, picks a header from deviceType and from whether secondary
 * storage exists, sets up the arc gauge and shows zero-sized stats. refreshStorage is then called
 * with real StorageStats to animate the arc to the used percentage and fill the free and total
 * labels, with the free amount's number drawn larger.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.helper.StorageUtil.StorageStats;
import com.pelnemex.airmoreplus.ui.filelist.TitleBarHolder;
import com.pelnemex.airmoreplus.ui.widget.ArcProgress;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.smb.manager.SmbDevManager;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class AnalysePage extends ViewDelegate {
    public TitleBarHolder storageChart;
    public LinearLayout headLayout;
    public TextView phoneText;
    public TextView sdText;
    public TextView singleText;
    public ArcProgress arcProgress;
    public TextView freeText;
    public TextView totalText;
    public RelativeLayout musicLayout;
    public RelativeLayout picLayout;
    public RelativeLayout videoLayout;
    public RelativeLayout docLayout;
    public RelativeLayout otherLayout;
    public ProgressBar musicLoading;
    public ProgressBar picLoading;
    public ProgressBar videoLoading;
    public ProgressBar docLoading;
    public ProgressBar otherLoading;
    public TextView musicSizeText;
    public TextView picSizeText;
    public TextView videoSizeText;
    public TextView docSizeText;
    public TextView otherSizeText;

    /**
     * Read once in initViews to choose the header, so it has to be set before initViews runs;
     * changing it later leaves the header as it is.
     */
    public DeviceType deviceType;

    private Activity activity;
    /**
     * Log tag for the debug lines in refreshStorage.
     */
    private String TAG = "AnalyseDlg";

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();

        // Views have to be bound first, since every later step in this method dereferences them.
        bindViews();
        adjustStatusBar();

        // Three header cases: an SMB device shows one label, "AirMore" or a single space when the
        // manager has no device; a phone with no secondary storage paths shows one phone-storage
        // label; otherwise the phone/SD header shows with the phone tab selected.
        if (DeviceType.SMB_DEV.equals(deviceType)) {
            SmbDevice device = SmbDevManager.getInstance().getDevice();
            headLayout.setVisibility(View.INVISIBLE);
            singleText.setVisibility(View.VISIBLE);
            if (device == null) {
                singleText.setText(" ");
            } else {
                singleText.setText("AirMore");
            }
        } else if (PathPermissions.getSecondaryStoragePaths().size() == 0) {
            headLayout.setVisibility(View.INVISIBLE);
            singleText.setVisibility(View.VISIBLE);
            singleText.setText(R.string.space_phone_storage);
        } else {
            headLayout.setVisibility(View.VISIBLE);
            singleText.setVisibility(View.INVISIBLE);
            phoneText.setSelected(true);
        }

        // The gauge is a 280-degree arc on a 0 to 100 scale, so progress values are percentages;
        // its own text is hidden because the free and total labels carry the numbers.
        arcProgress.setArcAngle(280f);
        arcProgress.setMax(100);
        arcProgress.setProgress(0);
        arcProgress.setShowProgressText(false);
        // Zero stats fill the labels with formatted zero sizes and leave the arc empty until real
        // stats arrive.
        refreshStorage(new StorageStats(0, 0));
    }

    private void bindViews() {
        storageChart = new TitleBarHolder(getRootView());
        headLayout = findView(R.id.ll_head);
        phoneText = findView(R.id.tv_phone);
        sdText = findView(R.id.tv_sd);
        singleText = findView(R.id.tv_single);
        arcProgress = findView(R.id.arcProgress);
        freeText = findView(R.id.tv_free);
        totalText = findView(R.id.tv_total);
        musicLayout = findView(R.id.ll_music);
        picLayout = findView(R.id.ll_pic);
        videoLayout = findView(R.id.ll_video);
        docLayout = findView(R.id.ll_doc);
        otherLayout = findView(R.id.ll_other);
        musicSizeText = findView(R.id.tv_music_size);
        picSizeText = findView(R.id.tv_pic_size);
        videoSizeText = findView(R.id.tv_video_size);
        docSizeText = findView(R.id.tv_doc_size);
        otherSizeText = findView(R.id.tv_other_size);
        musicLoading = findView(R.id.pb_music_loading);
        picLoading = findView(R.id.pb_pic_loading);
        videoLoading = findView(R.id.pb_video_loading);
        docLoading = findView(R.id.pb_doc_loading);
        otherLoading = findView(R.id.pb_other_loading);
    }

    /**
     * Hides all five category loading spinners.
     */
    public void adjustStatusBar() {
        musicLoading.setVisibility(View.GONE);
        picLoading.setVisibility(View.GONE);
        videoLoading.setVisibility(View.GONE);
        docLoading.setVisibility(View.GONE);
        otherLoading.setVisibility(View.GONE);
    }

    /**
     * Formats both sizes with the platform file-size formatter, puts them into the localized total
     * and free strings, animates the arc and enlarges the number in the free label.
     */
    public void refreshStorage(StorageStats storageStats) {
        long totalSize = storageStats.total;
        long freeSize = storageStats.available;
        Logger.debug(TAG, "refreshSd: total " + totalSize + ", free " + freeSize);
        String totalStr = Formatter.formatFileSize(activity, totalSize);
        String freeStr = Formatter.formatFileSize(activity, freeSize);
        String totalVal = activity.getString(R.string.space_total, totalStr);
        String freeVal = activity.getString(R.string.space_free, freeStr);
        if (totalSize > 0) {
            // Used share as a whole percent, multiplied before dividing so integer division keeps
            // precision: a 64 GB total with 16 GB free gives 48 * 100 / 64 = 75.
            final int progress = (int) ((totalSize - freeSize) * 100 / totalSize);
            Logger.debug(TAG, "refreshSd: progress " + progress);
            // Jumping to 0 without animation first makes each refresh sweep the arc up from empty
            // rather than from the previous value.
            arcProgress.setProgressAnimated(0, false);
            arcProgress.setProgressAnimated(progress, true);
        } else {
            // A zero total skips the division and animates the arc to empty.
            arcProgress.setProgressAnimated(0, true);
        }

        // enlarge the number part of the free size, without its two-character unit
        int len = 2;
        // A string of two characters or fewer has no room for a unit, so all of it is enlarged;
        // for "12.5 GB", 7 characters, the span stops 2 short and covers "12.5 ".
        if (freeStr.length() <= 2) {
            len = 0;
        }
        // Finds where the formatted size sits inside the localized free string, since the string
        // resource decides its position.
        int start = freeVal.indexOf(freeStr);
        int end = start + freeStr.length() - len;
        SpannableString spannableString = new SpannableString(freeVal);
        // The number part is drawn at 2.2 times the label's text size.
        spannableString.setSpan(new RelativeSizeSpan(2.2f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        freeText.setText(spannableString);
        totalText.setText(totalVal);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_analyse;
    }
}
