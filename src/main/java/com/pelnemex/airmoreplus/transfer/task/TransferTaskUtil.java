/*
 * Entry points that start copy tasks and build dated folders on an SMB share. The start methods
 * only create a task and submit it to TaskExecutor, so outcomes arrive later as TransferEvents
 * posted by the task.
 */
package com.pelnemex.airmoreplus.transfer.task;

import jcifs.smb.SmbFile;

import android.content.Context;
import android.util.Log;

import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;
import com.media.data.model.FileEntry;

import java.util.List;

public class TransferTaskUtil {

    private static String tag = "SmbOperateUtil";

    /**
     * Builds a year-month folder with a day folder inside it under the parent, creating any
     * missing levels. The method is synchronized, so concurrent callers cannot interleave the
     * exists and mkdirs calls. A null parent or any exception returns null.
     */
    public synchronized static SmbFile ensureSmbDateDir(SmbFile parent, long timestamp) {
        if (parent != null) {
            try {
                String datePath = DateFormatter.format(timestamp, "yyyy-MM/dd/");
                SmbFile smbFile = new SmbFile(parent, datePath);
                if (!smbFile.exists()) {
                    smbFile.mkdirs();
                }
                Log.d(tag, "smbFile path:" + smbFile.getPath());
                return smbFile;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * The returned true means only that the task was submitted, not that the copy or its checks
     * succeeded.
     */
    public static boolean startCopyToPhone(Context context, SmbDevice device, List<SmbFileInfo> files , int fileType, boolean isIncoming) {
        CreateCopy2PhoneTask task = new CreateCopy2PhoneTask(context, device, files, fileType, isIncoming);
        TaskExecutor.getInstance().execute(task);
        return true;
    }


    /**
     * As with startCopyToPhone, true means only that the task was handed to the executor.
     */
    public static boolean startCopyToDisc(Context context, SmbDevice device, SmbFile targetDir, List<? extends FileEntry> files, int fileType, boolean isIncoming) {
           CreateCopy2DiscTask task = new CreateCopy2DiscTask(context, device, targetDir, files, fileType, isIncoming);
           TaskExecutor.getInstance().execute(task);
           return true;
    }


}
