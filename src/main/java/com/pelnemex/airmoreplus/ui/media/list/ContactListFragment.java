/*
 * Shows contacts in a sticky-header list with a letter side bar, a count toolbar and
 * pull-to-refresh, and drives selection and deletion. createLoadingState fetches the first page of
 * 50. onCreateContentView hands that page to the adapter and requests offset 50, and each
 * non-empty page from onPageLoaded requests the next. reloadContacts reruns the first-page load
 * inside a TaskExecutor task and posts the list reset back through the handler. The PanelListener
 * host is told when select mode opens or closes and how many rows are selected.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.action.DeleteLogic;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.data.MediaDataManager;
import com.pelnemex.airmoreplus.ui.activity.file.SearchActivity;
import com.pelnemex.airmoreplus.ui.adapter2.ContactAdapter;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.airmoreplus.ui.listener.SortSelectListener;
import com.pelnemex.airmoreplus.ui.binding.LoadingDelegate;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.filelist.SortBar;
import com.pelnemex.airmoreplus.ui.widget.SideBar;
import com.pelnemex.airmoreplus.ui.widget.StateLayout.ViewState;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.mvpframe.util.ViewUtils;
import com.pelnemex.mvpframe.view.DataObserver;
import com.app.core.model.Contact;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactListFragment extends LoadingDelegate implements SortSelectListener, FileActionListener {
    private String logTag = "ContactListDlg";

    private Activity activity;
    private PanelListener callback;
    public SelectBar toolbar;
    public SortBar loadingView;
    public PullLayout pullLayout;
    public StickyListHeadersListView listView;
    private SideBar sideBar;
    public ContactAdapter adapter;
    private List<String> letters = new ArrayList<>();

    private List<Contact> contacts;
    /**
     * Index of the last page requested; offsets are page * pageSize, so page 0 reads from 0 and
     * page 2 from 100.
     */
    private int page = 0;
    private final int pageSize = 50;

    @Override
    public void initWidget() {
        activity = getHostActivity();
        super.initWidget();
        // The host must implement PanelListener, or this cast throws ClassCastException.
        callback = (PanelListener) getHostActivity();
    }

    @Override
    public ViewState createLoadingState() {
        // stop loading
        cancelLoad();

        // clear data
        if (contacts != null) contacts.clear();
        page = 0;

        // load first page
        contacts = MediaDataManager.getInstance().queryAlbums(getHostActivity(), page * pageSize, pageSize);
        // A null result maps to ERROR, an empty list to EMPTY, and anything else to SUCCEED; page
        // stays 0 in every case.
        if (contacts == null) {
            return ViewState.ERROR;
        }
        if (contacts.size() <= 0) {
            return ViewState.EMPTY;
        }
        return ViewState.SUCCEED;
    }

    @Override
    protected View onCreateContentView() {
        View view = inflater.inflate(R.layout.fragment_contact, null);
        toolbar = new SelectBar(view);
        toolbar.setListener(this);

        pullLayout = (PullLayout) view.findViewById(R.id.pull_layout);
        loadingView = new SortBar(pullLayout);
        loadingView.setListener(this);
        loadingView.sortIcon.setVisibility(View.GONE);

        listView = (StickyListHeadersListView) pullLayout.findViewById(R.id.lv_list);
        sideBar = (SideBar) view.findViewById(R.id.sideBar);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                pullLayout.reset();
                // get item position
                int position = adapter.getPositionForSection(letter.charAt(0));
                // A position of -1 means no row matches the touched letter, and the list then
                // stays where it is.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        adapter = new ContactAdapter(getHostActivity());
        adapter.addItems(contacts);
        adapter.setListener(selectionListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows tagged with a ContactItemHolder react to a click; the adapter decides
                // what the click does.
                ContactItemHolder holder = (ContactItemHolder) view.getTag();
                if (holder != null) {
                    adapter.handleClick(position, holder);
                }
            }
        });
        pullLayout.setPullDownType(2);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                reloadContacts();
            }
        });

        updateLetters();

        // load other data
        page++;
        // With page now 1, this requests offset 50, the row right after the first page of 50.
        loadData(page * pageSize);

        return view;
    }

    /**
     * Collects each distinct sortKey in list order for the side bar. The bar is 16 dp per letter
     * below 20 letters and otherwise capped at 320 dp, the height 20 letters would give; 5 letters
     * make it 80 dp. topMargin then centres it within the screen height less 150 dp. With no
     * letters the bar is made invisible but keeps its space.
     */
    public void updateLetters() {
        letters.clear();
        for (Contact contact : adapter.getItems()) {
            if (!letters.contains(contact.sortKey)) {
                letters.add(contact.sortKey);
            }
        }
        sideBar.setList(letters);
        if (letters.size() > 0) {
            sideBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sideBar.getLayoutParams();
            if (letters.size() < 20) {
                lp.height = ViewUtils.dpToPx(getHostActivity(), 16) * letters.size();
            } else {
                lp.height = ViewUtils.dpToPx(getHostActivity(), 320);
            }
            lp.topMargin = (GlobalApplication.screenHeight - ViewUtils.dpToPx(getHostActivity(), 150) - lp.height) / 2;
            sideBar.setLayoutParams(lp);
        } else {
            sideBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoadFinished(ViewState viewState) {
        // adapter is null until the content view exists, so a load finishing earlier only reaches
        // updateCount, which checks for null too.
        if (adapter != null) {
            adapter.clearAll();
            adapter.addItems(contacts);
            adapter.notifyDataSetChanged();
        }
        updateCount();
    }

    public void reloadContacts() {
        // The destroyed and content-view check sits between the query and the post, so no widget
        // is touched once the fragment is gone.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final ViewState viewState = createLoadingState();
                if (isDestroyed() || !hasContentView()) {
                    return;
                }

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clearAll();
                        adapter.addItems(contacts);
                        adapter.notifyDataSetChanged();
                        pullLayout.reset();
                        // On success, paging restarts at page 1 (offset 50) and the letters are
                        // rebuilt. On error or empty, select mode is closed first.
                        if (viewState == ViewState.SUCCEED) {
                            page++;
                            loadData(page * pageSize);
                            updateLetters();
                        } else {
                            onItemCheck();
                            // show error or empty view
                            showLoading();
                            hideLoading();
                        }
                        updateCount();
                    }
                });
            }
        });
    }

    /**
     * In select mode the toolbar shows selected over total, and the host gets the selected count
     * with -1 as the second value. Otherwise the toolbar shows the contact_count string filled
     * with the row count.
     */
    public void updateCount() {
        if (adapter != null) {
            if (adapter.isSelectMode()) {
                List<Contact> selected = adapter.getSelectedItems();
                int count = selected.size();
                toolbar.updateSelectState(count, adapter.getCount());
                callback.onRangeChanged(count, -1);
            } else {
                String countText = activity.getString(R.string.contact_count, String.valueOf(adapter.getCount()));
                toolbar.setCount(countText);
            }
        }
    }

    private DataObserver<Integer> selectionListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer integer) {
            if (adapter.isSelectMode()) {
                // only update selected count
                updateCount();
            }
        }
    };

    public void refreshIfReady() {
        if (hasContentView() && adapter.isSelectMode()) {
            onItemCheck();
        }
    }

    /**
     * Leaves select mode: pull scrolling is re-enabled, the selection is cleared, the toolbar
     * returns to normal and the host panel opens.
     */
    @Override
    public void onItemCheck() {
        if (hasContentView()) {
            pullLayout.setScroll(true);
            adapter.setSelectMode(false);
            adapter.clearSelection();
            toolbar.showNormalMode();
            callback.onPanelOpen();
        }
    }

    /**
     * Enters select mode: pull scrolling is turned off, the count switches to selected over total,
     * and the host panel closes.
     */
    @Override
    public void onItemDelete() {
        if (hasContentView()) {
            pullLayout.setScroll(false);
            adapter.setSelectMode(true);
            updateCount();
            toolbar.showSelectAllMode();
            callback.onPanelClose();
        }
    }

    /**
     * Refreshes the adapter and switches the toolbar to its cancel-all mode without leaving select
     * mode.
     */
    @Override
    public void onItemOpen() {
        if (hasContentView()) {
            adapter.refresh();
            toolbar.showCancelAllMode();
            updateCount();
        }
    }

    /**
     * Clears the selection but keeps select mode, putting the toolbar back to select-all.
     */
    @Override
    public void onItemShare() {
        if (hasContentView()) {
            adapter.clearSelection();
            updateCount();
            toolbar.showSelectAllMode();
        }
    }

    public void deleteSelected() {
        List<Contact> selectedItems = adapter.getSelectedItems();
        // Nothing happens when no contact is selected.
        if (selectedItems.size() > 0) {
            DeleteLogic logic = new DeleteLogic(getHostActivity());
            logic.setCallback(new DeleteLogic.DeleteCallback() {
                @Override
                public void onDeleted(List<Contact> items) {
                    // remove item if delete succeed
                    if (items.size() > 0) {
                        // Only the contacts reported back as deleted are dropped, so after a
                        // partial delete the rest stay listed.
                        adapter.getItems().removeAll(items);
                    } else {
                        // show delete failed
                        ToastUtil.showDeleteFailedToast(getHostActivity());
                    }

                    // clear selected items
                    onItemShare();

                    // reset select bar
                    onItemCheck();

                    if (adapter.getCount() == 0) {
                        // show empty view
                        showLoading();
                        hideLoading();
                    }

                    // update state
                    updateCount();

                    // Letters are rebuilt last, so sort keys of removed contacts disappear from
                    // the side bar.
                    updateLetters();
                }
            });
            logic.delete(selectedItems, true);
        }
    }

    @Override
    protected List loadInBackground(int offset) {
        // Each page excludes the contacts already in the adapter and asks for pageSize rows at the
        // given offset.
        return MediaDataManager.getInstance().queryAlbumsExcluding(getHostActivity(), offset, pageSize, adapter.getItems());
    }

    @Override
    protected void onPageLoaded(List loadedItems) {
        // A page arriving after the fragment is destroyed, or before its view exists, is dropped.
        if (isDestroyed() || !hasContentView()) {
            return;
        }

        // A null or empty page ends the chain, because the next page is requested here only after
        // a non-empty one.
        if (loadedItems != null && loadedItems.size() > 0) {
            adapter.addItems(loadedItems);
            adapter.notifyDataSetChanged();
            updateCount();

            updateLetters();

            // load more data if has
            page++;
            loadData(page * pageSize);
        }
    }

    /**
     * Sorting is not offered; the sort icon is hidden in onCreateContentView.
     */
    @Override
    public void onSortSelected(int sortOrder, SortCallback callback) {
        // do nothing
    }

    /**
     * Opens SearchActivity over the loaded contacts. The list is handed over through
     * AllDataManager before the activity starts, with the FileType extra set to 30.
     */
    @Override
    public void onDismiss() {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("FileType", 30);
        AllDataManager.getInstance().setItems(adapter.getItems());
        activity.startActivity(intent);
    }
}
