package com.pelnemex.airmoreplus.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.router.api.RouterConfig;
import com.pelnemex.airmoreplus.router.api.RouterJson;
import com.pelnemex.airmoreplus.router.model.RouterIntResult;
import com.pelnemex.airmoreplus.router.model.RouterSessionResult;
import com.pelnemex.airmoreplus.router.model.WifiInfo2;
import com.pelnemex.airmoreplus.ui.dialog.HintDialog;
import com.pelnemex.smb.manager.ConnectManager;
import com.network.http.client.HttpClient;
import com.network.http.client.callback.ResponseCallback;

import java.util.List;

/**
 * Device Wi-Fi of the settings: logs in to the connected device's router, shows the name and
 * password of its own Wi-Fi (router_wifi_info) and saves new ones (router_wifi_setting).
 */
public class DeviceWifiActivity extends Activity {
    private TextView hintText;
    private EditText ssidEdit;
    private EditText passwordEdit;
    private Button saveButton;
    private String session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifi);
        hintText = (TextView) findViewById(R.id.tv_hint);
        ssidEdit = (EditText) findViewById(R.id.et_ssid);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        saveButton = (Button) findViewById(R.id.btn_save);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWifi(ssidEdit.getText().toString().trim(), passwordEdit.getText().toString());
            }
        });
        if (ConnectManager.getInstance().isDeviceConnected()) {
            login(RouterConfig.getDefaultCredentials());
        } else {
            hintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tries the login pairs in turn, like ConnInternetActivity, then reads the Wi-Fi settings.
     */
    private void login(final List<Pair<String, String>> credentials) {
        Pair<String, String> pair = credentials.remove(0);
        post(RouterJson.buildLoginRequest(RouterConfig.getSessionId(), pair.first, pair.second), new ResponseCallback() {
            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                hintText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(String response, int id) {
                RouterSessionResult result = RouterJson.parseSessionResponse(response);
                if (result == null || TextUtils.isEmpty(result.sessionMgr) || "302".equals(result.error)) {
                    if (credentials.size() > 0) {
                        login(credentials);
                    } else {
                        hintText.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                session = result.sessionMgr;
                loadWifi();
            }
        });
    }

    private void loadWifi() {
        post(RouterJson.buildWifiInfoRequest(RouterConfig.getSessionId(), session), new ResponseCallback() {
            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                hintText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(String response, int id) {
                WifiInfo2 info = RouterJson.parseWifiInfo(response);
                if (info == null || isFinishing()) {
                    return;
                }
                ssidEdit.setText(info.ssid);
                passwordEdit.setText(info.password);
                saveButton.setEnabled(true);
            }
        });
    }

    /**
     * Result 101 means the router took the setting, as for the uplink in ConnInternetActivity.
     */
    private void saveWifi(String ssid, String password) {
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        saveButton.setEnabled(false);
        post(RouterJson.buildWifiSettingRequest(RouterConfig.getSessionId(), session, ssid, password), new ResponseCallback() {
            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                showResult(false);
            }

            @Override
            public void onResponse(String response, int id) {
                RouterIntResult result = RouterJson.parseIntResponse(response);
                showResult(result != null && result.result == 101);
            }
        });
    }

    private void showResult(boolean success) {
        saveButton.setEnabled(true);
        if (isFinishing()) {
            return;
        }
        HintDialog dialog = new HintDialog(this);
        dialog.setTitle(success ? R.string.set_success : R.string.set_failed);
        if (success) {
            dialog.setMessage(R.string.set_success_hint);
        }
        dialog.show();
    }

    private void post(String content, ResponseCallback callback) {
        HttpClient.postString().url(RouterConfig.getUrl()).content(content).build().execute(callback);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
