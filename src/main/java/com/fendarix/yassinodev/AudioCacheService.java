/*
 * Runs an Android service that keeps a map of cached audio files keyed by source URI, and exposes
 * it through CacheStore by forwarding calls to the current map. Start commands are turned into
 * work for three helper services: FileDownloader, AudioCacheSaver and AudioCacheLoader. Their
 * replies come back as broadcasts to three receivers registered in onCreate, which update the map
 * and the saving and loading fields and re-broadcast results to clients. Switching cache files
 * goes through requestLoad: it queues the new name and saves the current map, and the saver's
 * receiver then starts the load. onDestroy starts a final save and drops the map.
 */
package com.fendarix.yassinodev;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A thin wrapper: the CacheStore reads and writes below forward to cache and return empty values
 * once cache is null.
 */
public class AudioCacheService extends Service implements CacheStore {

    String cacheFileName = ""; // empty filename forces initial Load in requestLoad()
    /**
     * The file waiting to be loaded once the current save replies; an empty value means nothing is
     * queued.
     */
    String queuedFile = "";

    /**
     * The live map. It is replaced wholesale when a load completes and set to null in onDestroy.
     */
    CacheStore cache = new AudioCacheMap();
    CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * savingFile/saving and loadingFile/loading name the save and the load in flight. The
     * receivers accept only replies naming these files and reset them to empty once they have
     * handled the reply.
     */
    String savingFile;
    boolean saving;
    String loadingFile;
    boolean loading;

    private final Handler handler = new Handler();


//---------------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        // Guards against a null or shared EMPTY map, so the listener below is never attached to
        // EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));

        // Register FileDownloader Receiver:
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audiocache.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.ERROR");
            // An intent that carries categories matches only a filter that lists each of them, so
            // replies tagged CATEGORY_DEFAULT still reach this receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        // Register AudioCacheSaver Receiver:
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audiocache.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audiocache.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state starts clear, so the first saveCache under any name is not
                // blocked by the duplicate check.
                saving = false;
                savingFile = "";
            }
        }
        // Register AudioCacheLoader Receiver:
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audiocache.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

