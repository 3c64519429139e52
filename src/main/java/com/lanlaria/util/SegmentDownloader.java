package com.lanlaria.util;

import com.lanlaria.model.DownItem;
import com.lanlaria.service.DownService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载一段数据的线程：从startPosition到endPosition，写到文件的对应位置，并记录下载到的位置
 */
public class SegmentDownloader implements Runnable {

    private final DownService service;
    private final DownItem item;
    private final int index;
    private final URL url;
    private final File file;
    private final long startPosition;
    private final long endPosition;
    private volatile long currentPosition;
    private volatile boolean finished;
    private volatile boolean paused;
    private volatile boolean cancelled;

    public SegmentDownloader(DownService service, DownItem item, int index, URL url, File file,
            long startPosition, long endPosition, long currentPosition) {
        this.service = service;
        this.item = item;
        this.index = index;
        this.url = url;
        this.file = file;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.currentPosition = currentPosition;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = NetUtils.openConnection(url.toString());
            conn.setRequestProperty("Range", "bytes=" + currentPosition + "-" + endPosition);
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException(index + " 号线程，服务器不支持分段下载，返回状态码：" + responseCode);
            }
            InputStream in = conn.getInputStream();
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            try {
                out.seek(currentPosition);
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    currentPosition += n;
                    service.downloadDb.savePosition(item.getId(), index, currentPosition);
                }
            } finally {
                out.close();
                in.close();
            }
            if (currentPosition >= endPosition) {
                finished = true;
            } else if (!cancelled) {
                throw new IOException(index + " 号线程，数据没有下载完就断开了");
            }
        } catch (IOException e) {
            service.logException(e);
            paused = true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public int getIndex() {
        return index;
    }

    public URL getUrl() {
        return url;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
