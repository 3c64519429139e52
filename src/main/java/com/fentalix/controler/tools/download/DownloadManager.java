/*
 * Runs HTTP GET downloads one at a time on a single background thread and reports each through a
 * DownloadListener. Tasks run in the order addTask receives them. The listener gets the response
 * stream only while onDownloadFinished runs; after that the stream is closed and the connection
 * dropped.
 */
package com.fentalix.controler.tools.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程中依次执行下载任务
 */
public final class DownloadManager {

    public static final int STATE_SUCCESS = 0;
    public static final int STATE_FAILED = 1;

    /**
     * Created lazily under the class lock in getInstance, so all callers share one executor and
     * its queue.
     */
    private static DownloadManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private DownloadManager() {}

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void addTask(final DownloadTask task, final DownloadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task, listener);
            }
        });
    }

    private void download(DownloadTask task, DownloadListener listener) {
        listener.onDownloadStart(task);
        int code = -1;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            // When forceDownload is true, caches are turned off so the response comes from the
            // server.
            conn.setUseCaches(!task.forceDownload);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // code stays -1 when connecting fails before any status is read.
            code = conn.getResponseCode();
            // Only 200 counts as success; any other status, such as 404, falls through to the
            // error path.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                try {
                    listener.onDownloadFinished(STATE_SUCCESS, task, in);
                } finally {
                    in.close();
                }
                // Returning here skips the error callbacks; the finally blocks still close the
                // stream and disconnect.
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached on a non-200 status or an IOException; the error callback always comes before
        // the failed finish.
        listener.onDownloadError(task, code);
        listener.onDownloadFinished(STATE_FAILED, task, null);
    }
}
