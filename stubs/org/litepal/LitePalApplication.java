/*
 * Stand-in for LitePal's org.litepal.LitePalApplication (LitePal is served by no registry). It only
 * keeps the application context, from which DataSupport opens its SQLite database.
 */
package org.litepal;

import android.content.Context;

/**
 * Unlike LitePal's, not an Application subclass.
 */
public class LitePalApplication {

    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("LitePalApplication.initialize(context) was not called");
        }
        return context;
    }
}
