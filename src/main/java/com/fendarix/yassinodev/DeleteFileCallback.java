package com.fendarix.yassinodev;

/**
 * Told by DeleteFileTask whether the cached file of one URI was deleted.
 */
public class DeleteFileCallback {
    private final AudioCacheService service;
    private final String from;
    private final String filepath;

    public DeleteFileCallback(AudioCacheService service, String from, String filepath) {
        this.service = service;
        this.from = from;
        this.filepath = filepath;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            // reset File flag and status, as for a file that no longer exists:
            service.setItemDownloaded(from, false);
            service.setItemStatus(from, CacheState.READY);
            service.broadcastDeleted(from, filepath);
        } else {
            service.broadcastErrorMessage(from, service.getString(R.string.error_delete_file));
        }
    }
}
