/*
 * Checks a server for a newer app version and downloads it, reporting each stage to an
 * UpdateListener on the main thread. checkUpdate posts the request, parses an XML reply into
 * UpdateInfo and compares its version with the installed one; downloadUpdate then fetches the file
 * on a background thread. Both paths report only through sendMessage, whose numeric codes
 * handleMessage maps to listener callbacks. cancel and the progress callback share the downloading
 * flag, so a cancel takes effect at the next progress report.
 */
package com.app.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.LocaleUtil;
import com.pelnemex.common.display.DisplayUtils;
import com.network.http.client.HttpClient;
import com.network.http.client.builder.RequestBuilder;
import com.network.http.client.callback.FileCallback;
import com.network.http.client.callback.ResponseCallback;
import com.network.http.client.request.RequestCall;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件描述：检查更新与下载新版本
 */
public class UpdateHelper {

    /**
     * When checker is set it replaces compareVersions, and a true result means the installed
     * version needs no update.
     */
    public interface UpdateChecker {
        /**
         * 检查当前版本是否已无需更新
         *
         * @param latestVersion 最新版本
         * @param version       现在app版本
         * @return true:无需更新
         */
        boolean isNewerVersion(String latestVersion, String version);
    }

    private UpdateChecker checker;
    private Thread downloadThread;
    private String tag = "UpdateHelper";
    /**
     * Set true by downloadUpdate and false by cancel; the download progress callback reads it to
     * decide whether to abort.
     */
    private boolean downloading;
    private Context context;
    private UpdateListener listener;
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread whichever thread
     * called sendMessage.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Messages handled while no listener is set are dropped, not queued for a later
            // listener.
            if (listener == null) {
                return;
            }
            switch (msg.what) {
                //开始检查更新
                case 13:
                    listener.onCheckStart();
                    break;
                //检查失败
                case 17:
                    listener.onUpdateFound(-1, null);
                    break;
                //发现新版本
                case 19:
                    listener.onUpdateFound(1, msg.obj);
                    break;
                //没有更新
                case 21:
                    listener.onNoUpdate();
                    break;
                case 23:
                    listener.onDownloadStart();
                    break;
                case 25:
                    listener.onDownloadCancelled();
                    break;
                case 27:
                    // arg1 is the bytes received so far and arg2 the total, as filled in by the
                    // download progress callback.
                    listener.onProgress(msg.arg1, msg.arg2);
                    break;
                case 29:
                    listener.onDownloadComplete();
                    break;
                case 33:
                    listener.onError();
                    break;
            }
        }
    };


    public UpdateHelper(Context context) {
        this.context = context;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        Message message = handler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        // 下载进度立即发送，其余消息延迟300毫秒
        if (what == 27) {
            handler.sendMessage(message);
        } else {
            handler.sendMessageDelayed(message, 300L);
        }
    }

    public void cancel() {
        // Clearing the flag is what stops the transfer: the next progress report cancels the HTTP
        // call and posts 25 (cancelled).
        this.downloading = false;
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.interrupt();
        }
    }

    public void checkUpdate(final String url, final Map<String, String> params) {

        sendMessage(13, 0, 0, null);

        RequestBuilder builder = HttpClient.post().url(url);
        builder.params(params);
        // Each path below ends by posting exactly one of 17 (failure), 21 (no update) or 19
        // (update found).
        builder.build().execute(new ResponseCallback() {
            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {

                Log.d(tag, "checkUpdate onError: " + (e == null ? "" : e.getMessage()));
                sendMessage(17, 0, 0, null);
            }

            @Override
            public void onResponse(String response, int id) {

                Log.d(tag, "onResponse: " + response);
                if (TextUtils.isEmpty(response)) {
                    sendMessage(17, 0, 0, null);
                    return;
                }
                //返回空的json数据"{"state":"0","msg":""}"
                if (response.startsWith("{\"state\"")) {
                    // Any body that starts with a state key counts as no update, whatever the
                    // state value is.
                    sendMessage(21, 0, 0, null);
                    return;
                }

                UpdateInfo result;

                try {
                    InputStream inputStream = new ByteArrayInputStream(response.getBytes());

                    UpdateParser parser = new XmlUpdateParser();
                    result = parser.parse(inputStream);

                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }

                // A parse exception is reported the same way as a network failure.
                if(result == null){
                    sendMessage(17, 0, 0, null);
                    return;
                }

                String version = DisplayUtils.getVersionName(context);
                if (checker != null) {

                    boolean newer = checker.isNewerVersion(result.version, version);
                    if (newer) {

                        sendMessage(21, 0, 0, null);
                        return;
                    }
                } else {
                    int compare = compareVersions(result.version, version);
                    // compareVersions returns 0 for equal, unparsable or null versions, so an
                    // update is offered only when the server version is strictly higher. Example:
                    // server 1.2.10 against installed 1.2.9 gives 10 - 9 = 1 and passes; 1.2
                    // against 1.2.1 gives 0, which counts as no update.
                    if (compare < 1) {
                        sendMessage(21, 0, 0, null);
                        return;
                    }
                }


                sendMessage(19, 0, 0, result);

            }
        });
    }

    public void downloadUpdate(UpdateInfo info, final String destDir, final String fileName) {
        final String url = info.url;
        // Without a URL the download fails at once with code 33 (error), and no thread is started.
        if (TextUtils.isEmpty(url)) {
            sendMessage(33, 0, 0, null);
            return;
        }
        // Set before the thread starts, so a cancel after this point is seen by the first progress
        // report.
        downloading = true;

        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {

                sendMessage(23, 0, 0, null);

                // The download request carries the language from LocaleUtil in its Accept-Language
                // header.
                RequestCall downloadCall = HttpClient.get()
                        .url(url)
                        .addHeader("Accept-Language", LocaleUtil.getLanguage()).build();

                downloadCall.execute(new FileCallback(destDir, fileName) {

                    private float lastProgress = 0f;

                    @Override
                    public void onError(okhttp3.Call call, Exception e, int id) {

                        sendMessage(33, 0, 0, null);
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        synchronized (this) {
                            if (!downloading) {
                                // Once cancel has cleared the flag, the call is cancelled and 25
                                // reports how far it got: progress 0.4 of 5,000,000 bytes sends
                                // arg1 2,000,000 and arg2 5,000,000.
                                downloadCall.cancel();

                                sendMessage(25, (int) (progress * total), (int) total, null);

                                return;
                            }
                            //没必要频繁刷新
                            if (progress - lastProgress >= 0.01f) {

                                // Only steps of at least 0.01 are reported, so a full download
                                // yields at most about 100 progress messages; after 0.250,
                                // progress 0.255 is skipped and 0.260 is sent.
                                sendMessage(27, (int) (progress * total), (int) total, null);

                                lastProgress = progress;
                            }
                        }
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        String filePath = file == null ? "" : file.getAbsolutePath();

                        // Completion always reports 100 of 100 and carries the absolute file path,
                        // or an empty string when no file was returned.
                        sendMessage(29, 100, 100, filePath);
                    }
                });
            }
        });
        downloadThread.start();
    }

    /**
     * 检查版本信息
     * <p>
     * 比较版本号的大小,前者大则返回一个正数,后者大返回一个负数,相等则返回0
     */
    public static int compareVersions(String version, String oldVersion) {
        if (version == null || oldVersion == null) {
            return 0;
        }
        // Both strings must fully match this pattern of at least two digit groups with separators;
        // otherwise the versions count as equal.
        Pattern p = Pattern.compile("((\\d+).)+\\d+");
        Matcher m = p.matcher(version);
        Matcher m2 = p.matcher(oldVersion);
        if (!m.matches() || !m2.matches()) {
            return 0;
        }
        StringTokenizer token = new StringTokenizer(version, ".");
        StringTokenizer token2 = new StringTokenizer(oldVersion, ".");
        // Only as many tokens as the shorter version has are compared, so extra trailing parts
        // never change the result.
        int size = token.countTokens();
        if (size > token2.countTokens()) {
            size = token2.countTokens();
        }
        for (int i = 0; i < size; i++) {
            String tmp = token.nextToken();
            String tmp2 = token2.nextToken();
            if (tmp == null || tmp2 == null) {
                return 0;
            }
            // Equal tokens are skipped, and the first differing pair decides by numeric
            // difference, e.g. 3.10 against 3.9 gives 10 - 9 = 1.
            if (!tmp.equals(tmp2)) {
                return Integer.valueOf(tmp) - Integer.valueOf(tmp2);
            }
        }
        return 0;
    }
}
