/*
 * Entry point an app uses to unlock features with points. init records device data, registers a
 * single AdPlatform under FIRST_DA_TYPE and starts the switch request. When SwitcherManager
 * reports completion, the init-over task is posted to the main looper. showAd puts up a wait
 * dialog and posts an AdLaunchCheckTask. launchAd decides whether a slot passes free, is paid for
 * with points, or is refused. init must run before showAd or showMore, because the platform only
 * exists after it.
 */
package com.fentalix.da.wrapper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用使用的广告控制器
 */
public class AdController {

    /**
     * Each constructor call sets this, so getInstance returns the most recently built controller,
     * or null before any has been built.
     */
    private static AdController instance;

    final Context context;
    final Map<String, AdPlatform> ads = new HashMap<String, AdPlatform>();
    AdListener adListener;
    private Bundle extraData;

    public AdController(Context context) {
        // The application context is kept instead of the caller's, since the static instance keeps
        // the controller alive for a long time.
        this.context = context.getApplicationContext();
        instance = this;
    }

    public static AdController getInstance() {
        return instance;
    }

    /**
     * 初始化：记录设备信息，注册积分平台，获取da开关
     *
     * @param savedState 应用保存的状态，没有则为null
     */
    public void init(String appId, String marketId, AdListener listener, Bundle savedState) {
        DeviceInfo.init(context, appId, marketId);
        adListener = listener;
        extraData = savedState;
        AdPlatform platform = new DaPlatformReplacement(context);
        platform.setListener(listener);
        platform.setAdData(new AdData());
        ads.put("FIRST_DA_TYPE", platform);
        SwitcherManager switcherManager = SwitcherManager.getInstance(context);
        // restoreState runs before setCallback and requestConfig, so the restored state is in
        // place when the request starts.
        if (extraData != null) {
            switcherManager.restoreState(extraData);
        }
        switcherManager.setCallback(new InitCallback() {
            @Override
            public void onComplete() {
                // Posting to the main looper makes the init-over task run on the main thread,
                // whatever thread SwitcherManager completes on.
                new Handler(Looper.getMainLooper()).post(new AdInitOverTask(AdController.this));
            }
        });
        switcherManager.requestConfig();
    }

    AdPlatform getAd(String type) {
        return ads.get(type);
    }

    void removeExtraData(String key) {
        // A null key drops the whole saved bundle; otherwise only that key is removed, and nothing
        // happens when no bundle was given.
        if (key == null) {
            extraData = null;
        } else if (extraData != null) {
            extraData.remove(key);
        }
    }

    /**
     * 使用某个功能前的检查，检查完毕后关闭等待框
     */
    public void showAd(Activity activity, AdSlot adSlot, PointHandler pointHandler) {
        // The dialog is shown now and the check is only posted, so the dialog appears before the
        // check runs on a later pass of the main loop.
        Dialog dialog = ProgressDialog.show(activity, null, "请稍候...");
        new Handler(Looper.getMainLooper()).post(
            new AdLaunchCheckTask(this, activity, adSlot, pointHandler, dialog));
    }

    void launchAd(Context context, AdSlot adSlot, PointHandler pointHandler) {
        // SwitcherManager gets the controller's application context; the caller's context is used
        // only for showPointNotEnough.
        SwitcherManager switcherManager = SwitcherManager.getInstance(this.context);
        // A slot that already has permission, or that shouldBlock flags, passes without spending
        // any points.
        if (switcherManager.hasPermission(adSlot) || switcherManager.shouldBlock(adSlot)) {
            pointHandler.markDisplayed(adSlot);
            return;
        }
        int cost = switcherManager.calcCost(adSlot);
        AdPlatform platform = getAd("FIRST_DA_TYPE");
        // Example: with 10 points and a cost of 6, spendPoints(6) is called, the slot is marked
        // granted and then displayed; with 5 points nothing is spent and the shortage handler runs
        // instead.
        if (platform.getPoints() >= cost) {
            AdBitmapHelper.logInfo(this, "消耗积分：" + cost);
            platform.spendPoints(cost);
            switcherManager.markPermissionGranted(adSlot);
            pointHandler.markDisplayed(adSlot);
        } else {
            AdBitmapHelper.logInfo(this, "积分不足，需要：" + cost + "，现有：" + platform.getPoints());
            pointHandler.showPointNotEnough(context);
        }
    }

    /**
     * 打开积分平台的积分墙
     */
    public void showMore(Context activityContext) {
        // Needs init to have run first, because FIRST_DA_TYPE is only registered there.
        getAd("FIRST_DA_TYPE").onShowMore(activityContext);
    }
}
