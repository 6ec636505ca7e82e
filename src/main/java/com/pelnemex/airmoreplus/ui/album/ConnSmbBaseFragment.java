/*
 * Base for the SMB loading fragments: it keeps the default loading view and replaces the error
 * view with a disconnect page. Tapping the hint retries by calling showLoading then hideLoading,
 * and the help button opens the connection screen.
 */
package com.pelnemex.airmoreplus.ui.album;

import android.app.Activity;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.activity.ConnSmbActivity;
import com.pelnemex.airmoreplus.ui.binding.LoadingDelegate;

public abstract class ConnSmbBaseFragment extends LoadingDelegate {
    @Override
    protected View onCreateLoadingView() {
        return super.onCreateLoadingView();
    }

    @Override
    protected View onCreateErrorView() {
        View view = inflater.inflate(R.layout.loading_page_disconnect, null);
        View hintLayout = view.findViewById(R.id.ll_disconnect_hint);
        hintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                hideLoading();
            }
        });

        View howToButton = view.findViewById(R.id.btn_how_to);
        howToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getHostActivity();
                // The connection screen is started only from a host activity that exists and is
                // not finishing.
                if (activity != null && !activity.isFinishing()) {
                    ConnSmbActivity.start(activity);
                }
            }
        });
        return view;
    }


}
