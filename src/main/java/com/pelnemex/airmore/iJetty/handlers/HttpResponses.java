/*
 * Shared helpers that write plain-text, error, image, attachment and byte-range file responses for
 * the handlers. The text helpers write through the response writer and then close it. The file
 * helpers copy a local file into the output stream in 10 KB chunks and close both ends quietly.
 * sendFileRange parses the same single "bytes=start-end" form as AudioServlet but seeks with
 * RandomAccessFile. setContentTypeByPath takes the MIME type from FileTypeUtil and falls back to
 * audio/mpeg.
 */
package com.pelnemex.airmore.iJetty.handlers;

import android.text.TextUtils;

import com.pelnemex.common.codec.UrlCodec;
import com.pelnemex.common.storage.FileTypeUtil;
import com.pelnemex.common.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpResponses {

    /**
     * Sets status 404 and writes the given body, or the text "404" when content is null; the
     * writer is closed even if writing throws.
     */
    public static void sendNotFound(HttpServletResponse response, String content) throws IOException {
        PrintWriter writer = null;
        try {
            response.setStatus(404);
            writer = response.getWriter();
            if (content == null) {
                content = "404";
            }
            writer.write(content);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Same pattern as sendNotFound, with status 401 and default body "401".
     */
    public static void sendUnauthorized(HttpServletResponse response, String content) throws IOException {
        PrintWriter writer = null;
        try {
            response.setStatus(401);
            writer = response.getWriter();
            if (content == null) {
                content = "401";
            }
            writer.write(content);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public static void sendText(HttpServletResponse response, String content) throws IOException {
        // Null or empty content returns at once, with no status, headers or body set.
        if (TextUtils.isEmpty(content)) return;
        // Content-Length is counted in bytes of the response's character encoding rather than in
        // chars, so characters that encode to several bytes each add more than one.
        byte[] bytes = content.getBytes(response.getCharacterEncoding());
        response.setStatus(200);
        response.setContentLength(bytes.length);
        response.setHeader("Cache-Control", "max-age=86400000");
        PrintWriter writer = null;
        try {
            writer = response.getWriter();
            writer.write(content);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public static void sendFileRange(HttpServletRequest request, HttpServletResponse response, File httpFile)
            throws IOException {

        long startOffset = -1;
        long endOffset = -1;

        // Parse a "Range: bytes=start-end" header; the end is optional
        String httpRange = request.getHeader("Range");
        boolean exist = false;
        if (!TextUtils.isEmpty(httpRange) && httpRange.startsWith("bytes=")) {
            httpRange = httpRange.replace("bytes=", "");
            // As in AudioServlet, something must come before the dash. "bytes=500-" yields only a
            // start offset because split drops the trailing empty string, and "bytes=-500" is
            // answered as a full 200 response.
            if (httpRange.indexOf("-") > 0) {
                exist = true;
                String[] ranges = httpRange.split("-");
                startOffset = Long.valueOf(ranges[0]);
                if (ranges.length > 1) {
                    endOffset = Long.valueOf(ranges[1]);
                }
            }
        }

        // These headers are set before the branch, so both the full and the partial reply carry
        // the type, Keep-Alive and cache headers.
        setContentTypeByPath(response, httpFile.getAbsolutePath());
        response.setHeader("Connection", "Keep-Alive");
        response.setHeader("Cache-Control", "max-age=86400000");
        if (!exist || startOffset <= -1) {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setHeader("Content-Length", String.valueOf(httpFile.length()));
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(httpFile);
                os = response.getOutputStream();
                byte[] buff = new byte[1024 * 10];
                int len = is.read(buff);
                while (len > 0) {
                    os.write(buff, 0, len);
                    len = is.read(buff);
                }
            } finally {
                closeQuietly(os);
                closeQuietly(is);
            }
        } else {
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            long totalLength = httpFile.length();
            // Example: for a 1000-byte file, "bytes=200-299" gives remaining 100 and "bytes
            // 200-299/1000"; "bytes=200-" gives 800 bytes and "bytes 200-999/1000".
            long remaining = totalLength - startOffset;
            if (endOffset > 0) {
                remaining = endOffset - startOffset + 1;
                response.setHeader("Content-Length", String.valueOf(endOffset - startOffset + 1));
                response.setHeader("Content-Range", "bytes " + startOffset + "-" + endOffset + "/" + totalLength);
            } else {
                response.setHeader("Content-Length", String.valueOf(totalLength - startOffset));
                response.setHeader("Content-Range", "bytes " + startOffset + "-" + (totalLength - 1) + "/" + totalLength);
            }
            OutputStream os = null;
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(httpFile, "r");
                // seek places the file pointer straight at startOffset, so no earlier bytes are
                // read.
                raf.seek(startOffset);
                os = response.getOutputStream();
                byte[] buff = new byte[1024 * 10];
                // Each read asks for the lesser of the buffer size and the bytes remaining; when
                // remaining reaches 0 the read returns 0 and the loop ends.
                int len = raf.read(buff, 0, (int) Math.min(buff.length, remaining));
                while (len > 0) {
                    os.write(buff, 0, len);
                    remaining -= len;
                    len = raf.read(buff, 0, (int) Math.min(buff.length, remaining));
                }
            } finally {
                closeQuietly(os);
                closeQuietly(raf);
            }
        }
    }

    /**
     * The body is labelled image/png whatever the file holds, and the file's full length is sent.
     */
    public static void sendImage(HttpServletResponse response, File imageFile) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("image/png");
        response.setHeader("Connection", "Keep-Alive");
        response.setHeader("Cache-Control", "max-age=86400000");
        response.setHeader("Content-Length", String.valueOf(imageFile.length()));
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(imageFile);
            os = response.getOutputStream();
            byte[] buff = new byte[1024 * 10];
            int len = is.read(buff);
            while (len > 0) {
                os.write(buff, 0, len);
                len = is.read(buff);
            }
        } finally {
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    public static void sendAttachment(HttpServletResponse response, File fileSrc, String fileName)
            throws IOException {
        Logger.info("downloadFile : " + fileSrc.getAbsolutePath() + " fileSize:" + fileSrc.length());
        // A null or empty fileName falls back to the file's own name.
        if (TextUtils.isEmpty(fileName)) {
            fileName = fileSrc.getName();
        }
        response.setStatus(HttpServletResponse.SC_OK);
        // The name is encoded with UrlCodec and placed in the filename* parameter behind a UTF-8
        // charset prefix.
        response.setHeader("Content-Disposition", "attachment;filename*=UTF-8''" + UrlCodec.encode(fileName));
        response.setHeader("Content-Transfer-Encoding", "binary");
        response.setHeader("Connection", "Keep-Alive");
        setContentTypeByPath(response, fileSrc.getAbsolutePath());
        response.setHeader("Content-Length", String.valueOf(fileSrc.length()));
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(fileSrc);
            os = response.getOutputStream();
            byte[] buff = new byte[1024 * 10];
            int len = is.read(buff);
            while (len > 0) {
                os.write(buff, 0, len);
                len = is.read(buff);
            }
        } finally {
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    /**
     * The three close helpers differ only in parameter type. Each ignores null and swallows any
     * exception, so the later close in the same finally block still runs.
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

    private static void closeQuietly(RandomAccessFile close) {
        try {
            if (close != null) close.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * When FileTypeUtil.getFileType returns null for a path, the response is labelled audio/mpeg.
     */
    public static void setContentTypeByPath(HttpServletResponse response, String path) {
        FileTypeUtil.FileType mediaType = FileTypeUtil.getFileType(path);
        String contentType = "audio/mpeg";
        if (mediaType != null) {
            contentType = mediaType.mimeType;
        }
        response.setContentType(contentType);
    }
}
