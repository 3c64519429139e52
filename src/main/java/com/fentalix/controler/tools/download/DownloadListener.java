/*
 * Callbacks that DownloadManager makes on its single worker thread: start first, then either a
 * successful finish with the stream, which is closed once that call returns, or an error followed
 * by a failed finish.
 */
package com.fentalix.controler.tools.download;

import java.io.InputStream;

/**
 * 下载监听
 */
public interface DownloadListener {

    void onDownloadStart(DownloadTask asyncTask);

    /**
     * @param state 0：成功，bis为下载的数据；其他：失败，bis为null
     */
    void onDownloadFinished(int state, DownloadTask asyncTask, InputStream bis);

    /**
     * @param error 服务器返回的状态码，没有返回时为-1
     */
    void onDownloadError(DownloadTask asyncTask, int error);
}
