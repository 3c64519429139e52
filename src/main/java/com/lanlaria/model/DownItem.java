/*
 * Mutable record of one file download. DownService builds it from the start intent's extras and
 * sets status from the stored state. It uses id as the key for its task map and for DownloadDb
 * rows. The other fields, such as url, file, the md5 values, sizes and error type, are set later
 * through setters and read back by listeners.
 */
package com.lanlaria.model;

import java.io.File;

/**
 * 下载元素
 */
public class DownItem {

    private String id;
    private String appId;
    private String url;
    private String saveDir;
    private String fileName;
    private String mirrorName;
    private String backupUrl;
    /** 0：新的下载，其他：下载记录中已有，继续下载 */
    private int status;
    private int speed;
    /**
     * fileSize is an int while downloadedSize is a long, so only downloadedSize can hold sizes
     * past Integer.MAX_VALUE, about 2 GiB.
     */
    private int fileSize;
    private long downloadedSize;
    private File file;
    /** 1：资源不存在，2：md5验证失败，4：后缀不匹配 */
    private int errorType;
    private int completed;
    private String fileMd5;
    private String serverMd5;

    public DownItem(String id, String appId, String url, String saveDir, String fileName) {
        this.id = id;
        this.appId = appId;
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * @return 文件名的后缀，如".apk"，没有时为""
     */
    public String getExtension() {
        // lastIndexOf takes the final dot: demo.apk gives .apk, a.tar.gz gives .gz, and README
        // gives an empty string. fileName must not be null.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot);
    }

    public String getMirrorName() {
        return mirrorName;
    }

    public void setMirrorName(String mirrorName) {
        this.mirrorName = mirrorName;
    }

    public String getBackupUrl() {
        return backupUrl;
    }

    public void setBackupUrl(String backupUrl) {
        this.backupUrl = backupUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setServerMd5(String serverMd5) {
        this.serverMd5 = serverMd5;
    }
}
