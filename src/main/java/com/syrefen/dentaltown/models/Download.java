/*
 * Plain data holder for one stored download: a row id, the source URL, a title, a file name and a
 * separate downloadId. Each field has a getter and a setter with no checks, so unset fields stay
 * null or 0.
 */
package com.syrefen.dentaltown.models;

/**
 * A podcast download handed to the system DownloadManager, as kept in the downloads table.
 */
public class Download {

    private long id;
    private String url;
    private String title;
    private String filename;
    /**
     * Kept apart from id; both longs stay 0 until set.
     */
    private long downloadId;

    public Download() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }
}
