/*
 * Streams a file reached through a jcifs SmbFile path to the HTTP client, honouring a single byte
 * range from the Range header. Without a usable range the whole file is sent with status 200. With
 * one, status 206 is sent with a Content-Range header and only the requested bytes are copied. The
 * content type comes from HttpResponses.setContentTypeByPath, and both streams are closed quietly
 * in the finally block.
 */
package com.pelnemex.airmore.iJetty.handlers;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AudioServlet {

    public static void sendAudio(HttpServletRequest request, HttpServletResponse response, String filePath)
            throws IOException {
        long startOffset = -1;
        long endOffset = -1;
        // Parse a "Range: bytes=start-end" header; the end is optional
        String httpRange = request.getHeader("Range");
        boolean exist = false;
        if (!TextUtils.isEmpty(httpRange) && httpRange.startsWith("bytes=")) {
            httpRange = httpRange.replace("bytes=", "");
            // indexOf > 0 needs at least one character before the dash, so a suffix range such as
            // "bytes=-500" leaves exist false and the full file is served.
            if (httpRange.indexOf("-") > 0) {
                exist = true;
                // Example: "bytes=100-199" gives start 100 and end 199. "bytes=100-" splits into
                // just ["100"] because split drops trailing empty strings, so end stays -1.
                // Non-numeric parts throw NumberFormatException before any header is written.
                String[] ranges = httpRange.split("-");
                startOffset = Long.valueOf(ranges[0]);
                if (ranges.length > 1) {
                    endOffset = Long.valueOf(ranges[1]);
                }
            }
        }
        HttpResponses.setContentTypeByPath(response, filePath);
        response.setHeader("Connection", "Keep-Alive");
        response.setHeader("Cache-Control", "max-age=86400000");
        SmbFile contentSource = new SmbFile(filePath);
        InputStream is = null;
        OutputStream os = null;
        try {
            if (!exist || startOffset <= -1) {
                response.setStatus(HttpServletResponse.SC_OK);
                response.setHeader("Content-Length", String.valueOf(contentSource.length()));
                is = new BufferedInputStream(new SmbFileInputStream(contentSource));
                os = response.getOutputStream();
                byte[] buff = new byte[1024 * 10];
                int len = is.read(buff);
                while (len > 0) {
                    os.write(buff, 0, len);
                    len = is.read(buff);
                }
            } else {
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                long totalLength = contentSource.length();
                // This is the default for an open range, from start to the last byte: a total of
                // 1000 with start 100 gives 900.
                long remaining = totalLength - startOffset;
                if (endOffset > 0) {
                    // The end is inclusive, so start 100 and end 199 give 100 bytes. An end of 0
                    // fails the > 0 test and is handled like an open range.
                    remaining = endOffset - startOffset + 1;
                    response.setHeader("Content-Length", String.valueOf(endOffset - startOffset + 1));
                    response.setHeader("Content-Range", "bytes " + startOffset + "-" + endOffset + "/" + totalLength);
                } else {
                    response.setHeader("Content-Length", String.valueOf(totalLength - startOffset));
                    response.setHeader("Content-Range", "bytes " + startOffset + "-" + (totalLength - 1) + "/"
                            + totalLength);
                }
                is = new BufferedInputStream(new SmbFileInputStream(contentSource));
                is.skip(startOffset);
                os = response.getOutputStream();
                byte[] buff = new byte[1024 * 10];
                // Each read is capped at the smaller of the buffer size and the bytes still owed.
                // Once remaining reaches 0, the read asks for zero bytes, returns 0, and the loop
                // ends.
                int len = is.read(buff, 0, (int) Math.min(buff.length, remaining));
                while (len > 0) {
                    os.write(buff, 0, len);
                    remaining -= len;
                    len = is.read(buff, 0, (int) Math.min(buff.length, remaining));
                }
            }
        } finally {
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    /**
     * Both close helpers ignore null and swallow any exception, so the second close in the finally
     * block still runs if the first one fails.
     */
    private static void closeQuietly(OutputStream close) {
        try {
            if (close != null) close.close();
        } catch (Exception ignore) {
        }
    }

    private static void closeQuietly(InputStream close) {
        try {
            if (close != null) close.close();
        } catch (Exception ignore) {
        }
    }
}
