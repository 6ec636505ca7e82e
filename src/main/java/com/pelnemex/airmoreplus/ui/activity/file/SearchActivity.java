/*
 * Implements a search screen over the list held by the AllDataManager singleton. The TextWatcher
 * sends each edit to a filter method chosen by the fileType intent extra, and that filter rebuilds
 * the adapter's rows from the matching entries of the shared list. Row taps, send actions and
 * delete actions come back from the adapter through itemListener to openItem, sendItem and
 * deleteItem. These switch on the same fileType to cast the bound object and pass it to a player,
 * gallery, opener, copy helper or delete helper. A successful delete removes the object from both
 * the adapter and the shared list, posts a ResultMessage on the EventBus and animates the row
 * closed.
 */
package com.pelnemex.airmoreplus.ui.activity.file;

import jcifs.smb.SmbFile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.airmore.plus.R;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.DeleteLogic;
import com.pelnemex.airmoreplus.action.FavoriteRemover;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.action.ItemDeleteLogic;
import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.fileutil.AlbumNameResolver;
import com.pelnemex.airmoreplus.fileutil.FileOpener;
import com.pelnemex.airmoreplus.fileutil.PinyinUtil;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.airmoreplus.ui.activity.HistoryPlayMusicActivity;
import com.pelnemex.airmoreplus.ui.activity.OnlyWatchGalleryActivity;
import com.pelnemex.airmoreplus.ui.activity.PlayMusicActivity;
import com.pelnemex.airmoreplus.ui.adapter.SearchAdapter;
import com.pelnemex.airmoreplus.ui.binding.SearchItemDelegate;
import com.pelnemex.airmoreplus.ui.binding.SearchPage;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.widget.SwipeMenuLayout;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.samba.SmbFileInfo;
import com.media.data.model.AudioItem;
import com.app.core.model.Contact;
import com.media.data.model.FileEntry;
import com.media.data.model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SearchActivity extends PresenterActivity<SearchPage> {
    private final String TAG = "SearchActivity";
    private Activity activity;
    private InputMethodManager inputMethodManager;
    private SearchAdapter adapter;
    /**
     * Read once from the "FileType" extra in onDelegateReady and also passed to SearchAdapter and
     * into every ResultMessage; each switch below has its own set of cases, so a value missing
     * from one switch does nothing there, for example fileType 2 can be sent and deleted but is
     * never filtered.
     */
    private int fileType;
    /**
     * Scratch list of matches, rebuilt on every keystroke; an empty query replaces it with a new
     * empty list instead of clearing it, while a non-empty query clears it in place before
     * refilling.
     */
    private ArrayList<Object> filteredList = new ArrayList<>();
    /**
     * Falls back to 6 when the "DataSourceFrom" extra is absent; it is copied into nFrom of every
     * MusicInfo built by toMusicInfo and toSambaMusicInfo, but the single-track branches of
     * openItem write a literal 6 instead.
     */
    private int dataSourceFrom = 6;
    /**
     * Read from the "DataSourceFavorite" extra and consulted only in deleteItem for fileType 3,
     * where true selects FavoriteRemover instead of deleting the file.
     */
    private boolean favoriteOnly;
    /**
     * Only onTextChanged does any work; it runs on every change, including the clear triggered by
     * deleteIcon, so emptying the box sends "" to the filter, which leaves the result list empty.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear icon follows the text length, e.g. typing "a" shows it and deleting back
            // to "" hides it again.
            if (s.toString().length() > 0) {
                viewDelegate.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                viewDelegate.deleteIcon.setVisibility(View.GONE);
            }
            // Types 0 and 20 share the local-file filter and 98 and 99 share the Samba filter; any
            // other value, such as 2, leaves the list unchanged.
            switch (fileType) {
                case 0:
                case 20:
                    filterLocalFiles(s.toString());
                    break;
                case 3:
                    filterMusicFiles(s.toString());
                    break;
                case 4:
                    filterDateList(s.toString());
                    break;
                case 30:
                    filterRecords(s.toString());
                    break;
                case 98:
                case 99:
                    filterSambaFiles(s.toString());
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Registered on the adapter in onDelegateReady; it forwards each row gesture with the row's
     * holder and bound object, and none of the handlers below uses the position.
     */
    private SearchAdapter.OnItemActionListener itemListener = new SearchAdapter.OnItemActionListener() {
        @Override
        public void onItemClick(int position, SearchItemDelegate viewHolder, Object data) {
            openItem(position, viewHolder, data);
        }

        @Override
        public void onItemAction(int position, SearchItemDelegate viewHolder, Object data) {
            Logger.debug(TAG, "onSendClick");
            sendItem(position, viewHolder, data);
        }

        @Override
        public void onItemMore(int position, SearchItemDelegate viewHolder, Object data) {
            // delete
            Logger.debug(TAG, "onDeleteClick");
            deleteItem(position, viewHolder, data);
        }


    };
    /**
     * Copies name, artist, path and title across and stamps nFrom with dataSourceFrom, so every
     * track in a playlist built here carries the same source value.
     */
    public MusicInfo toMusicInfo(AudioItem audioItem) {
        MusicInfo musicInfo = new MusicInfo();
        musicInfo.id = Integer.valueOf(audioItem.id);
        musicInfo.displayName = audioItem.name;
        musicInfo.artist = audioItem.artist;
        musicInfo.path = audioItem.path;
        musicInfo.title = audioItem.title;
        musicInfo.nFrom = dataSourceFrom;
        return musicInfo;
    }

    /**
     * The caller supplies the id (openItem passes the item's index in the full list), and the smb
     * path is rewritten to an HTTP URL with the ServerConfig host and port, so the player never
     * receives the raw smb path; artist is left unset.
     */
    public MusicInfo toSambaMusicInfo(SmbFileInfo audioItem, int id) {
        MusicInfo musicInfo = new MusicInfo();
        musicInfo.id = Integer.valueOf(id);
        musicInfo.path = SmbUrlUtil.toHttpUrl(audioItem.path, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());
        musicInfo.nFrom = dataSourceFrom;
        musicInfo.title = audioItem.name;
        return musicInfo;
    }
    @Override
    protected Class<SearchPage> getDelegateClass() {
        return SearchPage.class;
    }

    /**
     * viewDelegate's views are wired here; the extras are read first because the adapter, the
     * watcher and every handler depend on fileType, dataSourceFrom and favoriteOnly.
     */
    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();
        // Kept so the anonymous listeners and helper classes below can use this activity as their
        // Context.
        activity = this;
        fileType = getIntent().getIntExtra("FileType", 0);
        dataSourceFrom = getIntent().getIntExtra("DataSourceFrom", 6);
        favoriteOnly = getIntent().getBooleanExtra("DataSourceFavorite", false);
        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        Log.d(TAG, "fileType:" + fileType);
        viewDelegate.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Clearing the text fires textWatcher with an empty string, which hides this icon and
        // empties the results.
        viewDelegate.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDelegate.searchInput.getText().clear();
            }
        });

        // Enter only hides the keyboard and consumes the key, so no newline is inserted; the
        // search itself runs from the watcher on each edit, not from Enter. The action is not
        // checked, so both the key down and key up events land here.
        viewDelegate.searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                    inputMethodManager.
                            hideSoftInputFromWindow(viewDelegate.searchInput.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        viewDelegate.searchInput.addTextChangedListener(textWatcher);
        // The adapter gets fileType so it can bind the matching item type; it stays empty until
        // the first non-empty query.
        adapter = new SearchAdapter<>(this, fileType);
        adapter.setItemListener(itemListener);
        viewDelegate.resultList.setAdapter(adapter);
        // Any touch on the list hides the keyboard, and returning false lets the list still scroll
        // and deliver clicks.
        viewDelegate.resultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputMethodManager.
                        hideSoftInputFromWindow(viewDelegate.searchInput.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * Types 3 and 98 build a playlist from the whole shared list, not just the filtered matches,
     * so the player can move past the search results. Types 99 and 20 first check that the file
     * exists and then branch on the FileTypeMapper type: 3 opens the single-track player, 2 opens
     * a one-image gallery and anything else goes to an opener. Type 30 has no open action.
     */
    private void openItem(int position, SearchItemDelegate holder, Object data) {
        if (fileType == 3) {
            AudioItem item = (AudioItem) data;
            List<MusicInfo> musicInfos = new ArrayList<>();
            List<Object> allItems = AllDataManager.getInstance().getItems();
            // Every element is cast to AudioItem, so for this type the shared list must hold only
            // AudioItem objects, or the cast throws.
            final int num = allItems.size();
            for (int i = 0; i < num; i++) {
                musicInfos.add(toMusicInfo((AudioItem) allItems.get(i)));
            }
            PlayMusicActivity.launchPlayer(activity, musicInfos, Integer.valueOf(item.id));
        } else if (fileType == 98) {
            List<MusicInfo> musicInfos = new ArrayList<>();
            List<Object> allItems = AllDataManager.getInstance().getItems();
            final int num = allItems.size();
            for (int i = 0; i < num; i++) {
                musicInfos.add(toSambaMusicInfo((SmbFileInfo) allItems.get(i), i));
            }
            // The player starts at the clicked track's id, its index in the full list.
            PlayMusicActivity.launchPlayer(activity, musicInfos, allItems.indexOf(data));
        } else if (fileType == 99) {

            SmbFileInfo item = (SmbFileInfo) data;
            String path = item.path;
            // The Samba branch derives the type from the file name, while the local branch below
            // uses the full path.
            int type = FileTypeMapper.getTypeForFileName(item.name);
            try {
                // The SmbFile constructor and the existence check can throw; the catch below only
                // logs, so the user gets no toast in that case.
                SmbFile sambaFile = new SmbFile(path);
                if (!SambaHelper.existsWithTimeout(sambaFile)) {
                    ToastUtil.showToast(activity, R.string.file_not_exist);
                } else {
                    if (type == 3) {
                        // The single-track entry gets id 1, a placeholder artist string and a
                        // literal nFrom of 6, because only this one file is played.
                        String url = SmbUrlUtil.toHttpUrl(path, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());
                        MusicInfo info = new MusicInfo();
                        info.path = url;
                        info.id = 1;
                        info.artist = activity.getString(R.string.unknown_singer);
                        info.title = sambaFile.getName();
                        info.nFrom = 6;
                        HistoryPlayMusicActivity.start(activity, info);
                    } else if (type == 2) {
                        //图片,预览
                        ArrayList<String> paths = new ArrayList<>();
                        // The gallery receives a one-element list opened at position 0, with the
                        // smb path converted to an HTTP URL just as in the audio branch.
                        paths.add(SmbUrlUtil.toHttpUrl(path, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort()));
                        Intent intent = new Intent(activity, OnlyWatchGalleryActivity.class);
                        intent.putExtra("position", 0);
                        intent.putStringArrayListExtra("PathList", paths);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        OnlyWatchGalleryActivity.startActivityWithAnim(activity, intent);
                    } else if (type == 4) {
                        // For type 4, SambaHelper receives the raw smb path rather than an HTTP
                        // URL.
                        SambaHelper.openFile(activity, item.path);
                    } else {
                        // Here FileOpener receives the SmbFileInfo object itself, whereas the
                        // local branch passes a path string.
                        FileOpener.openFile(activity, item);
                    }
                }
            } catch (Exception e) {
                Logger.error(e, "SearchActivity open samba file fail");
            }
        } else if (fileType == 20) {
            FileEntry item = (FileEntry) data;
            String path = item.path;
            int type = FileTypeMapper.getTypeForFileName(path);

            try {
                // Same three-way split as the Samba branch, except that the check uses
                // java.io.File and the local path is passed on unchanged.
                File file = new File(path);
                if (!file.exists()) {
                    ToastUtil.showToast(activity, R.string.file_not_exist);
                } else {
                    if (type == 3) {
                        MusicInfo info = new MusicInfo();
                        info.path = path;
                        info.id = 1;
                        info.artist = activity.getString(R.string.unknown_singer);
                        info.title = file.getName();
                        info.nFrom = 6;
                        HistoryPlayMusicActivity.start(activity, info);
                    } else if (type == 2) {
                        //图片,预览
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(path);
                        Intent intent = new Intent(activity, OnlyWatchGalleryActivity.class);
                        intent.putExtra("position", 0);
                        intent.putStringArrayListExtra("PathList", paths);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        OnlyWatchGalleryActivity.startActivityWithAnim(activity, intent);
                    } else {
                        FileOpener.openFile(activity, path);
                    }
                }
            } catch (Exception e) {
                Logger.error(e, "SearchActivity open file fail");
            }
        } else if (fileType != 30) {
            FileEntry item = (FileEntry) data;
            FileOpener.openFile(activity, item.path);
        }
    }

    /**
     * FileEntry types go through copyToDevice and Samba types through copyToPhone, each with a
     * one-item list and a type taken from the name. Both callbacks are empty, so nothing on this
     * screen changes after a copy. Types 0 and 30 have no case, so the send action does nothing
     * for them.
     */
    private void sendItem(int position, SearchItemDelegate holder, Object data) {
        switch (fileType) {
            case 2:
            case 3:
            case 4:
            case 20:
                FileEntry entry = (FileEntry) data;
                CopyLogic copyLogic = new CopyLogic(activity);
                copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                    @Override
                    public void onResult(int categoryId) {

                    }
                });
                int type = FileTypeMapper.getTypeForFileName(entry.name);
                copyLogic.copyToDevice(Arrays.asList(entry), type, false);
                break;
            case 99:
            case 98:
                SmbFileInfo info = (SmbFileInfo) data;
                CopyLogic copyLogic1 = new CopyLogic(activity);
                copyLogic1.setCallback(new CopyLogic.CopyResultCallback() {
                    @Override
                    public void onResult(int categoryId) {

                    }
                });
                int type1 = FileTypeMapper.getTypeForFileName(info.name);
                copyLogic1.copyToPhone(Arrays.asList(info), type1, false);
                break;
        }
    }

    /**
     * Each branch creates a helper, registers a callback and then calls it with a one-item list
     * and true. On a non-empty result, most callbacks return early if the activity is finishing,
     * remove the same object from the adapter and from the shared list (so later queries no longer
     * find it), post a ResultMessage so other listeners can update, and collapse the row.
     */
    private void deleteItem(int position, SearchItemDelegate holder, Object data) {
        switch (fileType) {
            case 3:
                // With favoriteOnly set, only the favorite entry is removed and the break ends the
                // case; otherwise control falls through to the file deletion in case 2.
                if (favoriteOnly) {
                    //在我喜欢中删除item,将列表中的item删除
                    final AudioItem removedItem = (AudioItem) data;
                    FavoriteRemover favoriteRemover = new FavoriteRemover(activity);
                    favoriteRemover.setCallback(new FavoriteRemover.RemoveCallback() {
                        @Override
                        public void onRemoved(List<AudioItem> audioItems) {
                            // Unlike the other callbacks, this one neither checks isFinishing nor
                            // posts a ResultMessage; it also sets busy on the shared manager.
                            adapter.getItems().remove(data);
                            AllDataManager.getInstance().getItems().remove(data);
                            AllDataManager.getInstance().busy = true;
                            collapseSwipeMenu(holder.swipeLayout);
                        }
                    });
                    favoriteRemover.removeItems(Arrays.asList(removedItem), true);
                    break;
                }
                // outside the favorites a music item is deleted like a file
            case 2:
            case 20:
                final FileEntry entry = (FileEntry) data;
                FileDeleteLogic fileDeleteLogic = new FileDeleteLogic(activity);
                fileDeleteLogic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                    @Override
                    public void onDeleted(List<FileEntry> fileEntries) {
                        // The delete finishes asynchronously and may report after the user has
                        // left, so views are not touched once the activity is finishing.
                        if (isFinishing()) {
                            return;
                        }
                        // An empty result list counts as a failure and only shows a toast, leaving
                        // the row in place.
                        if (fileEntries.size() > 0) {
                            adapter.getItems().remove(data);
                            AllDataManager.getInstance().getItems().remove(data);
                            // The message carries fileType together with the removed object
                            // itself, so a receiver can match it by identity against its own list.
                            ResultMessage message = new ResultMessage(fileType, data);
                            EventBus.getDefault().post(message);
                            collapseSwipeMenu(holder.swipeLayout);
                        } else {
                            ToastUtil.showDeleteFailedToast(activity);
                        }
                    }
                });
                fileDeleteLogic.deleteFiles(Arrays.asList(entry), true);

                break;
            case 30:
                // Type 30 rows are Contact objects and go through DeleteLogic, with the same
                // success and failure handling as the file branch.
                final Contact deletedContact = (Contact) data;
                DeleteLogic contactDeleteLogic = new DeleteLogic(activity);
                contactDeleteLogic.setCallback(new DeleteLogic.DeleteCallback() {
                    @Override
                    public void onDeleted(List<Contact> deletedItems) {
                        if (isFinishing()) {
                            return;
                        }
                        if (deletedItems.size() > 0) {
                            adapter.getItems().remove(data);
                            AllDataManager.getInstance().getItems().remove(data);
                            ResultMessage message = new ResultMessage(fileType, data);
                            EventBus.getDefault().post(message);
                            collapseSwipeMenu(holder.swipeLayout);
                        } else {
                            ToastUtil.showDeleteFailedToast(activity);
                        }
                    }
                });
                contactDeleteLogic.delete(Arrays.asList(deletedContact), true);
                break;
            case 4:
                // Same handling as cases 2 and 20, with its own FileDeleteLogic instance.
                final FileEntry dateEntry = (FileEntry) data;
                FileDeleteLogic dateDeleteLogic = new FileDeleteLogic(activity);
                dateDeleteLogic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                    @Override
                    public void onDeleted(List<FileEntry> fileEntries) {
                        if (isFinishing()) {
                            return;
                        }
                        if (fileEntries.size() > 0) {
                            adapter.getItems().remove(data);
                            AllDataManager.getInstance().getItems().remove(data);
                            ResultMessage message = new ResultMessage(fileType, data);
                            EventBus.getDefault().post(message);

                            collapseSwipeMenu(holder.swipeLayout);
                        } else {
                            ToastUtil.showDeleteFailedToast(activity);
                        }
                    }
                });

                dateDeleteLogic.deleteFiles(Arrays.asList(dateEntry), true);
                break;
            case 99:
            case 98:
                // Samba deletes ignore onConfirm, and unlike the other branches an empty result
                // shows no failure toast.
                final SmbFileInfo deletedFile = (SmbFileInfo) data;
                ItemDeleteLogic itemDeleteLogic = new ItemDeleteLogic(activity);
                itemDeleteLogic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
                    @Override
                    public void onConfirm(boolean isConfirmed) {

                    }

                    @Override
                    public void onDeleted(List<SmbFileInfo> deletedItems) {
                        if (isFinishing()) {
                            return;
                        }
                        if (deletedItems.size() > 0) {
                            adapter.getItems().remove(data);
                            AllDataManager.getInstance().getItems().remove(data);
                            ResultMessage message = new ResultMessage(fileType, data);
                            EventBus.getDefault().post(message);
                            collapseSwipeMenu(holder.swipeLayout);
                        }
                    }
                });
                itemDeleteLogic.deleteItems(Arrays.asList(deletedFile), true);
                break;
        }
    }

    /**
     * Animates the row height from its current value to 0 over 300 ms and then restores the row.
     * For example, a 120-pixel row shrinks 120 → … → 0; at the end the menu is closed, alpha and
     * translation are reset, the height is set back to 120 and notifyDataSetChanged rebinds the
     * list. The restore matters because the adapter reuses this view for the next item, which
     * would otherwise show at zero height.
     */
    private void collapseSwipeMenu(final SwipeMenuLayout swipeMenuLayout) {
        final ViewGroup.LayoutParams layoutParams = swipeMenuLayout.getLayoutParams();
        final int orignalHeight = swipeMenuLayout.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(new int[]{orignalHeight, 0}).setDuration(300L);
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt yields boxed Integer values, so each frame unboxes the value and writes it
                // straight into the shared layout params.
                layoutParams.height = (Integer) animation.getAnimatedValue();
                swipeMenuLayout.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                swipeMenuLayout.close();
                ViewHelper.setAlpha(swipeMenuLayout, 1.0F);
                ViewHelper.setTranslationX(swipeMenuLayout, 0.0F);
                final ViewGroup.LayoutParams l = swipeMenuLayout.getLayoutParams();
                int originHeight = orignalHeight;
                // The height captured before the animation is written back so that the reused view
                // regains its full size.
                l.height = originHeight;
                swipeMenuLayout.setLayoutParams(l);

                //reset the view
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 过滤Samba中的数据
     */
    private void filterSambaFiles(String filterText) {
        // The adapter is cleared first so each keystroke rebuilds the list from scratch. Both the
        // query and the name are lowercased, and an item matches if the query occurs in the name
        // or in its pinyin form; e.g. "Rep" becomes "rep" and matches "report.pdf". Items with a
        // null name are skipped.
        adapter.clearItems();
        if (TextUtils.isEmpty(filterText)) {
            filteredList = new ArrayList<>();
        } else {
            String s = filterText.toLowerCase();
            filteredList.clear();
            // A raw double cast with no element check: if the shared list holds anything other
            // than SmbFileInfo, the loop throws ClassCastException.
            List<SmbFileInfo> items = (List<SmbFileInfo>) (List) AllDataManager.getInstance().getItems();
            for (SmbFileInfo info : items) {
                if (info.name != null) {
                    String lowerCaseName = info.name.toLowerCase();
                    if (lowerCaseName.indexOf(s.toString()) != -1 || PinyinUtil.getInstance().toPinyin(lowerCaseName).indexOf(s.toString()) != -1) {
                        filteredList.add(info);
                    }
                }
            }
            // emptyHint is updated only for a non-empty query, so clearing the box leaves the hint
            // as the last search set it.
            if (filteredList.size() > 0) {
                viewDelegate.emptyHint.setVisibility(View.GONE);
            } else {
                viewDelegate.emptyHint.setVisibility(View.VISIBLE);
            }
            adapter.addItems(filteredList);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * filter the total file item
     */
    private void filterLocalFiles(String filterText) {
        // Same flow as the Samba filter, but over FileEntry.name from the shared list.
        adapter.clearItems();
        if (TextUtils.isEmpty(filterText)) {
            filteredList = new ArrayList<>();
        } else {
            String s = filterText.toLowerCase();
            filteredList.clear();
            List<FileEntry> items = (List<FileEntry>) (List) AllDataManager.getInstance().getItems();
            for (FileEntry entry : items) {
                if (entry.name != null) {
                    String lowerCaseName = entry.name.toLowerCase();
                    if (lowerCaseName.indexOf(s.toString()) != -1 || PinyinUtil.getInstance().toPinyin(lowerCaseName).indexOf(s.toString()) != -1) {
                        filteredList.add(entry);
                    }
                }
            }
            if (filteredList.size() > 0) {
                viewDelegate.emptyHint.setVisibility(View.GONE);
            } else {
                viewDelegate.emptyHint.setVisibility(View.VISIBLE);
            }
            adapter.addItems(filteredList);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * The title is checked first, then the artist; the continue after a title match stops an item
     * from being added twice when both match, e.g. "lee" against title "Leeway" and artist "Lee"
     * adds it once.
     */
    private void filterMusicFiles(String filterText) {
        adapter.clearItems();
        if (TextUtils.isEmpty(filterText)) {
            filteredList = new ArrayList<>();
        } else {
            String s = filterText.toLowerCase();
            filteredList.clear();
            List<AudioItem> items = (List<AudioItem>) (List) AllDataManager.getInstance().getItems();
            for (AudioItem item : items) {
                if (item.title != null) {
                    String lowerCaseName = item.title.toLowerCase();
                    if (lowerCaseName.indexOf(s.toString()) != -1 || PinyinUtil.getInstance().toPinyin(lowerCaseName).indexOf(s.toString()) != -1) {
                        filteredList.add(item);
                        continue;
                    }
                }
                // Reached when the title is null or did not match, so an artist match alone is
                // enough to include the item.
                if (item.artist != null) {
                    String lowerCaseName = item.artist.toLowerCase();
                    if (lowerCaseName.indexOf(s.toString()) != -1 || PinyinUtil.getInstance().toPinyin(lowerCaseName).indexOf(s.toString()) != -1) {
                        filteredList.add(item);
                    }
                }
            }
            if (filteredList.size() > 0) {
                viewDelegate.emptyHint.setVisibility(View.GONE);
            } else {
                viewDelegate.emptyHint.setVisibility(View.VISIBLE);
            }
            adapter.addItems(filteredList);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Same flow as the other filters, over FileItem.name from the shared list.
     */
    private void filterDateList(String filterText) {
        adapter.clearItems();
        if (TextUtils.isEmpty(filterText)) {
            filteredList = new ArrayList<>();
        } else {
            filteredList.clear();
            String s = filterText.toLowerCase();
            List<FileItem> items = (List<FileItem>) (List) AllDataManager.getInstance().getItems();
            for (FileItem item : items) {
                if (item.name != null) {
                    String lowerCaseName = item.name.toLowerCase();
                    if (lowerCaseName.indexOf(s.toString()) != -1 || PinyinUtil.getInstance().toPinyin(lowerCaseName).indexOf(s.toString()) != -1) {
                        filteredList.add(item);
                    }
                }
            }
            if (filteredList.size() > 0) {
                viewDelegate.emptyHint.setVisibility(View.GONE);
            } else {
                viewDelegate.emptyHint.setVisibility(View.VISIBLE);
            }
            Log.d(TAG, "filterDateList size:" + filteredList.size());
            adapter.addItems(filteredList);
        }
        // This second log also runs for an empty query, where it reports 0 because the list was
        // just replaced.
        Log.d(TAG, "filterDateList size:" + filteredList.size());
        adapter.notifyDataSetChanged();
    }

    /**
     * filter the records by name
     */
    private void filterRecords(String filterText) {
        // Contacts match on a lowercased displayName substring or on
        // AlbumNameResolver.matchesName; failing those, matchesInitials is tried. That last test
        // also runs when the name or displayName is null, so such contacts can still be found by
        // their initials.
        adapter.clearItems();
        if (TextUtils.isEmpty(filterText)) {
            filteredList = new ArrayList<>();
        } else {//用户查找逻辑，先取所有item，从item中过滤所需搜索的结果
            String s = filterText.toLowerCase();
            filteredList.clear();
            List<Contact> items = (List<Contact>) (List) AllDataManager.getInstance().getItems();
            for (Contact item : items) {
                if (item.name != null && item.name.displayName != null) {
                    // The continue stops a contact that also matches on initials from being added
                    // a second time.
                    if (item.name.displayName.toLowerCase().indexOf(s.toString()) != -1 || AlbumNameResolver.matchesName(item, s)) {
                        filteredList.add(item);
                        continue;
                    }
                }
                if (AlbumNameResolver.matchesInitials(item, s)) {
                    filteredList.add(item);
                }

            }
            if (filteredList.size() > 0) {
                viewDelegate.emptyHint.setVisibility(View.GONE);
            } else {
                viewDelegate.emptyHint.setVisibility(View.VISIBLE);
            }
            adapter.addItems(filteredList);
        }
        adapter.notifyDataSetChanged();
    }
}
