/*
 * Runnable that lets a DownloadWorker run requestMd5 for one item and URL on another thread; all
 * three values are fixed at construction.
 */
package com.lanlaria.service;

import com.lanlaria.model.DownItem;

/**
 * 在后台获取服务端的md5
 */
final class Md5FetchTask implements Runnable {

    private final DownloadWorker worker;
    private final DownItem item;
    private final String url;

    Md5FetchTask(DownloadWorker worker, DownItem item, String url) {
        this.worker = worker;
        this.item = item;
        this.url = url;
    }

    @Override
    public void run() {
        worker.requestMd5(item, url);
    }
}
