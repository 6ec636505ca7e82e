// Stand-in for the vendor analytics SDK's AnalyticsAgent, which no registry serves. It is an
// outside service, so this agent keeps the calls working and records or sends nothing.
package com.sdk;

import android.content.Context;

public class AnalyticsAgent {

    private static final AnalyticsAgent INSTANCE = new AnalyticsAgent();

    private AnalyticsAgent() {
    }

    public static AnalyticsAgent getInstance() {
        return INSTANCE;
    }

    public AnalyticsAgent init(Context context) {
        return this;
    }

    /** Takes the app id, channel and build date; nothing is recorded. */
    public void setup(String appId, String channel, String buildDate) {
    }
}
