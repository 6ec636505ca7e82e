/*
 * Routes a scan result: request code 1 with text that QrCodeParser accepts starts the web service
 * and a background connect, and anything else goes to the ZXing result handler's default action.
 * Empty text under request code 1 shows a toast and then still falls through to the generic
 * handler.
 */
package com.pelnemex.airmoreplus.action;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnemex.common.log.Logger;
import com.pelnemex.airmore.bridge.QrCodeConnector;
import com.pelnemex.airmore.bridge.QrCodeParser;
import com.pelnemex.airmore.iJetty.server.WebService;
import com.google.zxing.Result;
import com.google.zxing.client.android.result.ResultHandlerFactory;

/**
 * 扫码结果的逻辑层：处理二维码与通用结果（不涉及UI布局）
 */
public class ScanResultLogic {

    /**
     * A null result is ignored; otherwise handleQrCode gets the first chance to consume it.
     */
    public static void handleScanResult(Activity activity, int requestCode, final int resultCode, Result rawResult) {
        if (rawResult == null) {
            return;
        }

        // Try the result as a connection QR code first
        if (handleQrCode(activity, requestCode, resultCode, rawResult)) {
            // handled as a connection QR code, skip the generic result handler
            return;
        }

        if (rawResult != null) {
            ResultHandlerFactory.makeResultHandler(activity, rawResult).handleDefault();
        }
    }

    /**
     * Returns true only when it started a connection, which tells the caller to skip the generic
     * handler; false for other request codes, empty text or text the parser rejects.
     */
    private static boolean handleQrCode(Activity activity, int requestCode, final int resultCode, Result rawResult) {
        if (requestCode == 1) {
            // QR code scanned, try connect
            String contents = rawResult.getText();
            Logger.debug("ScanResultLogic", "scan QR code : " + contents);
            if (TextUtils.isEmpty(contents)) {
                Toast.makeText(activity, "Scan failed!", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                if (QrCodeParser.isQrCodeValid(contents)) {
                    // The web service is started with the application context rather than the
                    // activity, before the connect runs in the background.
                    WebService.start(activity.getApplicationContext());
                    QrCodeConnector.connectInBackground(contents);
                } else {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
