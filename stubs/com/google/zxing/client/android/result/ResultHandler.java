// Stand-in for the Barcode Scanner app's ResultHandler (zxing client android), which no registry
// serves. Its default action opens a web address; any other text is searched for on the web.
package com.google.zxing.client.android.result;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.zxing.Result;

public class ResultHandler {

    private final Activity activity;
    private final Result result;

    ResultHandler(Activity activity, Result result) {
        this.activity = activity;
        this.result = result;
    }

    /** Runs the default action for the scanned text. */
    public void handleDefault() {
        String text = result.getText().trim();
        Intent intent;
        if (text.startsWith("http://") || text.startsWith("https://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
        } else {
            intent = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, text);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
