/*
 * Progress and outcome callbacks for DownService downloads, made on worker threads, so
 * implementations must hand results to the UI or the caller themselves.
 */
package com.lanlaria.service;

import com.lanlaria.model.DownItem;
import com.lanlaria.model.DownTask;

/**
 * 应用的下载监听，在下载线程中调用
 */
public interface DownloadListener {

    void onTaskResumed(DownTask task);

    /**
     * @param state 7：已停止
     */
    void onStateChanged(DownTask task, int state);

    void onProgress(DownItem item, int speed, int downloadedSize, int fileSize);

    void onVerifying(DownItem item);

    void onComplete(DownItem item);

    /**
     * @param errorType 见DownItem.getErrorType()
     */
    void onError(DownItem item, int errorType);
}
