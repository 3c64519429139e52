/*
 * Reads the AD_LOGO string from the app's manifest meta-data and wraps it in an AdConfig.
 */
package com.fentalix.controler.tools.common.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fentalix.controler.tools.common.entity.AdConfig;

/**
 * 从应用的meta-data中读取广告配置
 */
public final class ConfigProvider {

    /**
     * Always returns an AdConfig; its logo is null when the package has no meta-data, has no
     * AD_LOGO entry, or cannot be looked up.
     */
    public static AdConfig get(Context context) {
        String logo = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                logo = appInfo.metaData.getString("AD_LOGO");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new AdConfig(logo);
    }
}
