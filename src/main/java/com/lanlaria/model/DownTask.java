/*
 * Pairs a DownItem with run flags for one download. Every field except index is volatile, because
 * DownService sets stopped from its start-command thread while downloads run on its executor
 * threads.
 */
package com.lanlaria.model;

/**
 * 下载空间：一个下载元素及其运行状态
 */
public class DownTask {

    private final int index;
    private volatile DownItem item;
    private volatile boolean stopped;
    private volatile boolean running;
    private volatile boolean failed;
    private volatile int status;

    /**
     * DownService passes the number of tasks it already holds as the index, so its first task gets
     * 0.
     */
    public DownTask(int index, DownItem item) {
        this.index = index;
        this.item = item;
    }

    public int getIndex() {
        return index;
    }

    public DownItem getItem() {
        return item;
    }

    public void setItem(DownItem item) {
        this.item = item;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
