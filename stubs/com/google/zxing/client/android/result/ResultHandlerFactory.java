// Stand-in for the Barcode Scanner app's ResultHandlerFactory (zxing client android), which no
// registry serves.
package com.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;

public final class ResultHandlerFactory {

    private ResultHandlerFactory() {
    }

    public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
        // Every result gets the same handler here, unlike zxing, which picks one by result type.
        return new ResultHandler(activity, rawResult);
    }
}
