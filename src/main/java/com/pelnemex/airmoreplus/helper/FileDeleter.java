/*
 * Deletes or moves a batch of file entries on a background thread, walking directories depth
 * first, and reports the paths it handled. A caller sets a Context and callback on the single
 * shared instance, then calls deleteFiles. deleteFiles copies the list into the shared tasks field
 * and starts an AsyncTask that holds the tasks lock for the whole job. Each entry goes through
 * deleteItem or moveItem, which record resulting paths in deletedPaths. A failed plain delete or
 * move on an SD card can retry through PermissionHelper until one path lacks access. At the end,
 * notifyFinished asks MediaScanner to rescan the recorded paths and hands them to the callback,
 * and clear resets the state.
 */
package com.pelnemex.airmoreplus.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnemex.airmoreplus.fileutil.FileMover;
import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.common.util.CacheKeys;
import com.pelnemex.common.storage.MediaScanner;
import com.pelnemex.common.storage.PermissionHelper;
import com.media.data.model.DocumentItem;
import com.media.data.model.FileEntry;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileDeleter<T extends FileEntry> {
    private Context context;
    /**
     * Paths handled in the current job: removed ones, ones already missing, and move destinations.
     * They go to the callback and are then emptied by clear.
     */
    private List<String> deletedPaths = new ArrayList();
    private FileOperatorCallback fileOperatorCallback;
    private boolean isRunning;
    /**
     * Never assigned here, so listFiles receives null and returns every entry, hidden ones
     * included.
     */
    private FilenameFilter showHiddenFilter;
    /**
     * Locked on its own monitor in setTasks, clear and runAsync; MoveTask iterates it to find the
     * entries to move.
     */
    List<FileEntry> tasks = new ArrayList();

    public interface FileOperatorCallback {
        /**
         * From deleteFiles this runs on the AsyncTask worker thread. The list it receives is
         * cleared as soon as it returns, so a callback that keeps it must copy it.
         */
        void onFinished(List<String> list);
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that happen exactly once.
     */
    private static class SingletonHolder {
        public static final FileDeleter INSTANCE = new FileDeleter();

        private SingletonHolder() {
        }
    }

    public static FileDeleter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private FileDeleter() {
    }

    /**
     * Context and callback are shared by every caller of the single instance, so the latest value
     * set is the one a running job uses.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(FileOperatorCallback fileOperatorCallback) {
        this.fileOperatorCallback = fileOperatorCallback;
    }

    /**
     * isDelete goes to MediaScanner unchanged: deleteFiles passes true and MoveTask passes false.
     * The scan is skipped when nothing was recorded or no Context is set, but the callback still
     * runs.
     */
    private void notifyFinished(boolean isDelete) {
        if (this.deletedPaths.size() > 0 && this.context != null) {
            MediaScanner.scanFiles(this.context, this.deletedPaths.toArray(new String[this.deletedPaths.size()]), isDelete);
        }
        if (this.fileOperatorCallback != null) {
            this.fileOperatorCallback.onFinished(this.deletedPaths);
        }
    }

    public void clear() {
        // Inside a deleteFiles job this runs while runAsync already holds this lock. Java monitors
        // are reentrant, so it does not block there.
        synchronized (this.tasks) {
            this.tasks.clear();
        }
        this.deletedPaths.clear();
        this.isRunning = false;
    }

    /**
     * doInBackground runs on an AsyncTask worker thread. Holding the tasks lock for the whole
     * runnable makes any later setTasks or clear wait until the job ends.
     */
    private void runAsync(final Runnable runnable) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                synchronized (FileDeleter.this.tasks) {
                    runnable.run();
                }
                return null;
            }
        }.execute(new Object[0]);
    }

    /**
     * Returns true as soon as the job is started, before any file is touched; results arrive only
     * through the callback.
     */
    public boolean deleteFiles(List<T> list, final CancelSignal cancelSignal) {
        // Runs on the calling thread and takes the tasks lock, so it waits while an earlier job
        // still holds it.
        setTasks(list);
        // The job walks this snapshot, so later changes to the caller's list do not affect it.
        final List<FileEntry> jobTasks = new ArrayList<FileEntry>(list);
        runAsync(new Runnable() {
            @Override
            public void run() {
                // A null cancelSignal becomes a fresh CancelSignal(false) that no other code
                // holds, so nothing outside can cancel it.
                CancelSignal signal = cancelSignal == null ? new CancelSignal(false) : cancelSignal;
                // One permission signal per job: once an SD-card path lacks access it is
                // cancelled, and every later entry skips the PermissionHelper fallback.
                CancelSignal permissionSignal = new CancelSignal(false);
                for (FileEntry fileEntry : jobTasks) {
                    FileDeleter.this.deleteItem(fileEntry, signal, permissionSignal);
                }
                // Scan and callback run before clear, because clear empties deletedPaths.
                FileDeleter.this.notifyFinished(true);
                FileDeleter.this.clear();
            }
        });
        return true;
    }

    /**
     * Cancellation is checked on entry and again before the delete, so a cancel during a directory
     * walk leaves that directory in place.
     */
    private void deleteItem(FileEntry fileEntry, CancelSignal cancelSignal, CancelSignal permissionSignal) {
        if (fileEntry == null || cancelSignal.isCancelled()) {
            return;
        }
        File file = new File(fileEntry.path);
        // A path that no longer exists is recorded as if it had been deleted.
        if (!file.exists()) {
            this.deletedPaths.add(file.getAbsolutePath());
            return;
        }
        // Children go first, depth first, because File.delete fails on a non-empty directory. A
        // child whose path fails CacheKeys.isValidPath is left in place, which keeps its parent
        // from being removed.
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles(this.showHiddenFilter);
            if (listFiles != null) {
                for (File file2 : listFiles) {
                    if (CacheKeys.isValidPath(file2.getAbsolutePath())) {
                        deleteItem(DocumentItem.fromFile(file2), cancelSignal, permissionSignal);
                    }
                }
            }
        }
        if (cancelSignal.isCancelled()) {
            return;
        }
        boolean delete = file.delete();
        // The fallback is tried only after a plain delete fails. It also requires the job's
        // permission signal to be active, the document API to be reported available, and the path
        // to be on the SD card.
        if (!delete && permissionSignal.isActive() && PermissionHelper.isDocumentApiAvailable() && PermissionHelper.isOnSdCard(fileEntry.path)) {
            synchronized (permissionSignal) {
                if (permissionSignal.isActive()) {
                    // Without access the signal is cancelled rather than asking again, so later
                    // failures in this job are simply not recorded.
                    if (PermissionHelper.hasSdCardAccess(fileEntry.path)) {
                        delete = PermissionHelper.deleteFile(this.context, file);
                    } else {
                        permissionSignal.cancel();
                    }
                }
            }
        }
        if (delete) {
            this.deletedPaths.add(file.getAbsolutePath());
        }
    }

    /**
     * A directory is not moved as one unit. Its non-hidden, valid children are moved recursively
     * into uniquePath, and the method then returns without touching the source directory itself.
     */
    final void moveItem(FileEntry fileEntry, String targetDir, CancelSignal cancelSignal, CancelSignal permissionSignal) {
        if (fileEntry == null || targetDir == null || cancelSignal.isCancelled()) {
            return;
        }
        String targetPath = CacheKeys.joinPath(targetDir, fileEntry.name);
        File file = new File(targetPath);
        // uniquePath is what CacheKeys.getUniqueFilePath returns for targetDir joined with the
        // entry name. Child moves and the SD-card fallback use it as their destination.
        String uniquePath = CacheKeys.getUniqueFilePath(file);
        File file2 = new File(fileEntry.path);
        if (file2.isDirectory()) {
            File[] listFiles = file2.listFiles(this.showHiddenFilter);
            if (listFiles != null) {
                for (File file3 : listFiles) {
                    if (!file3.isHidden() && CacheKeys.isValidPath(file3.getAbsolutePath())) {
                        moveItem(DocumentItem.fromFile(file3), uniquePath, cancelSignal, permissionSignal);
                    }
                }
                return;
            }
            return;
        }
        if (!file2.exists()) {
            return;
        }
        // The regular move takes targetDir and returns the new path. A null result sends the file
        // to the SD-card route, which moves it to uniquePath instead.
        String movedPath = FileMover.moveTo(fileEntry.path, targetDir);
        if (movedPath != null) {
            this.deletedPaths.add(movedPath);
        } else if (PermissionHelper.isDocumentApiAvailable() && PermissionHelper.isOnSdCard(uniquePath)) {
            synchronized (permissionSignal) {
                if (permissionSignal.isActive()) {
                    if (PermissionHelper.hasSdCardAccess(uniquePath)) {
                        if (PermissionHelper.moveFile(this.context, file2, new File(uniquePath))) {
                            this.deletedPaths.add(uniquePath);
                        }
                    } else {
                        permissionSignal.cancel();
                    }
                }
            }
        }
    }

    /**
     * Replaces the queue's contents under its lock; because T extends FileEntry, each element fits
     * List<FileEntry>.
     */
    private void setTasks(List<T> list) {
        synchronized (this.tasks) {
            this.tasks.clear();
            for (T t : list) {
                this.tasks.add(t);
            }
        }
    }

    // Moves the queued entries into the target directory.
    static class MoveTask implements Runnable {
        CancelSignal cancelSignal;
        /**
         * Directory that each queued entry is moved into.
         */
        String targetDir;
        /**
         * Supplies the queue, the move logic and the finishing steps.
         */
        FileDeleter<?> deleter;

        @Override
        public void run() {
            CancelSignal cancelSignal;
            // A null cancelSignal is replaced by one that no other code can cancel.
            if (this.cancelSignal == null) {
                cancelSignal = new CancelSignal(false);
            } else {
                cancelSignal = this.cancelSignal;
            }
            CancelSignal permissionSignal = new CancelSignal(false);
            // Walks deleter.tasks directly, so the entries queued by the most recent setTasks call
            // are the ones moved.
            Iterator<FileEntry> it = this.deleter.tasks.iterator();
            while (it.hasNext()) {
                this.deleter.moveItem(it.next(), this.targetDir, cancelSignal, permissionSignal);
            }
            // false marks the scan as a move; clear comes after because it empties deletedPaths.
            this.deleter.notifyFinished(false);
            this.deleter.clear();
        }
    }
}
