/*
 * Collects a Wi-Fi SSID and password in two edit boxes, in a window 80% of the screen width that
 * outside touches and back presses do not cancel. The SSID is seeded from setDefaultSsid, and the
 * password is read back through getPassword. The confirm listener is bound once in onCreate, so
 * the setters must be called before the first show.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.airmore.plus.R;

/**
 * 输入Wifi及密码
 */
public class WifiDialog extends Dialog {
    private TextView yesView;
    private TextView noView;
    private EditText ssidView;
    private EditText pwdView;
    private String defaultSsid = "";
    private String password = "";
    private View.OnClickListener confirmListener;
    private View.OnClickListener noListener;
    private Activity activity;

    public WifiDialog(Activity context) {
        super(context);
        activity = context;
    }

    public void setDefaultSsid(String ssid) {
        // Null becomes "", so the SSID box in onCreate always receives a string.
        this.defaultSsid = TextUtils.isEmpty(ssid) ? "" : ssid;
    }

    public String getPassword() {
        if(pwdView != null){
            // Returns the live text once the views exist, and the cached value otherwise.
            password = pwdView.getText().toString();
        }
        return password;
    }

    public void setConfirmListener(View.OnClickListener l) {
        this.confirmListener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_conn_wifi);
        bindViews();
        setupWindow();
        ssidView.setText(defaultSsid);
        // Before onCreate the cached password can only be "", so the password box starts empty.
        pwdView.setText(password);
    }

    private void setupWindow() {
        //获取Dialog布局参数(即设置宽高)
        Display d = activity.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (int) (d.getWidth() * 0.8);
        getWindow().setAttributes(params);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void bindViews() {
        ssidView = (EditText) findViewById(R.id.et_ssid);
        pwdView = (EditText) findViewById(R.id.et_pwd);
        yesView = (TextView) findViewById(R.id.tv_yes);
        noView = (TextView) findViewById(R.id.tv_no);

        yesView.setOnClickListener(confirmListener);
        // With no no-listener, the cancel button only dismisses.
        if (noListener == null) {
            noView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            noView.setOnClickListener(noListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Cancel is disabled, so the explicit dismiss is what closes the dialog on back.
        super.onBackPressed();
        dismiss();
    }
}
