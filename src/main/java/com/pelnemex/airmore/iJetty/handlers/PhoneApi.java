/*
 * HTTP endpoints for the connection handshake: checking authorization, granting it, handling a
 * Wi-Fi change and reporting device info. They read state held elsewhere: EventDispatcher's paused
 * and muted flags, and WebService.remoteAddress and lastRequestTime, which are compared with the
 * caller's address and the clock. authorize can suspend the request with a Jetty continuation and
 * open a prompt on the main thread. When the status listener stores "results" and resumes,
 * authorize runs again and sends the stored answer.
 */
package com.pelnemex.airmore.iJetty.handlers;

import android.text.TextUtils;

import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.bridge.BridgeRegistry;
import com.pelnemex.airmore.iJetty.json.ApiResponseBuilder;
import com.pelnemex.airmore.iJetty.server.WebService;
import com.pelnemex.airmore.iJetty.session.SessionState;
import com.pelnemex.airmore.clipboard.EventDispatcher;
import com.pelnemex.airmore.clipboard.RecentTextFilter;
import com.pelnemex.common.log.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneApi {

    /**
     * Replies with a quoted code. It sends "1" when the app is not in the foreground. It sends "2"
     * only when the dispatcher is paused, the last request is under 12 hours old, and the caller's
     * address differs from WebService.remoteAddress. It sends "0" in every other case.
     */
    public static void checkAuthorization(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String remoteAddress = request.getRemoteAddr();
        long curTime = System.currentTimeMillis();

        if (!AirMoreApp.isAppForeground()) {
            HttpResponses.sendText(response, "\"1\"");
            return;
        }

        if (EventDispatcher.getInstance().isPaused()) {
            // Sessions older than 12 hours count as expired
            if ((curTime - WebService.lastRequestTime) > 43200000L) {
                HttpResponses.sendText(response, "\"0\"");
                return;
            }
            // WebService.remoteAddress is dereferenced directly, so it must be non-null whenever
            // the dispatcher is paused and the time check passes.
            if (WebService.remoteAddress.equals(remoteAddress)) {
                HttpResponses.sendText(response, "\"0\"");
            } else {
                HttpResponses.sendText(response, "\"2\"");
            }
        } else {
            HttpResponses.sendText(response, "\"0\"");
        }
    }

    public static void authorize(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Logger.debug("PhoneRequestAuthorization.");
        String remoteAddress = request.getRemoteAddr();
        long curTime = System.currentTimeMillis();
        // Fast path: a paused dispatcher, a matching address and a last request under 12 hours old
        // answer "true" without any prompt.
        if (EventDispatcher.getInstance().isPaused() && WebService.remoteAddress.equals(remoteAddress)
                && (curTime - WebService.lastRequestTime) < 43200000L) {
            HttpResponses.sendText(response, "true");
            return;
        }
        // A registered action callback runs on every call past the fast path, including the
        // re-dispatch after a continuation resumes.
        BridgeRegistry.ActionCallback actionCallback = BridgeRegistry.getInstance().getActionCallback();
        if (actionCallback != null) {
            actionCallback.execute();
        }
        try {
            String postString = RequestBodyReader.readBody(request);
            if (!TextUtils.isEmpty(postString)) {
                JSONObject jsonObject = new JSONObject(postString);
                String id = jsonObject.optString("id");
                // If RecentTextFilter accepts the posted JSON's "id", the caller's address is
                // saved and AUTH_ACCEPT is dispatched with no prompt. Parse or read failures are
                // logged and fall through to the prompt path.
                if (RecentTextFilter.getInstance().isEcho(id)) {
                    SessionState.save(remoteAddress);
                    EventDispatcher.getInstance().dispatch("AUTH_ACCEPT", null);
                    HttpResponses.sendText(response, "true");
                    return;
                }
            }
        } catch (Exception e) {
            Logger.error(e, "PhoneRequestAuthorization Exception");
        }
        // The mute lasts until a result is sent below or the status listener runs.
        EventDispatcher.getInstance().setMuted(true);
        String results = (String) request.getAttribute("results");
        // After the 100-second timeout set below, no listener has stored a result, so the
        // re-dispatched call answers "false".
        if (results == null && ContinuationSupport.getContinuation(request).isExpired()) {
            results = "false";
        }
        if (results == null) {
            // Hold the request until the user answers the authorization prompt
            final Continuation continuation = ContinuationSupport.getContinuation(request);
            continuation.setTimeout(100 * 1000);
            continuation.suspend();

            AirMoreApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("PhoneRequestAuthorization createAuthorizationWindow.");
                    BridgeRegistry.StatusListener listener = new BridgeRegistry.StatusListener() {
                        @Override
                        public void onStatusChanged(int status, String address) {
                            Logger.debug("PhoneRequestAuthorization onResult:" + status);
                            // Status 1 saves the listener's address and answers "true", and status
                            // 3 or 5 answers "false". Any other status stores nothing and leaves
                            // the request waiting or timing out, but the mute is lifted in every
                            // case.
                            if (status == 1) {
                                try {
                                    SessionState.save(address);
                                    EventDispatcher.getInstance().dispatch("AUTH_ACCEPT", null);
                                    continuation.setAttribute("results", "true");
                                    // The guard resumes only a continuation that is still
                                    // suspended and not yet resumed; an IllegalStateException from
                                    // the continuation is logged.
                                    if (!continuation.isResumed() && continuation.isSuspended()) {
                                        continuation.resume();
                                    }
                                } catch (IllegalStateException ex) {
                                    Logger.error(ex, "PhoneRequestAuthorization Exception");
                                    ex.printStackTrace();
                                }
                            } else if (status == 3 || status == 5) {
                                try {
                                    continuation.setAttribute("results", "false");
                                    if (!continuation.isResumed() && continuation.isSuspended()) {
                                        continuation.resume();
                                    }
                                } catch (IllegalStateException ex) {
                                    Logger.error(ex, "PhoneRequestAuthorization Exception");
                                    ex.printStackTrace();
                                }
                            }
                            EventDispatcher.getInstance().setMuted(false);
                        }
                    };
                    BridgeRegistry.getInstance().setStatusListener(listener);
                    BridgeRegistry.AuthOpener authOpener = BridgeRegistry.getInstance().getAuthOpener();
                    // With no registered opener, the listener is called directly with status 3, so
                    // the request resumes and answers "false".
                    if (authOpener == null) {
                        Logger.debug("PhoneRequestAuthorization AuthDialog not register.");
                        listener.onStatusChanged(3, request.getRemoteAddr());

                    } else {
                        authOpener.open(request.getRemoteAddr());
                    }
                }
            });
        }
        // results is non-null only on a re-dispatch or a timeout; the first pass suspends and
        // returns with nothing written.
        if (results != null) {
            HttpResponses.sendText(response, results);
            EventDispatcher.getInstance().setMuted(false);
        }
    }

    public static void onWifiChanged(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The saved session is cleared and WIFI_CHANGE dispatched before "true" is sent.
        SessionState.clear();
        EventDispatcher.getInstance().dispatch("WIFI_CHANGE", null);
        HttpResponses.sendText(response, "true");
    }

    public static void queryOnlineDevices(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            EventDispatcher eventDispatcher = EventDispatcher.getInstance();
            // While the dispatcher is paused, device info is withheld behind a 404 with the
            // default body. A JSONException is logged, and then no body is written.
            if (eventDispatcher.isPaused()) {
                HttpResponses.sendNotFound(response, null);
                return;
            }
            HttpResponses.sendText(response, ApiResponseBuilder.deviceInfo().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("WebQueryOnlineDevice ex : " + e.getMessage());
        }
    }
}
