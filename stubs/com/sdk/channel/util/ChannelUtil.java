// Stand-in for the vendor analytics SDK's ChannelUtil, which no registry serves. Nothing is
// recorded: no channel is ever stored, so callers fall back to their own channel.
package com.sdk.channel.util;

import android.content.Context;

public final class ChannelUtil {

    private ChannelUtil() {
    }

    /** Returns the stored channel; none is ever stored, so this is null. */
    public static String getChannel(Context context) {
        return null;
    }

    public static void saveChannel(Context context, String channel) {
    }
}
