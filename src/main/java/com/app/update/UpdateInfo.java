package com.app.update;

import java.util.Map;

/**
 * What the update server's XML announces.
 */
public class UpdateInfo {
    /**
     * Every field keeps the XML's text as is; nothing is parsed here.
     */
    public String version;
    public String url;
    public String fullUpdate;
    public String installType;
    /**
     * Change notes by language key, e.g. "en".
     */
    public Map<String, String> changelog;
    public Map<String, String> ads;
}
