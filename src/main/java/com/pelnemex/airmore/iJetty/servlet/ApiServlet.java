/*
 * Serves the phone's HTTP API. The request handler sets UTF-8 and cross-origin headers, then route
 * picks a handler by HTTP method. OPTIONS is answered with 200 and nothing else. POST requests to
 * the root path are dispatched on their "Key" parameter to handlers for device, media, files,
 * apps, contacts, messages, calls, mirroring and clipboard. GET requests serve web assets,
 * screenshots, the app's own package or files. An exception from a handler is logged, not turned
 * into an error response, and a request that matches no branch gets no body from this class.
 */
package com.pelnemex.airmore.iJetty.servlet;

import com.pelnemex.common.log.Logger;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.iJetty.handlers.ApiHandlers;
import com.pelnemex.airmore.iJetty.handlers.ApiRequestHandlers;
import com.pelnemex.airmore.iJetty.handlers.AssetServlet;
import com.pelnemex.airmore.iJetty.handlers.PhoneApi;
import com.pelnemex.airmore.iJetty.handlers.ScreenShotServlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Restful接口类
 */
public class ApiServlet extends BaseServlet {

    /**
     * Because route branches on req.getMethod(), this body also handles OPTIONS and POST whenever
     * it is the entry point for them.
     */
    @Override
    protected void doGet(HttpServletRequest req,
                         HttpServletResponse resp) throws ServletException, IOException {
        // The request encoding has to be set before any parameter is read, here before route's
        // getParameter("Key"). Otherwise parameters may be decoded with the container default
        // instead of UTF-8.
        req.setCharacterEncoding("UTF-8");
        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("text/html;charset=UTF-8");
        // Headers are set before route so they are already in place when a handler writes and
        // commits the response, since headers added after commit are ignored. The wildcard origin
        // lets pages from any origin call the API, and the allowed methods are the three that
        // route handles.
        resp.setHeader("Access-Control-Allow-Origin", "*");
        resp.setHeader("Access-Control-Allow-Methods", "POST,GET,OPTIONS");
        resp.setHeader("Access-Control-Allow-Headers", "Accept, Content-Type, Content-Range, Content-Disposition, Content-Description");
        resp.setHeader("Server", "airmore 1.0");
        // The catch keeps a failing handler from propagating out of the servlet. The client then
        // gets whatever the handler wrote before failing, possibly nothing, with the status as it
        // stood.
        try {

            route(req, resp);

        } catch (Exception e) {
            // 异常捕获
            final String key = req.getParameter("Key");
            Logger.debug("method:" + req.getMethod() + ", pathInfo:" + req.getPathInfo() + ", servletPath:" + req.getServletPath());
            Logger.error(e, "request exception");
        }
    }

