package com.pelnemex.airmoreplus.helper;

import com.pelnemex.base.task.CancelSignal;
import com.media.data.model.FileEntry;

import java.util.Iterator;

// Moves the queued entries into the target directory.
class FileDeleter$1 implements Runnable {
    /**
     * Cancel signal supplied by the caller. It may be null, in which case a fresh uncancelled
     * signal is used.
     */
    CancelSignal val$cancelSignal;
    String val$targetDir;
    FileDeleter<?> val$deleter;

    @Override
    public void run() {
        CancelSignal cancelSignal;
        if (this.val$cancelSignal == null) {
            cancelSignal = new CancelSignal(false);
        } else {
            cancelSignal = this.val$cancelSignal;
        }
        // Shared across all entries, so one missing sd-card permission stops the fallback for
        // every later entry.
        CancelSignal permissionSignal = new CancelSignal(false);
        Iterator<FileEntry> it = this.val$deleter.tasks.iterator();
        while (it.hasNext()) {
            this.val$deleter.moveItem(it.next(), this.val$targetDir, cancelSignal, permissionSignal);
        }
        // Passes false so the media scanner treats the paths as moved, not deleted.
        FileDeleter.access$3600(this.val$deleter, false);
        this.val$deleter.clear();
    }
}
