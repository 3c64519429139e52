/*
 * Statistics callbacks that trace a download's life. Each request route (main, backup, redirect)
 * reports its start and then success or failure, along with milestones from the first task event
 * to verification or stop. Failure callbacks for the routes carry no task. The app sets it through
 * DownBinder.setStatListener, and DownService keeps it in a volatile field for worker threads.
 */
package com.lanlaria.service;

import com.lanlaria.model.DownTask;

/**
 * 应用的下载统计监听，在下载线程中调用
 */
public interface DownloadStatListener {

    void onTaskAdded(DownTask task);

    void onDownloadBegin(DownTask task);

    void onMainRequestStart(DownTask task);

    void onMainRequestSuccess(DownTask task);

    void onMainRequestTimeout(DownTask task);

    void onMainRequestFailed();

    void onBackupRequestStart(DownTask task);

    void onBackupRequestSuccess(DownTask task);

    void onBackupRequestFailed();

    void onRedirectRequestStart(DownTask task);

    void onRedirectRequestSuccess(DownTask task);

    void onRedirectRequestFailed();

    void onDefaultHostReached(DownTask task);

    void onCacheCorrupted(DownTask task);

    void onDownloadFinished(DownTask task);

    void onVerifySuccess(DownTask task);

    void onDownloadStopped(DownTask task);
}