//---------------------------------------------------------------------------------------------------

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33, registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app; older releases only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // Unregister Receiver:
        if (downloaderReceiver != null) {
            // The receivers are unregistered before anything else, so no helper reply is handled
            // while the service is being torn down.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile here means an earlier, unanswered save under the same name
            // cannot block the final save below.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // save cache:
        saveCache(cacheFileName);

        // clean up:
        if (cache != null) {
            // Detaches whichever listener the map holds: the ServiceCacheListener from onCreate,
            // or a LoadCacheListener after a load.
            cache.setListener(null);
        }
        // From here on the getters return their fallbacks, and download, deleteCachedFile,
        // saveCache, loadCache and cancelDownload do nothing.
        cache = null;
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

//---------------------------------------------------------------------------------------------------

    final void broadcastDownloading(String from, String to) {

        // Sent by FileDownloaderReceiver when a download has started, with the source URI and the
        // target path.
        Intent message = new Intent();
        message.setAction("com.example.audiocache.AudioCache.broadcast.DOWNLOADING");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.example.audiocache.extra.FROM_URI", from);
        message.putExtra("com.example.audiocache.extra.TO_PATH", to);
        sendBroadcast(message);
    }

//---------------------------------------------------------------------------------------------------

    final void broadcastDownloaded(String from, String to, boolean autoplay) {

        // Same extras as the downloading broadcast, plus the AUTOPLAY flag passed through from the
        // downloader's reply.
        Intent message = new Intent();
        message.setAction("com.example.audiocache.AudioCache.broadcast.DOWNLOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.example.audiocache.extra.FROM_URI", from);
        message.putExtra("com.example.audiocache.extra.TO_PATH", to);
        message.putExtra("com.example.audiocache.extra.AUTOPLAY", autoplay);
        sendBroadcast(message);
    }

//---------------------------------------------------------------------------------------------------

    // the given text is sent as the ERROR_MESSAGE extra
    final void broadcastFileError(String message) {

        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike broadcastErrorMessage, FILE carries no URI.
        intent.putExtra("com.example.audiocache.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.audiocache.extra.FILE", "");
        sendBroadcast(intent);
    }

//---------------------------------------------------------------------------------------------------

    final void broadcastError() {

        // A bare error: it has no ERROR_MESSAGE extra and an empty FILE, so it names neither the
        // item nor the cause. The saver and loader receivers use it, as does
        // FileDownloaderReceiver when an error arrives without a message.
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILE", "");
        sendBroadcast(intent);
    }

//---------------------------------------------------------------------------------------------------

    final void broadcastStatusChange(String uri, CacheState status) {

        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum constant's name, e.g. CacheState.READY becomes "READY".
        intent.putExtra("com.example.audiocache.extra.STATUS", status.name());
        intent.putExtra("com.example.audiocache.extra.FILE", uri);
        sendBroadcast(intent);
    }

//---------------------------------------------------------------------------------------------------

    final void broadcastDeleted(String from, String to) {

        // Carries the same FROM_URI/TO_PATH pair as the download broadcasts, here for a removed
        // cache file.
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FROM_URI", from);
        intent.putExtra("com.example.audiocache.extra.TO_PATH", to);
        sendBroadcast(intent);

    }

//---------------------------------------------------------------------------------------------------

    final void broadcastErrorMessage(String from, String message) {

        // An error tied to one item: FILE holds the source URI and ERROR_MESSAGE holds the text.
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.audiocache.extra.FILE", from);
        sendBroadcast(intent);
    }

//---------------------------------------------------------------------------------------------------

    final void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

//---------------------------------------------------------------------------------------------------

    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

//---------------------------------------------------------------------------------------------------

    final void broadcastCancelled(String filename) {

        // SAVED, LOADED and CANCELLED each carry only the cache file name, and CANCELLED is sent
        // for both saves and loads, so it does not say which one was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. Only SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE lead
        // to any work.
        String action = intent.getAction();

        if (action.equals("com.example.audiocache.AudioCache.action.START")) {
            // nothing to do here

        } else if (action.equals("com.example.audiocache.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            // A missing or empty FILENAME falls back to one fixed default name, and LOAD_CACHE
            // uses the same default.
            if (file == null || file.length() == 0) {
                // use default filename:
                file = "com.example.audiocache_cache.dat";
            }
            // Saves under the given name directly; unlike requestLoad, this leaves cacheFileName
            // and queuedFile as they are.
            saveCache(file);
        } else if (action.equals("com.example.audiocache.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            if (file == null || file.length() == 0) {
                // use default filename:
                file = "com.example.audiocache_cache.dat";
            }
            // Loads directly, bypassing requestLoad, so the current map is not saved before the
            // LOADED reply replaces it.
            loadCache(file);

        } else if (action.equals("com.example.audiocache.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.audiocache.AudioCache.action.DOWNLOAD")) {

            // download file to cache
            String what = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
            // Both flags default to false when the extra is missing.
            boolean overwrite = intent.getBooleanExtra("com.example.audiocache.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
            download(what, overwrite, autoplay);
        } else if (action.equals("com.example.audiocache.AudioCache.action.DELETE")) {
            // delete file from cache

            String what = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
            // DELETE needs only the source URI; the stored file path is looked up in the cache.
            deleteCachedFile(what);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

//---------------------------------------------------------------------------------------------------

        // called from onStartCommand()
        public final boolean download(String what, boolean overwrite, boolean autoplay) {

            // Returns true when the file is already present or a download has been handed to
            // FileDownloader. Returns false for a null or empty URI, a null cache, or no network.
            // True does not mean the download has finished; completion arrives later through
            // FileDownloaderReceiver.
            boolean result = false;

            if (cache != null && what != null && what.length() > 0) {
                do {
                    // check Cache if file was already downloaded:
                    if (!overwrite && cache.isCached(what)) {

                        // check if file really exists:
                        String path = cache.getFilePath(what);
                        File file = new File(path);
                        // A cached entry whose file is gone from disk falls through here and is
                        // downloaded again, as if it were new.
                        if (file.exists()) {
                            // already in cache - broadcast message:
                            cache.setItemStatus(what, CacheState.READY);
                            // Example: overwrite is false, and the URI is cached with its file
                            // present. The status becomes READY, ALREADY_IN_CACHE is sent with the
                            // stored path, and no download starts.
                            Intent intent = new Intent();
                            intent.setAction("com.example.audiocache.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.example.audiocache.extra.FROM_URI", what);
                            intent.putExtra("com.example.audiocache.extra.TO_PATH", path);
                            intent.putExtra("com.example.audiocache.extra.AUTOPLAY", autoplay);
                            sendBroadcast(intent);
                            result = true;
                            break;
                        }

                    }

                    // check network:
                    if (!NetworkChecker.isNetworkAvailable()) {
                        // With no network, the item's status is left as it was and false is
                        // returned.
                        break;
                    }
                    // Download file:
                    cache.setItemStatus(what, CacheState.QUEUED);

                    // ensure that cache dir exists:
                    File file = new File(cache.getCacheDirPath());
                    file.mkdirs(); // ignore if already exists
                    // start the download via Intent:
                    String filename = cache.getTempPath(what);
                    // The temp path is stored before the intent is built, and TO_PATH is then
                    // taken from getFilePath on the updated entry.
                    cache.setItemPath(what, filename); // put filename into table
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.audiocache.extra.FROM_URI", what);
                    intent.putExtra("com.example.audiocache.extra.TO_PATH", cache.getFilePath(what));
                    // The downloader is asked for audio, and text/html is passed in the list of
                    // MIME types to reject.
                    intent.putExtra("com.example.audiocache.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.audiocache.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.example.audiocache.extra.OVERWRITE", overwrite);
                    ArrayList<String> htmlTypes = new ArrayList<String>();
                    htmlTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.audiocache.extra.UNACCEPTABLE_MIME_TYPES", htmlTypes);

                    // The start is asynchronous. Progress comes back as the downloader broadcasts
                    // that FileDownloaderReceiver listens for.
                    startService(intent);

                    result = true;

                } while (false); // avoid 'goto'

            }// cache && what != empty

            return result;
        }// download


//---------------------------------------------------------------------------------------------------

    // called from onStartCommand()
    public final boolean deleteCachedFile(String from) {

        // Returns true whenever the URI is cached, even when the path is empty and nothing is
        // deleted, and before an asynchronous delete has finished. Returns false for an uncached,
        // null or empty URI, or a null cache.
        boolean result = false;

        if (cache != null && from != null && from.length() > 0) {
            do {
                // check Cache if file was downloaded:
                if (!cache.isCached(from)) {
                    // not in cache - nothing to delete
                    break;
                }

                result = true;

                // check if valid filepath:
                String filepath = cache.getFilePath(from);
                if (filepath == null || filepath.length() == 0) {
                    // path is corrupt, cannot delete
                    break;
                }

                // check if file really exists:
                File file = new File(filepath);
                if (file.exists()) {

                    //-- delete file (on a second thread):
                    DeleteFileCallback callback = new DeleteFileCallback(this, from, filepath);
                    // DeleteFileTask deletes the file off the calling thread, and
                    // DeleteFileCallback is given the service, the URI and the path for when the
                    // task ends.
                    new DeleteFileTask(callback).execute(filepath);

                } else {
                    // if file does not exist, reset File flag and status:
                    cache.setItemDownloaded(from, false);
                        cache.setItemStatus(from, CacheState.READY);
                }// if (file.exists())

            } while (false);
        }// cache && what != empty

        return result;

    }// deleteCachedFile

//---------------------------------------------------------------------------------------------------

    @Override
    public final void setListener(CacheListener listener) {
        // Stores the listener on the service only; the wrapped map keeps the listener it already
        // has.
        this.listener = listener;
    }

//---------------------------------------------------------------------------------------------------

        private void saveCache(String filename) {
            // Starts AudioCacheSaver with the whole map parcelled into the intent. A request for
            // the name already being saved is dropped until the saver's receiver clears
            // savingFile. A different name starts a second save at once, and savingFile then
            // tracks only the newest one.
            if (filename != null && filename.length() > 0) {
                if (cache != null && !filename.equals(savingFile)) {
                    Intent message = new Intent(this, AudioCacheSaver.class);
                    // The cast requires cache to be an AudioCacheMap, the type that onCreate
                    // creates and that the loader returns.
                    message.putExtra("com.example.audiocache.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    message.putExtra("com.example.audiocache.extra.FILENAME", filename);
                    saving = true;
                    savingFile = filename;
                    startService(message);
                }
            }
        }

//---------------------------------------------------------------------------------------------------

        final void loadCache(String filename) {
            // Starts AudioCacheLoader and records the file as loadingFile. The map itself is
            // replaced only when the LOADED reply arrives, so reads keep using the current map
            // until then. A repeat request for the file already loading is ignored.
            if (filename != null && filename.length() > 0) {
                if (cache != null &&!filename.equals(loadingFile)) {
                    Intent message = new Intent(this, AudioCacheLoader.class);
                    message.putExtra("com.example.audiocache.extra.FILENAME", filename);
                    loading = true;
                    loadingFile = filename;
                    startService(message);
                    // we are loading what was queued, so remove from queue:
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }
                }
            }
        }

//---------------------------------------------------------------------------------------------------

        public final void requestLoad(String filename) {
            // Example: cacheFileName is a.dat and b.dat is requested. b.dat is queued and a.dat is
            // saved, the saver's receiver then loads b.dat, and the loader's receiver sets
            // cacheFileName to b.dat. Requesting a.dat again instead just clears the queue.
            if (filename != null && filename.length() > 0) {

                if (cacheFileName == null || cacheFileName.length() == 0) {
                    // empty filename means: just started, so load as init ...
                    loadCache(filename);
                } else {
                    if (!filename.equals(cacheFileName)) {
                        // a new filename was requested,
                        // queue it and wait for save/load of current cache:
                        queuedFile = filename;
                        // The load waits for this save's reply, which the saver's receiver turns
                        // into loadCache(queuedFile) for any outcome. If a save of the same name
                        // is already running, no new save starts, and that save's reply releases
                        // the queue.
                        saveCache(cacheFileName);
                    } else {
                        // Requesting the current file drops any earlier queued switch.
                        queuedFile = "";
                    }
                }
            }
        }

//---------------------------------------------------------------------------------------------------

    @Override
    public final String getTempPath(String uri) {
        // Each getter below forwards to cache and falls back to an empty string, false,
        // CacheState.NONE or CacheItem.empty() once onDestroy has set cache to null.
        return cache != null? cache.getTempPath(uri): "";
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final void setItemProgress(String uri, int progress) {
        // Each setter below forwards to cache and is silently dropped while cache is null.
        if (cache != null) {
            cache.setItemProgress(uri, progress);
        }
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final void setItemProgressState(String uri, int increment, CacheState state) {
        if (cache != null) {
            cache.setItemProgressState(uri, increment, state);
        }
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final void setItemStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) {
            cache.setItemPath(uri, path);
        }
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setItemDownloaded(uri, downloaded);
        }
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final CacheItem getCacheItem(String uri) {
        return cache != null? cache.getCacheItem(uri): CacheItem.empty();
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final String getCacheDirPath() {
        return cache != null? cache.getCacheDirPath(): "";
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final boolean isCached(String uri) {
        return cache != null? cache.isCached(uri): false;
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final boolean hasItem(String uri) {
        return cache != null? cache.hasItem(uri): false;
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final CacheState getItemState(String uri) {
        return cache != null? cache.getItemState(uri): CacheState.NONE;
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final String getFilePath(String uri) {
        return cache != null? cache.getFilePath(uri): "";
    }

//---------------------------------------------------------------------------------------------------

    @Override
    public final String getFileName(String uri) {
        return cache != null? cache.getFileName(uri): "";
    }

//---------------------------------------------------------------------------------------------------

    public final void cancelDownload(String what) {


        // check if in main cache:
        //  - if not, item does not exists yet, so there is nothing to cancel
        if (cache != null && what != null && what.length() > 0) {

            // Only a running download is cancelled, by a CANCEL start command to FileDownloader.
            // The item's status changes only when a CANCELLED reply reaches
            // FileDownloaderReceiver. Items in any other state are left unchanged.
            CacheState state = cache.getItemState(what);
            if (state == CacheState.QUEUED) {
                // queued items are left as they are
            } else if (state == CacheState.DOWNLOADING) {
                // cancel running download
                Intent intent = new Intent("com.example.audiocache.FileDownloader.action.CANCEL");
                // setClass makes the action intent explicit, so it is delivered to FileDownloader.
                intent.setClass(this, FileDownloader.class);
                intent.putExtra("com.example.audiocache.extra.FROM_URI", what);
                startService(intent);
            }
        }

    }

//---------------------------------------------------------------------------------------------------
}// class AudioCacheService
