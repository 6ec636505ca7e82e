/*
 * Removes audio items from the favorite-song id list kept by LoveSongManager, optionally after a
 * confirm dialog, then reports the same items through RemoveCallback on the UI thread. removeItems
 * stores the list in a field so the confirm button can act on it later. The static
 * removeFromFavorites does the id removal and can be called without an instance.
 */
package com.pelnemex.airmoreplus.action;

import android.app.Activity;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.LoveSongManager;
import com.pelnemex.airmoreplus.ui.dialog.ConfirmDialog;
import com.media.data.model.AudioItem;

import java.util.List;

public class FavoriteRemover {

    private List<AudioItem> items;
    private ConfirmDialog confirmDialog;
    private Activity activity;
    private RemoveCallback callback;

    public FavoriteRemover(Activity activity) {
        this.activity = activity;
        initDialogs();
    }

    private boolean isActivityGone() {
        return activity == null || activity.isFinishing();
    }

    private void initDialogs() {
        confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setTitle(R.string.dialog_cancel_love_hint);
        confirmDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActivityGone()) {
                    return;
                }
                confirmDialog.dismiss();
                // The same list is reported whether or not its ids were in the favorites.
                removeFromFavorites(items);
                notifyRemoved(items);
            }
        });
    }

    public void setCallback(RemoveCallback callback) {
        this.callback = callback;
    }



    public void removeItems(List<AudioItem> items, boolean remindConfirm) {
        // Stored for the confirm button; a second call before confirming replaces it.
        this.items = items;
        if (remindConfirm) {
            confirmDialog.show();
        } else {
            removeFromFavorites(this.items);
            notifyRemoved(items);
        }
    }

    /**
     * Reads the stored ids, removes at most one entry per item, and writes the list back. A null
     * or empty input skips both the read and the write.
     */
    public static void removeFromFavorites(List<AudioItem> items) {
        if (items != null && items.size() > 0) {
            List<String> loveSongIds = LoveSongManager.getInstance().getLoveSongIds();
            for (AudioItem item : items) {
                loveSongIds.remove(item.id);
            }
            LoveSongManager.getInstance().setLoveSongIds(loveSongIds);
        }
    }

    /**
     * Nothing is reported once the activity is finishing; otherwise the callback runs on the UI
     * thread.
     */
    private void notifyRemoved(final List<AudioItem> items) {
        if (isActivityGone()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onRemoved(items);
                }
            }
        });
    }

    public interface RemoveCallback {
        void onRemoved(List<AudioItem> items);
    }
}
