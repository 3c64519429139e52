/*
 * Android service that starts and stops file downloads from intents. Each start intent becomes a
 * DownItem and a DownTask, recorded by id and run by a DownloadWorker on a cached thread pool, so
 * several downloads can run at once. Workers reach shared state through the public fields: the
 * mirror host list, the DownloadDb resume records, and the listeners the app sets through the
 * binder from onBind.
 */
package com.lanlaria.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lanlaria.model.DownItem;
import com.lanlaria.model.DownTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载服务：启动的Intent带下载元素，ACTION_STOP的Intent停止该id的下载
 */
public class DownService extends Service {

    public static final String ACTION_STOP = "com.lanlaria.service.STOP";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_SAVE_DIR = "saveDir";
    public static final String EXTRA_FILE_NAME = "fileName";
    public static final String EXTRA_MIRROR_NAME = "mirrorName";
    public static final String EXTRA_BACKUP_URL = "backupUrl";

    private static final String TAG = "DownService";

    /** 镜像主机，路径都相同 */
    public final String[] hostAddresses = {"http://mirror1.example", "http://mirror2.example", "http://mirror3.example"};
    public final String defaultHost = hostAddresses[0];
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public DownloadDb downloadDb;
    /**
     * Volatile because the binder sets listeners on the caller's thread while workers read them on
     * pool threads; each stays null until set.
     */
    public volatile DownloadListener downloadListener;
    public volatile DownloadStatListener statListener;
    /**
     * Touched only from onStartCommand. A second start with the same id replaces the earlier
     * entry, and this code never removes entries.
     */
    private final Map<String, DownTask> tasks = new HashMap<String, DownTask>();

    /**
     * 应用通过它设置监听
     */
    public class DownBinder extends Binder {

        public void setDownloadListener(DownloadListener listener) {
            downloadListener = listener;
        }

        public void setStatListener(DownloadStatListener listener) {
            statListener = listener;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The database helper exists before any onStartCommand, because Android calls onCreate
        // first.
        downloadDb = new DownloadDb(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but they all write the same service fields.
        return new DownBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra(EXTRA_ID);
        // A stop for an unknown id does nothing; a known task only gets its stopped flag set.
        if (ACTION_STOP.equals(intent.getAction())) {
            DownTask task = tasks.get(id);
            if (task != null) {
                task.setStopped(true);
            }
            return START_NOT_STICKY;
        }
        DownItem item = new DownItem(id, intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_URL),
            intent.getStringExtra(EXTRA_SAVE_DIR), intent.getStringExtra(EXTRA_FILE_NAME));
        // 0 means no stored record, 1 a partial download and 2 a finished one, as
        // DownloadDb.getState reports.
        item.setStatus(downloadDb.getState(id));
        DownTask task = new DownTask(tasks.size(), item);
        tasks.put(id, task);
        String mirrorName = intent.getStringExtra(EXTRA_MIRROR_NAME);
        String backupUrl = intent.getStringExtra(EXTRA_BACKUP_URL);
        // The backup route is used only when both the mirror name and the backup URL are given.
        if (mirrorName != null && backupUrl != null) {
            executor.execute(new DownloadWorker(this, task, mirrorName, backupUrl));
        } else {
            executor.execute(new DownloadWorker(this, task));
        }
        // Not sticky, so Android does not restart a killed service with a null intent; the null
        // check above still handles one.
        return START_NOT_STICKY;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void logException(Exception e) {
        // String.valueOf logs a null message as the text null.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /**
     * @return 是否为本服务下载的文件类型（.apk）
     */
    public boolean checkSuffix(String path) {
        // Case-sensitive: demo.apk passes, while DEMO.APK and null do not.
        return path != null && path.endsWith(".apk");
    }
}
