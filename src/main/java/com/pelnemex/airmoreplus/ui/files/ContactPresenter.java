/*
 * Routes toolbar messages to ContactListFragment and keeps the contact list in step with deletions
 * posted on EventBus. The presenter is on the bus from onInit until onDestroy, and a deletion with
 * code 30 is applied 50 ms later on the handler, followed by refreshes of the count and letters.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;

import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.ui.media.list.ContactListFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ContactPresenter extends FragmentPresenter<ContactListFragment> {
    private final String tag = "ContactFragment";

    @Override
    protected Class<ContactListFragment> getDelegateClass() {
        return ContactListFragment.class;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (!isViewAttached()) {
            return;
        }

        // Only codes 3, 5 and 7 act; code 5 runs the same refreshIfReady step that Back uses to
        // leave select mode.
        switch (msg.what) {
            case 3:
                delegate.onItemOpen();
                break;
            case 5:
                delegate.refreshIfReady();
                break;
            case 7:
                delegate.deleteSelected();
                break;
            default:
                break;
        }

    }

    @Override
    public void onInit() {
        // super.onInit is not called here, unlike the other presenters, so only the load start and
        // bus registration run.
        delegate.hideLoading();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onModelDeletedEvent(final ResultMessage resultMessage) {
        // Events with any other code, or arriving while no view or adapter exists, are ignored.
        if (30 != resultMessage.code
                || !isViewAttached()
                || delegate.adapter == null) {
            return;
        }

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the payload is removed, the count and letters are rebuilt from the
                // remaining data; an emptied list triggers reloadContacts rather than an empty
                // view.
                delegate.adapter.getData().remove(resultMessage.payload);
                delegate.adapter.notifyDataSetChanged();

                delegate.updateCount();
                delegate.updateLetters();

                if (delegate.adapter.getCount() == 0) {
                    delegate.reloadContacts();
                }
            }
        }, 50);
    }

    @Override
    public boolean onBackPressed() {
        // Back in select mode calls refreshIfReady and is consumed; otherwise it is passed on.
        if (isViewAttached() && delegate.hasContentView() && delegate.adapter.isSelectMode()) {
            delegate.refreshIfReady();
            return true;
        }

        return false;
    }
}
