/*
 * Reads and writes DownloadInfo rows through LitePal, tied to their task by the taskinfo_id
 * column. Queries return rows in id order, either one page of 100 or a whole task, optionally only
 * rows whose downstate is 16; countFinishedByTask counts the same rows in SQL. Each query catches
 * both exceptions and errors and prints them, so a failure shows as a null list or a count of 0
 * instead of a throw.
 */
package com.pelnemex.airmoreplus.transfer.db.biz;

import android.database.Cursor;
import android.util.Log;

import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;

import java.util.List;

import org.litepal.crud.DataSupport;

public class DownloadBiz {
    private static class DownloadBizHolder {
        public static final DownloadBiz instance = new DownloadBiz();
    }

    public static DownloadBiz getInstance() {
        return DownloadBizHolder.instance;
    }

    public void addDownload(DownloadInfo downloadInfo) {
        // save() inserts the row and assigns its id, which the log line then shows.
        downloadInfo.save();
        Log.i("DownloadBiz", "addDownLoad ID:" + downloadInfo.getId());
    }

    public void updateDownload(DownloadInfo downloadInfo) {
        // Writes onto the row whose id the object already carries, so the object must have been
        // saved before.
        downloadInfo.update(downloadInfo.getId());
    }

    public List<DownloadInfo> queryDownloadPage(int taskId, int pageNo) {
        List<DownloadInfo> downloadInfoList = null;
        try {
            // Pages hold 100 rows: pageNo 0 covers the first 100, pageNo 2 skips 200. The true
            // flag loads associated models as well.
            downloadInfoList = DataSupport.where("taskinfo_id = ?", taskId + "")
                    .order("id asc").limit(100).offset(pageNo * 100)
                    .find(DownloadInfo.class, true);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error r) {
            r.printStackTrace();
        }
        return downloadInfoList;
    }

    public List<DownloadInfo> queryFinishedByTask(int taskId) {
        List<DownloadInfo> downloadInfoList = null;
        try {
            // Same filter as countFinishedByTask, but every matching row is returned with its
            // associations loaded.
            downloadInfoList = DataSupport.where("taskinfo_id = ? and downstate = ?", taskId + "", "16")
                    .order("id asc")
                    .find(DownloadInfo.class, true);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error r) {
            r.printStackTrace();
        }
        return downloadInfoList;
    }

    public List<DownloadInfo> queryByTask(int taskId) {
        List<DownloadInfo> downloadInfoList = null;
        try {
            // Passes false, so associated models are not loaded, unlike the two queries above.
            downloadInfoList = DataSupport.where("taskinfo_id = ?", taskId + "")
                    .order("id asc")
                    .find(DownloadInfo.class, false);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error r) {
            r.printStackTrace();
        }
        return downloadInfoList;
    }

    public int countFinishedByTask(int taskId) {
        Cursor ic = null;
        int count = 0;
        try {
            // A raw count builds no objects; the single column of the first row holds the total,
            // and 0 stays when the cursor is null or empty.
            ic = DataSupport.findBySQL("SELECT count(id) FROM downloadinfo WHERE taskinfo_id = ? and downstate = ?", taskId + "", "16");
            if (ic != null) {
                if (ic.getCount() > 0 && ic.moveToFirst()) {
                    count = ic.getInt(0);
                }
                ic.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return count;
    }

}
