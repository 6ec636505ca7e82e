/*
 * Serves files packaged in the app's assets to HTTP clients. It turns the request path into an
 * asset name and streams that asset into the response through a 10 KB buffer. The root path "/"
 * maps to web.html, and a content type is set only for four suffixes.
 */
package com.pelnemex.airmore.iJetty.handlers;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelnemex.airmore.AirMoreApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AssetServlet {

    public static void serveAsset(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String assetName;
        String uri = request.getPathInfo();
        // Dropping the leading slash makes "/css/app.css" open asset "css/app.css"; for "/" this
        // gives an empty name, which the next check replaces.
        assetName = uri.substring(1);
        if ("/".equals(uri)) {
            assetName = "web.html";
        }
        response.setStatus(200);
        response.setHeader("Connection", "Keep-Alive");
        response.setHeader("Cache-Control", "max-age=86400000");
        // The suffix checks look at the raw URI; any other extension, including .html, gets no
        // explicit content type here.
        if (uri.endsWith(".css")) {
            response.setContentType("text/css");
        } else if (uri.endsWith(".js")) {
            response.setContentType("application/x-javascript");
        } else if (uri.endsWith(".woff")) {
            response.setContentType("application/font-woff");
        } else if (uri.endsWith(".svg")) {
            response.setContentType("image/svg+xml");
        }

        Context context = AirMoreApp.getContext();
        AssetManager assetManager = context.getAssets();
        InputStream is = assetManager.open(assetName);
        // The content length is taken from available() on the freshly opened asset stream.
        response.setContentLength(is.available());
        OutputStream os = response.getOutputStream();
        byte[] buff = new byte[1024 * 10];
        int len = is.read(buff);
        // The copy loop stops as soon as read returns -1 at end of stream, or 0.
        while (len > 0) {
            os.write(buff, 0, len);
            len = is.read(buff);
        }
        os.close();
        is.close();
    }

}
