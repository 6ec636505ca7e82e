/*
 * Lets the user browse storage folders and pick one as the save path, which is returned to the
 * caller as a "path" extra. The constructor picks the first storage root, and bindEventListener
 * seeds the page's pathHistory with it. The title, save and new-folder controls then push onto,
 * pop from or read that history and the page's currentPath. ActivityStack registration in onCreate
 * is undone in onDestroy, and each exit goes through finishWithAnimation so the slide-out
 * transition is applied.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.airmore.plus.R;
import com.app.activity.ActivityStack;
import com.pelnemex.common.FileNameUtils;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.airmoreplus.ui.binding.SelectPathPage;
import com.pelnemex.airmoreplus.ui.dialog.NewFolderDialog;
import com.pelnemex.mvpframe.presenter.PresenterActivity;

import java.io.File;
import java.util.List;

/**
 * 下载路径选择
 */
public class SelectPathActivity extends PresenterActivity<SelectPathPage> {
    /**
     * Storage roots from PathPermissions; only the first entry is used, as the starting folder.
     */
    private List<String> storagePaths;
    private String currentPath;

    /**
     * Runs before onCreate; get(0) throws if getStoragePaths returns an empty list.
     */
    public SelectPathActivity() {
        storagePaths = PathPermissions.getStoragePaths();
        currentPath = storagePaths.get(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected Class<SelectPathPage> getDelegateClass() {
        return SelectPathPage.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        viewDelegate.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (this) {
                    // Title click acts as "up" because pathHistory is a stack of visited folders:
                    // with [root, root/A, root/A/B] (size 3) it removes root/A/B and shows root/A,
                    // and with only the root left it clears the history and closes the screen.
                    int size = viewDelegate.pathHistory.size();
                    if (size > 1) {
                        viewDelegate.pathHistory.remove(size - 1);
                        String prevPath = viewDelegate.pathHistory.get(size - 2);
                        viewDelegate.showPath(prevPath);
                    } else {
                        viewDelegate.pathHistory.clear();
                        finishWithAnimation();
                    }
                }
            }
        });

        // The starting root is pushed before it is shown so the title handler always has a bottom
        // entry to fall back to.
        viewDelegate.pathHistory.add(currentPath);
        viewDelegate.showPath(currentPath);

        viewDelegate.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the folder the page currently shows, not the activity's own currentPath
                // field.
                String path = viewDelegate.currentPath;
                // With an empty path no result is set, so the caller gets no data and keeps its
                // old setting.
                if (!TextUtils.isEmpty(path)){
                    Intent data = new Intent();
                    data.putExtra("path", path);
                    // Result code 1 is set here, but SettingActivity checks only the request code
                    // and the extra.
                    setResult(1, data);
                }
                finishWithAnimation();
            }
        });

        viewDelegate.addDirIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final NewFolderDialog dialog = new NewFolderDialog(SelectPathActivity.this);
                // The yes listener only closes the dialog; creating the folder is bound to the no
                // listener below.
                dialog.setYesListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setNoListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String folderName = dialog.getInputText();
                        // Each failed check returns before dismiss, so the dialog stays open for
                        // the user to correct the name.
                        if (TextUtils.isEmpty(folderName)) {
                            viewDelegate.showToast(getString(R.string.folder_name_null));
                            return;
                        }

                        if (FileNameUtils.containsIllegalChars(folderName)) {
                            viewDelegate.showToast(getString(R.string.folder_name_illegal));
                            return;
                        }

                        createFolder(folderName);
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Posted to the main handler so hideKeyboard runs after show() has returned and
                // the dialog's views exist.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hideKeyboard();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishes again after super so the reverse slide animation is applied on back.
        finishWithAnimation();
    }

    private void createFolder(String name) {
        // The local shadows the field, so the folder is created inside the folder being shown.
        String currentPath = viewDelegate.currentPath;
        if (TextUtils.isEmpty(currentPath)) {
            viewDelegate.showToast(getString(R.string.folder_create_failed));
            return;
        }

        File folder = new File(currentPath, name);
        // An existing folder of that name is reported with a toast and is not entered.
        if (folder.exists()) {
            viewDelegate.showToast(getString(R.string.folder_exist));
            return;
        }

        // mkdir makes a single level, so it fails if the shown folder has gone. On success the new
        // folder is pushed onto the history and opened, so title-up returns to its parent.
        if (folder.mkdir()) {
            String newFolderPath = folder.getAbsolutePath();
            viewDelegate.pathHistory.add(newFolderPath);
            viewDelegate.showPath(newFolderPath);
        } else {
            viewDelegate.showToast(getString(R.string.folder_create_failed));
        }
    }

    private void finishWithAnimation() {
        // overridePendingTransition must follow finish to set the exit animation for this close.
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
