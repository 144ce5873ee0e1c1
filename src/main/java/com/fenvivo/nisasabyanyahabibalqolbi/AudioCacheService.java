/*
 * Keeps an in-memory map of cached audio items and coordinates the background services that save
 * it to a file, load it from a file and download audio into it, passing their results on as
 * app-wide broadcasts. Clients either start it with action intents, which onStartCommand
 * dispatches, or bind to it and call the AudioCacheStore methods, which forward to the current
 * map. Three receivers registered in onCreate accept saver, loader and downloader replies, and
 * drop any reply whose file name differs from the one in flight. Switching cache files through
 * requestCache saves the loaded file first and holds the new name in pendingFileName until the
 * save reports back. Every status change in the map is rebroadcast and also passed to an optional
 * listener.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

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

public class AudioCacheService extends Service implements AudioCacheStore {

    private boolean saving;
    /**
     * Name of the save in flight; saver replies carrying any other name are ignored, and it is
     * reset to "" when a reply ends the save.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Name of the load in flight, matched against loader replies in the same way as
     * savingFileName.
     */
    private String loadingFileName;
    /**
     * File whose contents are currently in cache; stays empty until a load succeeds, and onDestroy
     * saves the map back to it.
     */
    private String loadedFileName = "";
    // File to load once the current save has finished.
    private String pendingFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Replaced as a whole when a load completes and set to null in onDestroy, so every method that
     * forwards to it checks for null first.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Optional outside listener; it receives each status change after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private AudioCacheStore.CacheListener listener;
    private final Handler handler = new Handler();

    /**
     * From API 33 on, a receiver registered at runtime must state whether it is exported;
     * RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from inside the app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Hands the whole current map and the target name to the AudioCacheSaver service; the outcome
     * comes back through AudioCacheSaverReceiver. Nothing happens for an empty name, a null map,
     * or a save to the same name that is already running.
     */
    private void saveCache(String fileName) {
        if (fileName == null || !(fileName.length() > 0)) return;
        if (cache == null) return;
        // For example, two SAVE_CACHE requests for "a.dat" that arrive before the first save
        // replies start only one saver.
        if (fileName.equals(savingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        startService(intent);
    }

    /**
     * Handles saver replies. Each of SAVED, CANCELLED and ERROR ends the current save and then
     * starts any load that requestCache queued; only SAVED is re-sent under the AudioCache action,
     * while the other two use the shared helpers.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME");
                // A reply with no name or another name belongs to a save that was replaced, so it
                // must not clear the state of the current one.
                if ((fileName == null) || !fileName.equals(savingFileName)) return;
                intent = new Intent();
                intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME", fileName);
                sendBroadcast(intent);
                saving = false;
                savingFileName = "";
                if (pendingFileName == null) return;
                if (!(pendingFileName.length() > 0)) return;
                // The queued load starts only after the previous cache's save has reported back,
                // so saving and replacing the map never overlap; for example, with "a.dat" loaded,
                // requestCache("b.dat") saves a.dat and loads b.dat on this reply.
                loadCache(pendingFileName);
                pendingFileName = "";
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME");
                if ((fileName == null) || !fileName.equals(savingFileName)) return;
                broadcastCancelled(fileName);
                saving = false;
                savingFileName = "";
                if (pendingFileName == null) return;
                if (!(pendingFileName.length() > 0)) return;
                loadCache(pendingFileName);
                pendingFileName = "";
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME");
                if ((fileName == null) || !fileName.equals(savingFileName)) return;
                broadcastError();
                saving = false;
                savingFileName = "";
                if (pendingFileName == null) return;
                if (!(pendingFileName.length() > 0)) return;
                loadCache(pendingFileName);
                pendingFileName = "";
            }
        }
    }

    /**
     * Handles loader replies. LOADED replaces the map and announces the new file; CANCELLED and
     * ERROR only end the load and leave the previous map in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME");
                if ((fileName == null) || !fileName.equals(loadingFileName)) return;
                loadedFileName = fileName;
                // The previous map is dropped here without being saved; when requestCache drives
                // the switch, the save has already finished before this load was started.
                cache = (AudioCacheMap)intent.getParcelableExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUDIO_CACHE");
                // The pending request was for the cache that has just been loaded.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
                // The map received from the loader replaces the one that had the forwarding
                // listener attached, so the same status forwarding as in onCreate is attached
                // again.
                cache.setListener(new CacheListener() {
                    @Override
                    public void onStatusChanged(String fileName, CacheItem.CacheState status) {
                        broadcastStatus(fileName, status);
                        if (listener != null) listener.onStatusChanged(fileName, status);
                    }
                });
                Intent newIntent = new Intent();
                newIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME", fileName);
                sendBroadcast(newIntent);
                loading = false;
                loadingFileName = "";
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME");
                if ((fileName == null) || !fileName.equals(loadingFileName)) return;
                broadcastCancelled(fileName);
                loading = false;
                loadingFileName = "";
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME");
                if ((fileName == null) || !fileName.equals(loadingFileName)) return;
                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Turns FileDownloader progress broadcasts into cache item states and re-sends them as
     * AudioCache broadcasts. Events for empty URIs, or for URIs with no item in the map, are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String FromUri, toPath, errorMessage;
            if ("com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                FromUri = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI");
                if ((FromUri == null) || !(FromUri.length() > 0)) {
                    return;
                }
                if (!cache.hasItem(FromUri)) return;
                toPath = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TO_PATH");
                // setStatus also fires the map listener, so a STATUS_CHANGE broadcast goes out in
                // addition to the DOWNLOADING broadcast below.
                cache.setStatus(FromUri, CacheItem.CacheState.DOWNLOADING);
                intent = new Intent();
                intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", FromUri);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TO_PATH", toPath);
                sendBroadcast(intent);
            }
            if ("com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                FromUri = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI");
                if ((FromUri == null) || !(FromUri.length() > 0)) {
                    return;
                }
                if (!cache.hasItem(FromUri)) return;
                toPath = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TO_PATH");
                // The item is marked as cached first and then set to DOWNLOADED. The autoplay flag
                // from the original download request is passed on, so receivers of DOWNLOADED know
                // whether to start playback.
                cache.setCached(FromUri, true);
                cache.setStatus(FromUri, CacheItem.CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", false);
                intent = new Intent();
                intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.DOWNLOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", FromUri);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TO_PATH", toPath);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                FromUri = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI");
                if ((FromUri == null) || !(FromUri.length() > 0)) {
                    return;
                }
                if (!cache.hasItem(FromUri)) return;
                cache.setStatus(FromUri, CacheItem.CacheState.CANCELLED);
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.broadcast.ERROR".equals(action)) {
                FromUri = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI");
                if ((FromUri == null) || !(FromUri.length() > 0)) {
                    return;
                }
                if (!cache.hasItem(FromUri)) return;
                // With a message, an ERROR broadcast carries the text in the FILE extra; without
                // one, the generic broadcastError is sent with an empty FILE.
                cache.setStatus(FromUri, CacheItem.CacheState.ERROR);
                errorMessage = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.ERROR_MESSAGE");
                if ((errorMessage == null) || !(errorMessage.length() > 0)) {
                    broadcastError();
                    return;
                }
                intent = new Intent();
                intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.ERROR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILE", errorMessage);
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // CacheItem.empty() is returned when no map exists, that is after onDestroy.
        if (cache != null) return cache.getCacheItem(key);
        return CacheItem.empty();
    }

    /**
     * Generic error broadcast with an empty FILE extra, used when there is no more specific
     * message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder wrapping this service, so they can call its AudioCacheStore
        // methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Makes sure the service owns a usable map, attaches the status forwarding, and registers each
     * receiver only when its field is null, so no receiver is registered twice.
     */
    @Override
    public void onCreate() {
        // A null map or the shared EMPTY instance is replaced, so status changes are always made
        // on this service's own map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) cache = new AudioCacheMap();
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.CacheState state) {
                broadcastStatus(fileName, state);
                if (listener != null) listener.onStatusChanged(fileName, state);
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Unregisters the receivers first and then starts a final save of the map to loadedFileName;
     * no saver reply will be received for it. If no cache was ever loaded, loadedFileName is empty
     * and saveCache does nothing.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFileName is cleared before the final saveCache, so the same-name check there
            // cannot block that save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        saveCache(loadedFileName);
        if (cache != null) cache.setListener(null);
        // From here on, every AudioCacheStore method returns its empty or neutral default.
        cache = null;
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE use a fixed default file name
     * when none is given, and START_NOT_STICKY means the system does not recreate the service just
     * to deliver these commands again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String uri;
        if (action.equals("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.START")) {
            // Nothing to do beyond starting the service.
        } else if (action.equals("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.SAVE_CACHE")) {
            uri = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME");
            // For example, a SAVE_CACHE intent with no FILENAME extra saves to
            // "com.fenvivo.nisasabyanyahabibalqolbi_cache.dat".
            saveCache((uri == null) || (uri.length() == 0) ? "com.fenvivo.nisasabyanyahabibalqolbi_cache.dat" : uri);
        } else if (action.equals("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.LOAD_CACHE")) {
            uri = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME");
            loadCache((uri == null) || (uri.length() == 0) ? "com.fenvivo.nisasabyanyahabibalqolbi_cache.dat" : uri);
        } else if (action.equals("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD")) {
            downloadAudio(
                    intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", false));
        } else if (action.equals("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DELETE")) {
            deleteAudio(
                intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Asks the AudioCacheLoader service to read the file; the reply arrives through
     * AudioCacheLoaderReceiver. Nothing happens for an empty name, a null map, or a load of the
     * same name that is already running. loadedFileName changes only when LOADED arrives.
     */
    final void loadCache(String fileName) {
        if (fileName == null || !(fileName.length() > 0)) return;
        if (cache == null) return;
        if (fileName.equals(loadingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(intent);
        // A direct LOAD_CACHE for the queued name also clears the queue, so the later save reply
        // does not start the same load a second time.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Returns true when the file is already on disk or a download was started, and false for a
     * null map, an empty URI or caching that is turned off.
     */
    public final boolean downloadAudio(String uri, boolean overwrite, boolean autoplay) {
        if (!(cache != null) || !(uri != null) || !(uri.length() > 0)) return false;
        String filePath;

        // filePath is assigned only when the item is marked cached; the file must then exist too.
        // Passing overwrite true skips this whole check.
        if (!overwrite && (cache.isCached(uri)) &&
           (new File(filePath = cache.getFilePath(uri))).exists()) {
            // The item goes back to READY, and ALREADY_IN_CACHE carries the path and autoplay flag
            // so a receiver can play the file at once.
            cache.setStatus(uri, CacheItem.CacheState.READY);
            Intent intent = new Intent();
            intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", uri);
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TO_PATH", filePath);
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", autoplay);
            sendBroadcast(intent);
            return true;
        }
        if (CachePrefs.isCacheEnabled()) {
            // The item is set to QUEUED, the cache directory is created if needed, and a fresh
            // path is recorded before FileDownloader is started with that path as its target.
            cache.setStatus(uri, CacheItem.CacheState.QUEUED);
            (new File(cache.getCacheDirectory())).mkdirs();
            cache.setFilePath(uri, cache.createFilePath(uri));
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", uri);
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TO_PATH", cache.getFilePath(uri));
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", autoplay);
            // The downloader is always told not to overwrite; the caller's overwrite flag only
            // decides whether the cached-file check above is skipped.
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra(
                    "com.fenvivo.nisasabyanyahabibalqolbi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Three cases. With nothing loaded, the file is loaded at once. With "a.dat" loaded and
     * "b.dat" requested, b is queued and a is saved, and the saver reply then loads b. Requesting
     * the loaded file just clears the queue. fileName must not be null.
     */
    public final void requestCache(String fileName) {
        if (!(fileName.length() > 0)) return;
        if ((loadedFileName == null) || (loadedFileName.length() == 0)) {
            loadCache(fileName);
        } else if (!fileName.equals(loadedFileName)) {
            pendingFileName = fileName;
            saveCache(loadedFileName);
        } else {
            pendingFileName = "";
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    /**
     * A CANCEL request reaches FileDownloader only for an item that is currently DOWNLOADING;
     * queued, finished or unknown items are left alone. Any resulting CANCELLED status comes back
     * through FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (!(cache != null)) return;
        if (uri == null) return;
        if (!(uri.length() > 0)) return;
        CacheItem.CacheState status = cache.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED) return;
        if (status != CacheItem.CacheState.DOWNLOADING) return;
        Intent intent;
        intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", uri);
        startService(intent);
    }

    /**
     * Returns false if the map is null, the URI is empty, caching is turned off or the item is not
     * cached; otherwise it returns true even when nothing was deleted. A missing file only resets
     * the item right away, while an existing file is deleted by FileDeleteTask and the callback
     * reports DELETED or ERROR.
     */
    public final boolean deleteAudio(String uri) {
        String filePath;
        if (!(cache != null) || !(uri != null) || !(uri.length() > 0) || !CachePrefs.isCacheEnabled() ||
                !cache.isCached(uri)) {
            return false;
        }
        filePath = cache.getFilePath(uri);
        // An empty recorded path returns true and leaves the item as it is.
        if ((filePath == null) || !(filePath.length() > 0)) {
            return true;
        }
        if (!(new File(filePath)).exists()) {
            cache.setCached(uri, false);
            cache.setStatus(uri, CacheItem.CacheState.READY);
            return true;
        }
        // Final copies let the anonymous callback capture the path and the URI.
        final String filePath2 = filePath;
        final String uri2 = uri;
        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean status) {
                Intent intent;
                if (status) {
                    // The service's own setters are used because they check for a null map, and
                    // the service may have been destroyed by the time the delete finishes.
                    AudioCacheService.this.setCached(uri2, false);
                    AudioCacheService.this.setStatus(uri2, CacheItem.CacheState.READY);
                    intent = new Intent();
                    intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", uri2);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TO_PATH", filePath2);
                } else {
                    // On failure, the formatted message goes in ERROR_MESSAGE and the URI in FILE,
                    // unlike the downloader error path, where FILE holds the message.
                    String strMessage = getString(R.string.unable_to_delete_file, filePath2);
                    intent = new Intent();
                    intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.ERROR_MESSAGE", strMessage);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILE", uri2);
                }
                sendBroadcast(intent);
            }
        })).execute(filePath);
        return true;
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Only one listener is kept: a new call replaces the previous one, and null turns
        // forwarding off.
        this.listener = listener;
    }

    @Override
    public final String getCacheDirectory() {
        // Like the other forwarding methods below, this returns a neutral value (an empty string,
        // false, NONE or no action) when the map is null.
        if (cache != null) return cache.getCacheDirectory();
        return "";
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        if (cache != null) cache.setProgress(fileName, progress);
    }

    @Override
    public final void setProgressWithStatus(String fileName, int progress, CacheItem.CacheState status) {
        if (cache != null) cache.setProgressWithStatus(fileName, progress, status);
    }

    @Override
    public final void setStatus(String fileName, CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(fileName, status);
    }

    @Override
    public final void setFilePath(String fileName, String filePath) {
        if (cache != null) cache.setFilePath(fileName, filePath);
    }

    @Override
    public final void setCached(String fileName, boolean cached) {
        if (cache != null) cache.setCached(fileName, cached);
    }

    /**
     * The status is sent as its enum constant name, so receivers have to compare strings or use
     * CacheState.valueOf.
     */
    final void broadcastStatus(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.STATUS", status.name());
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fileName) {
        if (cache != null) return cache.hasItem(fileName);
        return false;
    }

    @Override
    public final boolean isCached(String fileName) {
        if (cache != null) return cache.isCached(fileName);
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        if (cache != null) return cache.getStatus(key);
        // NONE stands for "unknown" whenever the service has no map.
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String key) {
        if (cache != null) return cache.getFilePath(key);
        return "";
    }

    @Override
    public final String getSourceUrl(String fileName) {
        if (cache != null) return cache.getSourceUrl(fileName);
        return "";
    }

    @Override
    public final String createFilePath(String fileName) {
        if (cache != null) return cache.createFilePath(fileName);
        return "";
    }
}
