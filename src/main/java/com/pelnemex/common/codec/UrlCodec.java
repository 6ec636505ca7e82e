package com.pelnemex.common.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlCodec {

    /**
     * Percent-encodes UTF-8 text for a URL or a header's filename*: a space becomes "%20", not "+".
     */
    public static String encode(String text) {
        try {
            // URLEncoder writes a space as "+", as in form data. A literal "+" is already "%2B",
            // so the replace only changes spaces.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
