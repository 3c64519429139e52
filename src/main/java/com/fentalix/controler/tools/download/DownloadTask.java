/*
 * Describes one DownloadManager request; forceDownload turns HTTP caching off.
 */
package com.fentalix.controler.tools.download;

/**
 * 下载任务
 */
public class DownloadTask {
    public String tag;
    public String url;
    /** 不使用缓存，强制从服务器下载 */
    public boolean forceDownload;
}
