/*
 * Deletes contacts after an optional confirmation, showing a progress dialog while a TaskExecutor
 * task removes them through RawContactDataStore, then reports them on the UI thread through
 * DeleteCallback. Both dialogs are built once in the constructor. delete stores the list in a
 * field that the confirm button and the background task both read. The reported list is all or
 * nothing: the whole input when the store counts at least one deletion, otherwise an empty list.
 */
package com.pelnemex.airmoreplus.action;

import android.app.Activity;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.airmoreplus.ui.dialog.ConfirmDialog;
import com.pelnemex.airmoreplus.ui.dialog.ProgressHintDialog;
import com.c.d.contacts.RawContactDataStore;
import com.app.core.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class DeleteLogic {

    private ProgressHintDialog progressDialog;
    private ConfirmDialog confirmDialog;

    private List<Contact> contacts;
    private DeleteCallback callback;

    private CancelSignal cancelSignal = new CancelSignal(false);

    private Activity activity;

    public DeleteLogic(Activity activity) {
        this.activity = activity;
        initDialogs();
    }


    public void setCallback(DeleteCallback callback) {
        this.callback = callback;
    }

    public void delete(List<Contact> contacts, boolean remindConfirm) {
        // Stored so the confirm button can use it later; a second call before confirming replaces
        // it.
        this.contacts = contacts;
        if (remindConfirm) {
            confirmDialog.show();
        } else {
            startDelete(this.contacts);
        }
    }

    private boolean isActivityGone() {
        return activity == null || activity.isFinishing();
    }

    private void initDialogs() {
        String progressHint = activity.getString(R.string.dialog_deleting_hint);
        progressDialog = new ProgressHintDialog(activity, progressHint);
        confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setTitle(R.string.dialog_delete_hint);
        confirmDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActivityGone()) {
                    return;
                }
                confirmDialog.dismiss();

                // A null or empty list only closes the confirm dialog.
                if (contacts != null && contacts.size() > 0) {
                    startDelete(contacts);
                }
            }
        });
    }

    private void dismissProgress() {
        if (isActivityGone()) {
            return;
        }
        // The worker thread calls this, and dialogs must be touched on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void notifyDeleted(final List<Contact> deletedList) {
        if (isActivityGone()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDeleted(deletedList);
                }
            }
        });
    }

    private void startDelete(final List<Contact> contacts) {
        // Shown on the calling thread before the task is queued.
        progressDialog.show();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker thread, since the activity can finish while the task
                // waits.
                if (isActivityGone()) {
                    return;
                }

                // Checks the field and deletes the parameter; both callers pass the field, so they
                // are the same list.
                if (DeleteLogic.this.contacts != null && DeleteLogic.this.contacts.size() > 0) {

                    RawContactDataStore dataStore = new RawContactDataStore(activity);
                    List<Contact> deletedList = new ArrayList<>();
                    int count = dataStore.deleteContacts(contacts);
                    // Example: 5 contacts with a count of 2 reports all 5; a count of 0 reports an
                    // empty list.
                    if (count > 0) {
                        deletedList.addAll(contacts);
                    }
                    dismissProgress();
                    notifyDeleted(deletedList);
                }
            }
        });
    }

    public interface DeleteCallback {
        void onDeleted(List<Contact> deletedList);
    }
}
