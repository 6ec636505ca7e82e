// Stand-in for the Barcode Scanner app's CaptureActivity (zxing client android), which no registry
// serves. There is no camera: the activity returns the scan text handed to it in its intent
// (extra "SCAN_RESULT") as the decoded result and finishes.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class CaptureActivity extends Activity {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    /** The last decoded result; read and cleared by the caller in onActivityResult. */
    public static Result lastResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(SCAN_RESULT);
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            lastResult = new Result(text, null, null, BarcodeFormat.QR_CODE);
            setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, text));
        }
        finish();
    }
}
