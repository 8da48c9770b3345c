package com.fendarix.yassinodev;

/**
 * One running download of FileDownloader: HttpHelper reports its progress here and stops when
 * cancelled is set.
 */
public class DownloadTask {
    volatile boolean cancelled;
    private final FileDownloader downloader;
    private final String spec;

    public DownloadTask(FileDownloader downloader, String spec) {
        this.downloader = downloader;
        this.spec = spec;
    }

    void publishProgress(long bytes, long total) {
        downloader.broadcastProgress(spec, bytes, total);
    }
}
