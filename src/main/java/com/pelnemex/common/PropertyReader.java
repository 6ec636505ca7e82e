package com.pelnemex.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A .properties file read from the class path; an APK's assets are there as "/assets/...".
 */
public class PropertyReader {
    private final Properties properties = new Properties();

    /**
     * A missing or unreadable file leaves every property null.
     */
    public PropertyReader(String resourcePath) {
        InputStream in = PropertyReader.class.getResourceAsStream(resourcePath);
        if (in != null) {
            try {
                // A failure part way may keep the keys read before it.
                properties.load(in);
            } catch (IOException ignored) {
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
