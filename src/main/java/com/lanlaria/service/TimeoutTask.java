/*
 * One-shot timer check: when it fires while the worker's connection is still null, it logs a
 * timeout for that task's index. Either way it cancels the whole Timer, dropping any other tasks
 * scheduled on it.
 */
package com.lanlaria.service;

import com.lanlaria.model.DownTask;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 下载请求计时：到时仍没有连接则记录超时
 */
final class TimeoutTask extends TimerTask {

    private final DownloadWorker worker;
    private final DownTask task;
    private final Timer timer;

    TimeoutTask(DownloadWorker worker, DownTask task, Timer timer) {
        this.worker = worker;
        this.task = task;
        this.timer = timer;
    }

    @Override
    public void run() {
        if (worker.connection == null) {
            worker.service.log(task.getIndex() + " 号下载空间，请求下载地址超时");
        }
        timer.cancel();
    }
}
