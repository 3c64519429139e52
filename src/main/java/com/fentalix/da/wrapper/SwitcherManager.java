/*
 * Singleton that fetches the ad switch configuration, answers feature-permission questions and
 * stores unlocked features. requestConfig runs only from NEVER_GOT or GET_FAILED. A locally
 * blacklisted device gets isBlacklist set with no download. Otherwise the device is recorded and,
 * if online, the configuration is downloaded from a primary server, with onDownloadFinished
 * falling back through two backup servers in order. Each path that ends the chain either runs
 * applyRefresh or sets GET_FAILED, and it fires the one-shot InitCallback. The static file,
 * metadata and network helpers are shared by the rest of the package.
 */
package com.fentalix.da.wrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.fentalix.controler.tools.common.parser.SwitcherParser;
import com.fentalix.controler.tools.download.DownloadListener;
import com.fentalix.controler.tools.download.DownloadManager;
import com.fentalix.controler.tools.download.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class SwitcherManager implements DownloadListener {

    /**
     * Fetch state. It is NEVER_GOT at first, GETTING while a download is queued, then HAVE_GOT or
     * GET_FAILED.
     */
    private GettingStatus status;
    /**
     * Holds unlocked features under a key made of slot name plus level, and a vip0 flag that
     * unlocks everything.
     */
    private SharedPreferences prefs;
    private Context context;
    /**
     * Current switches. It starts as a fresh SwitcherParams and is replaced whole whenever a
     * download parses.
     */
    private SwitcherParams params;
    /**
     * Created on the first getInstance call from the context passed then; contexts passed later
     * are ignored.
     */
    private static SwitcherManager instance;

    /**
     * Null is ignored so an existing callback is not cleared. The callback fires at most once,
     * then applyRefresh or the last fallback stage drops it.
     */
    protected void setCallback(InitCallback callback) {
        if (callback != null) {
            this.callback = callback;
        }
    }

    /**
     * Leaves every field null; only the private constructor reached through getInstance sets them
     * up.
     */
    public SwitcherManager() {}

    private SwitcherManager(Context context) {
        status = GettingStatus.NEVER_GOT;
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("ad_use_right", Context.MODE_PRIVATE);
        params = new SwitcherParams();
    }

    /**
     * Counts non-overlapping matches by moving past each match. For example, "a;b;c;" with ";"
     * finds 1, 3 and 5 and returns 3. Null or empty arguments return 0.
     */
    public static int countOccurrences(String where, String what) {
        if (where == null || where.length() == 0 || what == null || what.length() == 0) {
            return 0;
        }
        int pos = 0;
        int count = 0;
        while ((pos = where.indexOf(what, pos)) != -1) {
            count++;
            pos += what.length();
        }
        return count;
    }

    /**
     * Reads a manifest meta-data value as a string and falls back to getInt when it is not a
     * string, so an integer 42 comes back as "42". An absent key reaches getInt, which returns 0,
     * so the result is "0". Any exception yields null.
     */
    public static String getMetaData(Context context, String metaDataName) {
        String metaData = null;
        try {
            String pkgName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            metaData = appInfo.metaData.getString(metaDataName);
            if (metaData == null) {
                int value = appInfo.metaData.getInt(metaDataName);
                metaData = Integer.toString(value);
            }
        } catch (Exception e) {}

        return metaData;
    }

    /**
     * Reads the file into one buffer sized by available() and decodes it as UTF-8. On any
     * exception the trace is printed and null returned.
     */
    public static String readFile(String filePath) {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filePath);
            // 获取文件长度
            int length = fin.available();
            // 创建byte数组
            byte[] buff = new byte[length];
            // 将文件内容读取到byte 数组中
            fin.read(buff);
            // 将byte数组转换成字符串
            String res = EncodingUtils.getString(buff, "UTF-8");
            fin.close();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks the configuration as obtained and logs every switch. Only when shouldCallback is true
     * does it fire the pending callback and clear it, so the callback runs once.
     */
    private void applyRefresh(boolean shouldCallback) {
        status = GettingStatus.HAVE_GOT;
        AdBitmapHelper.logInfo(this, "da开关刷新");
        AdBitmapHelper.logInfo(this, "hmd = " + String.valueOf(params.isBlacklist));
        AdBitmapHelper.logInfo(this, "ggt = " + String.valueOf(params.binearSwitcher));
        AdBitmapHelper.logInfo(this, "jfq = " + String.valueOf(params.offersSwitcher));
        AdBitmapHelper.logInfo(this, "ts = " + String.valueOf(params.pushSwitcher));
        AdBitmapHelper.logInfo(this, "jfs = " + String.valueOf(params.spendPointCount));
        if (callback != null && shouldCallback) {
            callback.onComplete();
            callback = null;
        }
    }

    /**
     * Returns false when there is no active network, otherwise whether that network is connected.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager conn = (ConnectivityManager) ctx
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    /**
     * Creates the parent directories and the file when missing, then appends or overwrites
     * according to append. The writer closes in finally even if the write throws, and any
     * IOException returns false.
     */
    public static boolean writeFile(String filePath, String content, boolean append) {
        try {
            File file = new File(filePath);
            File parent = new File(file.getParent());
            if (!file.exists()) {
                parent.mkdirs();
                file.createNewFile();
            }
            FileWriter writer = new FileWriter(filePath, append);
            try {
                writer.write(content);
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int getScreenWidth(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public static SwitcherManager getInstance(Context context) {
        if (instance == null) {
            instance = new SwitcherManager(context);
        }
        return instance;
    }

    /**
     * The tag names the fallback stage. The primary response is parsed with parse and both backups
     * with parseBackup. At the first two stages, a failed state or a null parse queues the next
     * stage and returns without firing the callback.
     */
    @Override
    public void onDownloadFinished(int state, DownloadTask asyncTask, InputStream bis) {
        if ("switcher_params".equals(asyncTask.tag)) {
            if (state == DownloadManager.STATE_SUCCESS) {
                SwitcherParams newParams = SwitcherParser.parse(bis);
                if (newParams != null) {
                    params = newParams;
                    // Returning here keeps the backup download from being queued after a
                    // successful parse.
                    applyRefresh(true);
                    return;
                }
            }
            DownloadTask task = new DownloadTask();
            task.tag = "switcher_params_1";
            task.forceDownload = true;
            task.url = "http://config1.example/ad/AdvertisingControl.xml";
            AdBitmapHelper.logInfo(this, "使用备用方案1，网址如下：");
            AdBitmapHelper.logInfo(this, task.url);
            DownloadManager.getInstance().addTask(task, this);
        } else if ("switcher_params_1".equals(asyncTask.tag)) {
            if (state == DownloadManager.STATE_SUCCESS) {
                SwitcherParams newParams = SwitcherParser.parseBackup(bis);
                if (newParams != null) {
                    params = newParams;
                    applyRefresh(true);
                    return;
                }
            }
            DownloadTask task = new DownloadTask();
            task.tag = "switcher_params_2";
            task.forceDownload = true;
            task.url = "http://config2.example/xml/AdvertisingControl.xml";
            AdBitmapHelper.logInfo(this, "使用备用方案2，网址如下：");
            AdBitmapHelper.logInfo(this, task.url);
            DownloadManager.getInstance().addTask(task, this);
        } else if ("switcher_params_2".equals(asyncTask.tag)) {
            // Last stage, so a failure here ends the chain with GET_FAILED instead of queueing
            // another download.
            SwitcherParams newParams = state == DownloadManager.STATE_SUCCESS ? SwitcherParser.parseBackup(bis) : null;
            if (newParams != null) {
                params = newParams;
                applyRefresh(true);
            } else {
                status = GettingStatus.GET_FAILED;
            }
            // On success applyRefresh has already fired and cleared the callback, so this block
            // only runs after the final stage fails.
            if (callback != null) {
                callback.onComplete();
                callback = null;
            }
        }
    }

    @Override
    public void onDownloadStart(DownloadTask asyncTask) {}

    @Override
    public void onDownloadError(DownloadTask asyncTask, int error) {}

    /**
     * Completion callback set through setCallback and consumed when the fetch ends.
     */
    private InitCallback callback;

    /**
     * Offers are on only when the device is not blacklisted and offersSwitcher is exactly 1.
     */
    public boolean isOffersEnabled() {
        return !params.isBlacklist && params.offersSwitcher == 1;
    }

    /**
     * Checks grants in order: the vip0 flag, then the per-slot key, then the local blacklist. For
     * example, slot name "skin" at level 3 looks up "skin3".
     */
    public boolean hasPermission(AdSlot adSlot) {
        final boolean result;
        if (prefs.getBoolean("vip0", false)) {
            AdBitmapHelper.logInfo(this, "用户是vip，已经获得了所有使用权");
            result = true;
        } else if (prefs.getBoolean(String.valueOf(adSlot.name) + adSlot.level, false)) {
            AdBitmapHelper.logInfo(this, "用户已经获取了该功能的使用权限");
            result = true;
        } else if (BlacklistChecker.isBlacklisted()) {
            AdBitmapHelper.logInfo(this, "本手机是本地黑名单，可以使用该功能");
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Writes the status and every switch into the bundle under the keys that restoreState reads
     * back.
     */
    public void saveState(Bundle bundle) {
        bundle.putString("switcher_params_status", status.toString());
        bundle.putInt("switcher_params_spend_point_count", params.spendPointCount);
        bundle.putInt("switcher_params_binear_switcher", params.binearSwitcher);
        bundle.putInt("switcher_params_offers_switcher", params.offersSwitcher);
        bundle.putInt("switcher_params_push_switcher", params.pushSwitcher);
        bundle.putInt("switcher_params_level_limit", params.levelLimit);
        bundle.putBoolean("switcher_params_is_blacklist", params.isBlacklist);
    }

    public void restoreState(Bundle bundle) {
        // valueOf needs a stored status name, so the bundle must come from saveState.
        status = GettingStatus.valueOf(bundle.getString("switcher_params_status"));
        params.spendPointCount = bundle.getInt("switcher_params_spend_point_count");
        params.binearSwitcher = bundle.getInt("switcher_params_binear_switcher");
        params.offersSwitcher = bundle.getInt("switcher_params_offers_switcher");
        params.pushSwitcher = bundle.getInt("switcher_params_push_switcher");
        params.levelLimit = bundle.getInt("switcher_params_level_limit");
        params.isBlacklist = bundle.getBoolean("switcher_params_is_blacklist");
    }

    /**
     * commit writes synchronously, and the key matches the one hasPermission reads.
     */
    protected void markPermissionGranted(AdSlot adSlot) {

        prefs.edit().putBoolean(String.valueOf(adSlot.name) + adSlot.level, true).commit();
    }

    /**
     * Same rule as offers, applied to binearSwitcher.
     */
    public boolean isBinearEnabled() {
        return !params.isBlacklist && params.binearSwitcher == 1;
    }

    /**
     * Blocks when offers are off, or when the slot level is below the limit, with level -1 always
     * passing. With levelLimit 5, level 4 passes because 4+1 >= 5, while level 3 is blocked.
     */
    protected boolean shouldBlock(AdSlot adSlot) {
        if (!isOffersEnabled()) {
            AdBitmapHelper.logInfo(this, "流量交换开关没开");
            return true;
        }
        if (!((adSlot.level == -1) || (adSlot.level + 1 >= params.levelLimit))) {
            AdBitmapHelper.logInfo(this, "没有达到关数或者启动次数的限制");
            return true;
        }
        return false;
    }

    /**
     * Cost is spendPointCount times the slot's pointCount, or -1 when offers are off. For example,
     * 2 × 3 gives 6.
     */
    public int calcCost(AdSlot adSlot) {
        if (!isOffersEnabled()) {
            return -1;
        }
        return params.spendPointCount * adSlot.pointCount;
    }

    /**
     * GETTING matches neither branch, so a call made while a download is pending queues nothing.
     * HAVE_GOT only fires the callback again.
     */
    protected void requestConfig() {
        if (GettingStatus.NEVER_GOT == status || GettingStatus.GET_FAILED == status) {
            if (BlacklistChecker.isBlacklisted()) {
                AdBitmapHelper.logInfo(this, "本手机是本地黑名单，将不显示任何广告");
                MarkerFileHelper.ensureMarkerFile();
                // isBlacklist turns both offers and binear off, and applyRefresh counts this as
                // obtained without any download.
                this.params.isBlacklist = true;
                applyRefresh(true);
                return;
            }
            // The device is recorded before the network check, so it is added to the list even
            // when offline.
            BlacklistChecker.recordDevice();

            if (!isNetworkAvailable(context)) {
                AdBitmapHelper.logError(this, "手机网络没开");
                // Status stays unchanged and the callback is not fired, so a later call tries
                // again.
                return;
            }
            // Set before queueing so that repeated calls during the download are ignored.
            status = GettingStatus.GETTING;

            DownloadTask task = new DownloadTask();
            task.tag = "switcher_params";
            task.forceDownload = true;
            // The query values come from DeviceInfo, so they read as "null" unless DeviceInfo.init
            // ran first.
            task.url = "http://ads.example/adXml.mobi?appId=" + DeviceInfo.appId + "&marketId=" + DeviceInfo.marketId
                + "&mobileId=" + DeviceInfo.mobileId + "&version=" + DeviceInfo.appVersion;
            AdBitmapHelper.logInfo(this, "从服务器获取配置参数，网址如下：");
            AdBitmapHelper.logInfo(this, task.url);
            DownloadManager.getInstance().addTask(task, this);
        } else if (GettingStatus.HAVE_GOT == status) {
            applyRefresh(true);
        }
    }

    /**
     * Forces every switch on with a spend multiplier of 1 and marks the configuration obtained
     * without firing the callback; levelLimit is left as it was.
     */
    public void enableAll() {
        params.isBlacklist = false;
        params.binearSwitcher = 1;
        params.offersSwitcher = 1;
        params.pushSwitcher = 1;
        params.spendPointCount = 1;
        applyRefresh(false);
    }

    protected GettingStatus getStatus() {
        return status;
    }

    /**
     * Turns every switch off and sets the spend multiplier to -1. isBlacklist is cleared, so
     * availability follows the switch values alone.
     */
    public void disableAll() {
        params.isBlacklist = false;
        params.binearSwitcher = 0;
        params.offersSwitcher = 0;
        params.pushSwitcher = 0;
        params.spendPointCount = -1;
        applyRefresh(false);
    }
    
}
