/*
 * Per-thread state of a segmented download: the downloader running the segment, how many errors it
 * has had, and how far it has got. It is a plain holder; download code reads and updates it
 * through the setters.
 */
package com.lanlaria.model;

import com.lanlaria.util.SegmentDownloader;

/**
 * 一个下载线程的记录
 */
public class DownSegment {

    /**
     * Fixed at construction, with no getter.
     */
    private final int index;
    private int errorCount;
    private SegmentDownloader downloader;
    /** 上次速度检测时的位置 */
    private long checkpoint;
    private long currentSize;
    /** 距上次速度检测的秒数 */
    private int seconds;

    public DownSegment(int index, int errorCount, SegmentDownloader downloader) {
        this.index = index;
        // The caller supplies the starting count, so a record need not begin at zero.
        this.errorCount = errorCount;
        this.downloader = downloader;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public SegmentDownloader getDownloader() {
        return downloader;
    }

    /**
     * The downloader can be swapped while the index and the counters stay in place.
     */
    public void setDownloader(SegmentDownloader downloader) {
        this.downloader = downloader;
    }

    public long getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(long checkpoint) {
        this.checkpoint = checkpoint;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }
}