    /**
     * Branch order matters: OPTIONS returns first, POST is matched by exact method name, and every
     * other method, including HEAD or PUT, falls into the GET branch.
     */
    private void route(HttpServletRequest req,
                       HttpServletResponse resp) throws ServletException, IOException {
        // req.getPathInfo()  URL中主机的路径名称之后，查询字符串之前的部分
        // req.getServletPath()  映射到当前servlet 的网址部分
        String method = req.getMethod();
        String actionUrl = req.getPathInfo(); // 请求的路由信息
        String servletPath = req.getServletPath();
        // A preflight gets status 200 with the CORS headers already set in doGet and no body.
        if ("OPTIONS".equals(method)) {
            resp.setStatus(HttpServletResponse.SC_OK);
            return;
        }

        // Null when the parameter is absent, in which case no POST branch matches.
        final String key = req.getParameter("Key");

        if ("POST".equals(method)) {
            // API calls are routed only for the root path. A POST to any other path, or one with
            // an unknown Key, returns without writing anything.
            if ("/".equals(actionUrl)) {
                // Keys are compared exactly and case-sensitively, and the first matching branch
                // wins. Each handler receives the raw request and response and writes the reply
                // itself.
                if ("WebQueryOnlineDevice".equals(key)) {
                    PhoneApi.queryOnlineDevices(req, resp);
                } else if ("PhoneCheckAuthorization".equals(key)) {
                    PhoneApi.checkAuthorization(req, resp);
                } else if ("PhoneRequestAuthorization".equals(key)) {
                    PhoneApi.authorize(req, resp);
                } else if ("PhoneDisconnect".equals(key)) {
                    PhoneApi.onWifiChanged(req, resp);
                } else if ("PhoneGetDeviceInfo".equals(key)) {
                    ApiHandlers.getPhoneInfo(req, resp);
                } else if ("PhoneRefreshScreen".equals(key)) {
                    ApiHandlers.refreshScreen(req, resp);
                } else if ("MusicGetAlbum".equals(key)) {
                    ApiHandlers.getMusicAlbums(req, resp);
                } else if ("MusicGetList".equals(key)) {
                    ApiHandlers.getMusicList(req, resp);
                } else if ("MusicImport".equals(key)) {
                    ApiHandlers.uploadAudioFiles(req, resp);
                } else if ("MusicDeleteMul".equals(key)) {
                    ApiHandlers.scanAudioFiles(req, resp);
                } else if ("RingtoneGetList".equals(key)) {
                    ApiHandlers.getRingtoneList(req, resp);
                } else if ("RingtoneSet".equals(key)) {
                    ApiHandlers.setRingtone(req, resp);
                } else if ("RingtoneImport".equals(key)) {
                    ApiHandlers.uploadPhotoFiles(req, resp);
                } else if ("RingtoneDeleteMul".equals(key)) {
                    ApiHandlers.scanPhotoFiles(req, resp);
                } else if ("PhotoGetAlbum".equals(key)) {
                    ApiHandlers.getPhotoAlbums(req, resp);
                } else if ("PhotoGetList".equals(key)) {
                    ApiHandlers.getPhotoList(req, resp);
                } else if ("PhoneSetWallpaper".equals(key)) {
                    ApiHandlers.setWallpaper(req, resp);
                } else if ("PhotoImport".equals(key)) {
                    ApiHandlers.uploadVideoFiles(req, resp);
                } else if ("PhotoDeleteMul".equals(key)) {
                    ApiHandlers.scanVideoFiles(req, resp);
                } else if ("VideoGetAlbum".equals(key)) {
                    ApiHandlers.getVideoAlbums(req, resp);
                } else if ("VideoGetList".equals(key)) {
                    ApiHandlers.getVideoList(req, resp);
                } else if ("VideoImport".equals(key)) {
                    ApiHandlers.uploadDocFiles(req, resp);
                } else if ("VideoDeleteMul".equals(key)) {
                    ApiHandlers.scanDocFiles(req, resp);
                } else if ("AppGetList".equals(key)) {
                    ApiHandlers.getAppList(req, resp);
                } else if ("AppInstall".equals(key)) {
                    ApiHandlers.installApp(req, resp);
                } else if ("AppUninstall".equals(key)) {
                    ApiHandlers.uninstallApp(req, resp);
                } else if ("FileCreateDirectory".equals(key)) {
                    ApiHandlers.createDirectory(req, resp);
                } else if ("FileGetList".equals(key)) {
                    ApiHandlers.getFileList(req, resp);
                } else if ("FileImport".equals(key)) {
                    ApiHandlers.uploadFiles(req, resp);
                } else if ("FileDelete".equals(key)) {
                    ApiHandlers.deleteFiles(req, resp);
                } else if ("DocGetAlbum".equals(key)) {
                    ApiHandlers.getDocAlbums(req, resp);
                } else if ("DocGetList".equals(key)) {
                    ApiHandlers.getDocList(req, resp);
                } else if ("DocImport".equals(key)) {
                    ApiHandlers.uploadAppFiles(req, resp);
                } else if ("DocDeleteMul".equals(key)) {
                    ApiHandlers.deleteFilesAlias(req, resp);
                } else if ("FileZipExport".equals(key)) {
                    ApiHandlers.exportZipFile(req, resp);
                } else if ("ContactGroupGetList".equals(key)) {
                    ApiRequestHandlers.contactGroupGetList(req, resp);
                } else if ("ContactAddGroup".equals(key)) {
                    ApiRequestHandlers.contactAddGroup(req, resp);
                } else if ("ContactUpdateGroup".equals(key)) {
                    ApiRequestHandlers.contactUpdateGroup(req, resp);
                } else if ("ContactDeleteGroup".equals(key)) {
                    ApiRequestHandlers.contactDeleteGroup(req, resp);
                } else if ("ContactGetList".equals(key)) {
                    ApiRequestHandlers.contactGetList(req, resp);
                } else if ("ContactAdd".equals(key)) {
                    ApiRequestHandlers.contactAdd(req, resp);
                } else if ("ContactUpdate".equals(key)) {
                    ApiRequestHandlers.contactUpdate(req, resp);
                } else if ("ContactDeleteMul".equals(key)) {
                    ApiRequestHandlers.contactDeleteMul(req, resp);
                } else if ("CallMake".equals(key)) {
                    ApiRequestHandlers.callMake(req, resp);
                } else if ("MessageGetLatest".equals(key)) {
                    ApiRequestHandlers.messageGetLatest(req, resp);
                } else if ("MessageGetList".equals(key)) {
                    ApiRequestHandlers.messageGetList(req, resp);
                } else if ("MessageDeleteMul".equals(key)) {
                    ApiRequestHandlers.messageDeleteMul(req, resp);
                } else if ("MessageDeleteMulByThread".equals(key)) {
                    ApiRequestHandlers.messageDeleteMulByThread(req, resp);
                } else if ("MessageSend".equals(key)) {
                    ApiRequestHandlers.messageSend(req, resp);
                } else if ("MessageAdd".equals(key)) {
                    ApiRequestHandlers.messageAdd(req, resp);
                } else if ("CallHistoryGetList".equals(key)) {
                    ApiRequestHandlers.callHistoryGetList(req, resp);
                } else if ("CallHistoryDeleteMul".equals(key)) {
                    ApiRequestHandlers.callHistoryDeleteMul(req, resp);
                } else if ("MirrorScreenShot".equals(key)) {
                    // The same handler is also reached by GET /MirrorScreenShot below.
                    ScreenShotServlet.handlePickScreen(req, resp);
                } else if ("ClipboardGetList".equals(key)) {
                    ApiRequestHandlers.clipboardGetList(req, resp);
                } else if ("ClipboardAdd".equals(key)) {
                    ApiRequestHandlers.clipboardAdd(req, resp);
                } else if ("ClipboardDeleteMul".equals(key)) {
                    ApiRequestHandlers.clipboardDeleteMul(req, resp);
                }

            }
        } else {
            // GET
            if (actionUrl == null) {
                // A GET with no path info after the servlet mapping is answered with nothing.
                return;
            }
            // Used only for its size, to tell a bare root request from one with parameters.
            Map map = req.getParameterMap();
            // The root path is served as an asset only when there are no parameters at all;
            // "/?x=1" falls through to handleFileRequest.
            if ("/".equals(actionUrl) && (map == null || map.size() == 0)) {
                AssetServlet.serveAsset(req, resp);
            } else if (actionUrl.equals("/favicon.png") || actionUrl.startsWith("/webbuild/") || actionUrl.startsWith("/account/")) {
                AssetServlet.serveAsset(req, resp);
            } else if (actionUrl.equals("/MirrorScreenShot")) {
                ScreenShotServlet.handlePickScreen(req, resp);
            } else if (actionUrl.equals("/app")) {
                // The package name comes from the application context, so this reply does not
                // depend on any request parameter.
                ApiHandlers.sendAppPackage(AirMoreApp.getContext().getPackageName(), resp);
            } else {
                // Catch-all: any GET path not matched above is handed to handleFileRequest.
                ApiHandlers.handleFileRequest(req, resp);
            }
        }
    }
}
