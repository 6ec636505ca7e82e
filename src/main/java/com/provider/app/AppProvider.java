package com.provider.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages from the package manager.
 */
public class AppProvider {

    private Context context;

    public AppProvider(Context context) {
        this.context = context;
    }

    public List<AppInfo> listApps() {
        PackageManager pm = context.getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            // Packages without applicationInfo are left out, because toAppInfo reads its label,
            // path and flags.
            if (info.applicationInfo != null) {
                apps.add(toAppInfo(pm, info));
            }
        }
        return apps;
    }

    /**
     * null when the package is not installed.
     */
    public AppInfo getAppInfo(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // A package without applicationInfo is also reported as not installed.
            return info.applicationInfo == null ? null : toAppInfo(pm, info);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static AppInfo toAppInfo(PackageManager pm, PackageInfo info) {
        ApplicationInfo ai = info.applicationInfo;
        AppInfo app = new AppInfo();
        app.packageName = info.packageName;
        app.showName = String.valueOf(ai.loadLabel(pm));
        app.path = ai.sourceDir;
        app.version = info.versionName;
        app.versionCode = info.versionCode;
        // The flag bits become the 1/0 codes that AppInfo documents.
        app.appType = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0;
        app.location = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ? 1 : 0;
        // File.length gives 0 when the file is missing or unreadable.
        app.size = ai.sourceDir == null ? 0 : new File(ai.sourceDir).length();
        // lastUpdateTime is already in milliseconds, as modifyTime expects.
        app.modifyTime = info.lastUpdateTime;
        return app;
    }
}
