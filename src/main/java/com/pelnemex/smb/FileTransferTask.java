package com.pelnemex.smb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.SmbDevManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * Copies SMB files into a phone folder (toLocal) or into another SMB folder; the listener is
 * called on the main thread: onStart, onResult(connected), onBytes while copying, then
 * onProgress(copied count), or onCancel when cancelled, or onEnd when a copy fails.
 */
public class FileTransferTask implements Runnable {
    private static final String TAG = "FileTransferTask";
    /**
     * Minimum gap in milliseconds between onBytes reports.
     */
    private static final long INTERVAL = 500;

    private Context context;
    private List<SmbFileInfo> items;
    private String destPath;
    private boolean toLocal;
    private CancelSignal cancelSignal;
    private SmbDevManager.TransferListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());

    private long total;
    private long current;
    private long lastTime;
    private long lastBytes;

    public FileTransferTask(Context context, List<SmbFileInfo> items, String destPath, boolean toLocal,
                            CancelSignal cancelSignal, SmbDevManager.TransferListener listener) {
        this.context = context;
        this.items = items;
        this.destPath = destPath;
        this.toLocal = toLocal;
        this.cancelSignal = cancelSignal;
        this.listener = listener;
    }

    @Override
    public void run() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        // Only the first item's connection is tried, and items.get(0) needs a non-empty list.
        final boolean connected = SambaHelper.tryConnect(items.get(0).toSmbFile(), null);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(connected);
            }
        });
        if (!connected) {
            return;
        }
        // Sums the size of every item, directories included; onBytes reports this as the total.
        for (SmbFileInfo item : items) {
            total += item.size;
        }
        lastTime = System.currentTimeMillis();
        int copied = 0;
        try {
            for (SmbFileInfo item : items) {
                if (cancelSignal.isCancelled()) {
                    break;
                }
                // Directories are skipped, and a copy cut short by a cancel is not counted.
                if (!item.isDirectory && copy(item)) {
                    copied++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "copy failed: " + e.getMessage());
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onEnd();
                }
            });
            return;
        }
        final int count = copied;
        post(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs on the main thread, so a cancel arriving after the
                // loop has ended still yields onCancel.
                if (cancelSignal.isCancelled()) {
                    listener.onCancel();
                } else {
                    listener.onProgress(count);
                }
            }
        });
    }

    /**
     * False when cancelled part way; the partial target is removed then.
     */
    private boolean copy(SmbFileInfo item) throws Exception {
        SmbFile source = item.toSmbFile();
        String name = SambaHelper.trimTrailingSlashes(source.getName());
        File localTarget = toLocal ? new File(destPath, name) : null;
        SmbFile smbTarget = toLocal ? null : new SmbFile(destPath.endsWith("/") ? destPath + name : destPath + "/" + name);
        boolean done = false;
        InputStream in = new SmbFileInputStream(source);
        try {
            OutputStream out = toLocal ? new FileOutputStream(localTarget) : new SmbFileOutputStream(smbTarget);
            try {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelSignal.isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    current += read;
                    reportBytes();
                }
                // Only a read that reached end of stream counts as done; after a cancel break,
                // read still holds a positive count.
                done = read == -1;
            } finally {
                out.close();
            }
        } finally {
            in.close();
            // Also runs when opening the output, a read or a write throws, so no partial target is
            // kept.
            if (!done) {
                if (toLocal) {
                    localTarget.delete();
                } else if (smbTarget.exists()) {
                    smbTarget.delete();
                }
            }
        }
        return done;
    }

    private void reportBytes() {
        long now = System.currentTimeMillis();
        // Skips a report within INTERVAL of the last one, except once current reaches total, so
        // the last bytes are reported without waiting.
        if (now - lastTime < INTERVAL && current < total) {
            return;
        }
        // Bytes per second since the last report: 600,000 bytes over 600 ms gives 1,000,000. It is
        // 0 when the clock has not moved.
        final long speed = now > lastTime ? (current - lastBytes) * 1000 / (now - lastTime) : 0;
        final long bytes = current;
        lastTime = now;
        lastBytes = current;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBytes(bytes, speed, total);
            }
        });
    }

    private void post(Runnable runnable) {
        // With no listener nothing is posted, so the posted runnables can call listener without a
        // check.
        if (listener != null) {
            handler.post(runnable);
        }
    }
}
