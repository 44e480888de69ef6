/*
 * Runs as an Android service that holds the cache map of downloaded audio for the currently
 * selected cache file. It hands the actual work to other services (a loader, a saver, a file
 * downloader and an updater) by starting them with intents. Four inner receivers pick up their
 * local broadcasts and re-broadcast the outcomes as this service's own actions. Shared state
 * includes the current cacheMap, a static filename-to-map registry that passes maps to the saver
 * and picks up loaded maps, single-flight guards for saving and loading, and a pending set and
 * counter that keep the download notification in the foreground. onCreate must run first, because
 * it sets broadcastManager and registers the receivers that everything else depends on.
 */
package com.dalvovik.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Registry of cache maps keyed by cache filename, shared by every instance because it is
     * static. putCacheMap creates it on first use as a ConcurrentHashMap. startSaver publishes a
     * map here before starting the saver, and the LOADED handlers look up the loaded map here by
     * filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate; every send helper and listener broadcasts through it, so none of them
     * can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private CacheCallbacks.StatusListener externalListener;
    /**
     * Attached to whichever map is current, so every status change of an entry passes through
     * here. Stamping lastChangeTime makes hasChanged true, which is what lets a later
     * saveIfChanged actually write the map. The STATUS_CHANGE broadcast carries the enum name, not
     * the enum, so receivers compare strings.
     */
    private StatusListener statusListener = (filename,status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.dalvovik.acc.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvovik.acc.extra.STATUS",status.name());
        intent.putExtra("com.dalvovik.acc.extra.FILE",filename);
        broadcastManager.sendBroadcast(intent);

        //Notify the external listener too
        if(externalListener != null) externalListener.onStatusChange(filename,status);
    };

    /**
     * Given to every map this service creates or adopts, so deletions the map performs itself are
     * reported as a DELETED broadcast on success, or an ERROR broadcast whose localized message
     * includes the path on failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (filename,path,result) -> {
        if(result){
            sendDeleted(filename,path);
        }else{
            sendErrorMessage(filename,getString(R.string.unable_to_delete_file,path));
        }
    };

    /**
     * A null or empty filename is ignored entirely. A null map removes the entry instead of
     * storing null; for example, putCacheMap("a", null) drops "a" from the registry.
     */
    public static void putCacheMap(String filename, AudioCacheMap map){
        if(filename != null && filename.length()>0) {
            if(cacheMaps==null) cacheMaps = new ConcurrentHashMap<>();
            if(map != null){
                cacheMaps.put(filename,map);
            }else{
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has ever been registered, or when
     * nothing is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename){
        if(filename!=null && filename.length()>0){
            if(cacheMaps != null){
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Built at construction with only the delete callback; the status listener is attached in
     * onCreate or when a map becomes current.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Empty means no cache file has been selected yet; selectFile treats that case as "adopt and
     * merge".
     */
    private String currentFilename = "";
    /**
     * Name of a cache file whose load waits for the running save to finish; the saver receiver
     * starts it and clears it, and loadFile clears it when that name starts loading.
     */
    private String pendingFilename = "";
    /**
     * Name of the cache file whose save is in flight, or "" when idle; startSaver refuses to start
     * a second save for the same name until a saver broadcast clears it.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is in flight, or "" when idle; loadFile skips a repeat
     * request for the same name, and the loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * Both times are in milliseconds. A change after the last confirmed save means there are
     * unsaved edits; for example, a change at 1000 and a save at 900 gives hasChanged true.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Starts a save of the current map under the current filename only when edits are unsaved.
     * lastSaveTime moves only when SAVED arrives, so a second call before then still sees a
     * change, but startSaver rejects it while the same name is being saved.
     */
    private void saveIfChanged(){
        if(hasChanged()) {
            startSaver(currentFilename,cacheMap);
        }
    }

    /**
     * Stores a per-filename boolean under "notfound_" plus the filename in the private
     * "AudioCacheService" preferences; loadCache reads the same key and skips merge loads for that
     * file. apply writes in the background. The method is static and takes a context so the inner
     * receivers can pass the service.
     */
    private static void markNotFound(Context ctx, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Rejects an empty name, a null map, or a name already being saved. The map is registered
     * before the intent goes out so the saver can find it by filename alone. savingFilename is set
     * before starting, so a save requested while this one runs is ignored. ContextCompat starts it
     * as a foreground service on platforms that require that.
     */
    private void startSaver(String filename,AudioCacheMap map){
        if(filename!=null && filename.length()>0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename,map);
            intent.putExtra("com.dalvovik.acc.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered under the name, a fresh empty map becomes current, is registered,
     * and the loader is asked to fill it; mergeCurrent has no effect on this path. When a map is
     * already registered, it takes over this service's callbacks and, if asked, absorbs the
     * previous current map. currentFilename is set last, and the non-merge LOADED handler only
     * acts on a file equal to it.
     */
    private void setCurrentFile(String filename, boolean mergeCurrent){
        AudioCacheMap map = getCacheMap(filename);
        if(map==null){
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename,cacheMap);
            loadFile(filename);
        }else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if(mergeCurrent && cacheMap!=null && map != cacheMap){
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    private boolean hasChanged(){
        return lastChangeTime > lastSaveTime;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads = 0;

    /**
     * Built once and reused, so later progress updates change the same builder and re-post it
     * under the same id. The "audio_cache" channel it names is created in onCreate on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveIfChanged, this saves whether or not anything changed, always writing the current
     * map under the given name.
     */
    private void saveCache(String filename){
        startSaver(filename,cacheMap);
    }

    /**
     * URIs whose download has been started or reported as running. It is null rather than empty
     * when nothing is pending, because every receiver that removes the last entry resets it to
     * null.
     */
    private Set<String> pendingDownloads;
    private void addPending(String filename){
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(filename);
    }

    /**
     * The FILE extra is an empty string and no message is attached, so listeners cannot tell which
     * file failed.
     */
    final void sendError(){
        //general error message when no filename information is available
        Intent intent = new Intent();
        intent.setAction("com.dalvovik.acc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvovik.acc.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips an empty name or the name already loading. The loader is started as a plain service,
     * not a foreground one. Because loadingFilename is set before the start, a second request for
     * the same file is dropped until a loader broadcast resets the guard.
     */
    final void loadFile(String filename){
        if(filename!=null && filename.length()>0 && !filename.equals(loadingFilename)){
            Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.dalvovik.acc.extra.FILENAME",filename);
            loadingFilename = filename;
            startService(intent);
            if(filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Delegates to the current map and does nothing once onDestroy has cleared it; setStatus
        // and setPinned below follow the same rule.
        if(cacheMap!=null) cacheMap.setProgress(key,progress);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if(cacheMap!=null) cacheMap.setStatus(key,status);
    }

    /**
     * Sent both for downloads this service started and for ones finished by the updater for a
     * non-current cache file.
     */
    final void sendDownloaded(String fromUri, String toFile){
        Intent intent = new Intent();
        intent.setAction("com.dalvovik.acc.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvovik.acc.extra.FROM_URI",fromUri);
        intent.putExtra("com.dalvovik.acc.extra.TO_PATH",toFile);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setPinned(String key, boolean pinned) {
        if(cacheMap!=null) cacheMap.setPinned(key,pinned);
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // Convenience form: uses the cached copy if one exists and sends no autoplay intent.
        return download(fromUri,false,false,null);
    }

    /**
     * Returns true when the URI is already pending (with no other effect), when a cached file
     * exists, or when a download was started. It returns false when policy forbids downloading or
     * when there is no map or URI.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
        // Short-circuits before the counter is touched, so a repeat request for a URI in flight
        // leaves activeDownloads unchanged.
        if(isPending(fromUri)) return true;

        //Prepare the notification.
        Notification note = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counts the request and goes into the foreground right away. The cached and
        // policy-refused paths below undo this. For example, with 2 downloads running and a third
        // URI already cached, the count goes to 3 and back to 2, and the notification stays.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, note);

        if(cacheMap != null && fromUri!=null && fromUri.length()>0){
            // A map entry whose file no longer exists on disk falls through and is downloaded
            // again.
            if(!overwrite && cacheMap.isCached(fromUri)){
                String cachedPath = cacheMap.getCachedPath(fromUri);
                File f = new File(cachedPath);
                if(f.exists()){
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dalvovik.acc.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalvovik.acc.extra.FROM_URI",fromUri);
                    intent.putExtra("com.dalvovik.acc.extra.TO_PATH",cachedPath);
                    broadcastManager.sendBroadcast(intent);
                    activeDownloads--;
                    // Clamped at zero. The last finished download saves unsaved edits and removes
                    // the notification; the same rule is repeated in every receiver below.
                    if(activeDownloads<=0){
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if(CachePolicy.isAvailable()){
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                //create audiocache dir if not existing
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The filename is stored in the map before the path is read, so the TO_PATH extra
                // below resolves to the new file.
                String filename = cacheMap.createFilename(fromUri);
                cacheMap.setFilename(fromUri,filename);

                Intent intent = new Intent(this,FileDownloader.class);
                intent.putExtra("com.dalvovik.acc.extra.FROM_URI",fromUri);
                intent.putExtra("com.dalvovik.acc.extra.TO_PATH", cacheMap.getCachedPath(fromUri));
                intent.putExtra("com.dalvovik.acc.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalvovik.acc.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFilename to decide whether a result
                // belongs to the active cache or must be written to another cache file by the
                // updater.
                intent.putExtra("com.dalvovik.acc.extra.AUDIO_CACHE_FILENAME",currentFilename);
                intent.putExtra("com.dalvovik.acc.extra.TIMESTAMP",System.currentTimeMillis());
                if(autoplayIntent != null) intent.putExtra("com.dalvovik.acc.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.dalvovik.acc.extra.OVERWRITE",false);

                // Tells the downloader to reject a response whose content type is text/html.
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                intent.putStringArrayListExtra("com.dalvovik.acc.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimes);

                startService(intent);
                // Registered as pending so the check at the top rejects duplicates and so the
                // receivers count the result against activeDownloads.
                addPending(fromUri);
                return true;
            }else{
                activeDownloads--;
                if(activeDownloads<=0){
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return false;
            }
        }
        return false;
    }



    final void sendDeleted(String uri, String path){
        Intent intent = new Intent();
        intent.setAction("com.dalvovik.acc.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvovik.acc.extra.FROM_URI",uri);
        intent.putExtra("com.dalvovik.acc.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Merges another saved cache file into the current one. It is skipped when that file was
     * flagged not found, or when it is the current file. A filename is assumed; a null one would
     * fail at length(). It is not tracked by loadingFilename, so repeated calls start repeated
     * loads. MERGE_AND_DELETE tells the LOADED handler to merge, then delete the source file.
     */
    @Override
    public final void loadCache(String filename) {
        if(filename.length()>0){
            boolean doLoad;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs!=null) {
                doLoad = !prefs.getBoolean("notfound_" + filename, false);
            }else{
                doLoad = true;
            }
            if(doLoad && !filename.equals(this.currentFilename)){
                Intent intent = new Intent(this,AudioCacheLoader.class);
                intent.putExtra("com.dalvovik.acc.extra.FILENAME",filename);
                intent.putExtra("com.dalvovik.acc.extra.MERGE_AND_DELETE",true);
                startService(intent);
            }
        }
    }

    final void sendLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction("com.dalvovik.acc.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvovik.acc.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction("com.dalvovik.acc.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvovik.acc.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(String filename, String errorMessage){
        Intent intent = new Intent();
        intent.setAction("com.dalvovik.acc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvovik.acc.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.dalvovik.acc.extra.FILE",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Selecting the file already current does nothing. With no file selected yet, the new file is
     * adopted and the entries collected so far are merged into it. Otherwise the current map is
     * registered and saved under its old name before switching, without a merge. For example,
     * going from "a" to "b" stores the map as "a", starts saving "a", then loads or reuses "b". A
     * null filename is not accepted.
     */
    @Override
    public final void selectFile(String filename) {
        if(filename.length()>0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                } else {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
            }
            setCurrentFile(filename, false);
        }
    }

    final boolean isPending(String uri){
        // False for a null URI and whenever nothing is pending, because the set is null then.
        return pendingDownloads!=null && uri!=null && pendingDownloads.contains(uri);
    }

    @Override
    public final void cancelDownload(String uri) {
        if(cacheMap!=null && uri!=null && uri.length()>0){
            CacheItem.CacheState state = cacheMap.getStatus(uri);
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING){
                Intent intent = new Intent("com.dalvovik.acc.FileDownloader.action.CANCEL",
                        null,getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalvovik.acc.extra.FROM_URI",uri);
                intent.putExtra("com.dalvovik.acc.extra.TIMESTAMP",System.currentTimeMillis());
                intent.putExtra("com.dalvovik.acc.extra.AUDIO_CACHE_FILENAME",currentFilename);//filename - current cache filename
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, no URI, policy forbids it, or the URI is not cached.
     * Otherwise it returns true even though an existing file is deleted in the background, and the
     * outcome arrives later as a DELETED or ERROR broadcast. When the file is already gone, the
     * entry is just unpinned and set to READY with no broadcast. An empty path returns true and
     * changes nothing.
     */
    public final boolean deleteCachedFile(String uri) {
        if(cacheMap!=null && uri!=null && uri.length()>0 && CachePolicy.isAvailable()){
            if(cacheMap.isCached(uri)) {
                String path = cacheMap.getCachedPath(uri);
                if(path!=null && path.length()>0) {
                    File f = new File(path);
                    if(f.exists()){
                        FileDeleteTask task = new FileDeleteTask(result -> {
                              if(result) {
                                  cacheMap.setPinned(uri, false);
                                  cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                  sendDeleted(uri,path);
                              }else{
                                  sendErrorMessage(uri,getString(R.string.unable_to_delete_file,path));
                              }
                        });
                        task.execute(path);
                        return true;
                    }else{
                        cacheMap.setPinned(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        return true;
                    }
                }else{
                    return true;
                }

            }
        }
        return false;
    }

    public final CacheItem getItem(String uri){
        if(cacheMap!=null){
            return cacheMap.getItem(uri);
        }else{
            // The fallbacks below (empty item, false, "") let callers query safely after onDestroy
            // has cleared the map.
            return CacheItem.empty();
        }
    }

    public final boolean isDownloading(String uri){
        if(cacheMap!=null){
            return cacheMap.isDownloading(uri);
        }else{
            return false;
        }
    }

    @Override
    public final boolean isCached(String uri) {
        if(cacheMap!=null){
            return cacheMap.isCached(uri);
        }else{
            return false;
        }
    }

    @Override
    public final String getCachedPath(String uri) {
        if(cacheMap!=null){
            return cacheMap.getCachedPath(uri);
        }else{
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service; callers reach the public methods
        // through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receivers below are registered with it and every broadcast
        // goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel id matches the one used by
        // getNotificationBuilder, and low importance keeps progress updates silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY instance, before attaching the listener, so
        // status changes are never recorded on the shared instance.
        if(cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusListener;

        //Set up downloader receiver
        if(downloaderReceiver==null){
            IntentFilter downloaderFilter = new IntentFilter("com.dalvovik.acc.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dalvovik.acc.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dalvovik.acc.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dalvovik.acc.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalvovik.acc.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver,downloaderFilter);
        }

        //Set up cache save receiver
        if(saverReceiver==null){
            IntentFilter saverFilter = new IntentFilter("com.dalvovik.acc.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalvovik.acc.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalvovik.acc.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver,saverFilter);
            savingFilename = "";
        }

        //Set up cache load receiver
        if(loaderReceiver==null) {
            IntentFilter loaderFilter = new IntentFilter("com.dalvovik.acc.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalvovik.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalvovik.acc.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalvovik.acc.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver,loaderFilter);
            loadingFilename = "";
        }

        //Set up updater receiver
        if(updaterReceiver==null){
            IntentFilter updaterFilter = new IntentFilter("com.dalvovik.acc.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalvovik.acc.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalvovik.acc.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver,updaterFilter);
        }
    }

    @Override
    public void onDestroy() {

        //Unregister file downloader receiver
        if(downloaderReceiver!=null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        //Unregister cache save receiver
        if(saverReceiver!=null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFilename = "";
        }

        //Unregister cache load receiver
        if(loaderReceiver!=null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        //Unregister cache update receiver
        if(updaterReceiver!=null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap=null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. For SAVE_CACHE and
     * LOAD_CACHE, a missing filename falls back to the current one. START_NOT_STICKY means the
     * system will not recreate the service to redeliver anything after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dalvovik.acc.AudioCache.action.START")) {
        } else if (action.equals("com.dalvovik.acc.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
            if((file==null || file.length()==0) && currentFilename!=null && currentFilename.length()>0){
                file = currentFilename;
            }
            // A save runs unless ONLY_IF_CHANGED is set and nothing has changed since the last
            // confirmed save.
            if(!intent.getBooleanExtra("com.dalvovik.acc.extra.ONLY_IF_CHANGED",false) || hasChanged()) {
                saveCache(file);
            }
        } else if (action.equals("com.dalvovik.acc.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename!=null && currentFilename.length()>0) filename = currentFilename;
            loadFile(filename);
        } else if (action.equals("com.dalvovik.acc.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dalvovik.acc.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.dalvovik.acc.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalvovik.acc.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.dalvovik.acc.extra.AUTOPLAY",false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dalvovik.acc.extra.AUTOPLAY_INTENT");
            download(uri,overwrite,autoplay,pendingIntent);
        } else if (action.equals("com.dalvovik.acc.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.dalvovik.acc.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * These are null whenever the matching receiver is not registered; onCreate and onDestroy use
     * that to pair registration and unregistration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns loader results into service state. Merge loads fold a saved file into the current
     * cache; plain loads finish switching to a selected file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalvovik.acc.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dalvovik.acc.extra.MERGE_AND_DELETE",false);
                if(filename != null && filename.length()>0){
                    if(merge){
                        // The loaded map absorbs the current map and becomes current, but it is
                        // registered under the current filename, so the merged result is saved
                        // under the current name. The source file is then deleted and flagged not
                        // found so loadCache will not merge it again, and its registry entry is
                        // dropped. Stamping lastChangeTime ensures the next saveIfChanged writes
                        // the merged map.
                        if(!filename.equals(currentFilename)){
                            AudioCacheMap map = getCacheMap(filename);
                            if(map != null){
                                map.deleteCallback = deleteCallback;
                                map.statusListener = statusListener;
                                if(map!=cacheMap && cacheMap!=null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                putCacheMap(currentFilename,cacheMap);

                                // Resolves the name inside the app's private files directory,
                                // where the cache files are kept.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if(file.exists()){
                                    FileDeleteTask task = new FileDeleteTask(result -> {
                                        if(!result){
                                            android.util.Log.e(FileDeleteTask.TAG,"Unable to delete file:"+filePath);
                                        }
                                    });
                                    task.execute(filePath);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this,filename);

                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    }else{
                        // A load that finishes after the user switched away is ignored. Otherwise
                        // setCurrentFile picks up the map registered under that name and merges
                        // the interim map into it.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) pendingFilename = "";

                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";//signal that it's ready
                        }
                    }
                }
            }else if("com.dalvovik.acc.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
                // Results for a file other than the one being loaded are ignored, so a stale
                // broadcast cannot clear the guard of a newer load.
                if(filename != null && filename.equals(loadingFilename)){
                    sendCancelled(filename);
                    loadingFilename = "";//signal that it's ready
                }
            }else if("com.dalvovik.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String filename = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dalvovik.acc.extra.MERGE_AND_DELETE",false);
                // A missing merge source is only flagged, so loadCache skips it next time. A
                // missing selected file is reported as a general error, and the empty map created
                // for it stays current.
                if(merge){
                    AudioCacheService.markNotFound(AudioCacheService.this,filename);
                }else{
                    if(filename != null && filename.equals(loadingFilename)){
                        sendError();
                        loadingFilename = "";//signal that it's ready
                    }
                }
            }else if("com.dalvovik.acc.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dalvovik.acc.extra.MERGE_AND_DELETE",false);
                // Merge-load failures are dropped silently; only the selected file's load reports
                // an error and frees the guard.
                if(!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";//signal that it's ready
                    }
                }
            }
        }
    }

    /**
     * Each action only counts when it matches the save in flight. Each one frees savingFilename,
     * then starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalvovik.acc.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)){
                    // Marks the map as saved as of now, so hasChanged stays false until the next
                    // status change stamps lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalvovik.acc.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dalvovik.acc.extra.FILENAME",filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";//signal that it's ready

                    if(pendingFilename!=null && pendingFilename.length()>0){
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.dalvovik.acc.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)){
                    sendCancelled(filename);

                    savingFilename = "";//signal that it's ready

                    if(pendingFilename!=null && pendingFilename.length()>0){
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }else if("com.dalvovik.acc.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)){
                    sendError();

                    savingFilename = "";//signal that it's ready

                    if(pendingFilename!=null && pendingFilename.length()>0){
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater, which records finished downloads in a cache file that is not current.
     * Pending bookkeeping happens here instead of in the downloader receiver for those downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalvovik.acc.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("com.dalvovik.acc.extra.KEY");
                if(key!=null && key.length()>0){
                    String path = intent.getStringExtra("com.dalvovik.acc.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.dalvovik.acc.extra.AUTOPLAY",false);
                    // The autoplay intent is fired before the bookkeeping; if its sender has
                    // cancelled it, the exception is ignored and playback simply does not start.
                    if(autoplay){
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dalvovik.acc.extra.AUTOPLAY_INTENT");
                        if(pendingIntent!=null ){
                            try {
                                pendingIntent.send();
                            }catch (PendingIntent.CanceledException e){
                            }
                        }
                    }

                    // A pending key is removed, counted off and broadcast; a key that is not
                    // pending is only broadcast, so listeners hear about the download either way.
                    if(isPending(key)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        sendDownloaded(key,path);
                        activeDownloads--;
                        if(activeDownloads<=0){
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }else{
                        sendDownloaded(key,path);
                    }
                }
            }else if("com.dalvovik.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key = intent.getStringExtra("com.dalvovik.acc.extra.KEY");
                if(key!=null && key.length()>0){
                    // Cancelled and failed updates only release the pending entry and the counter;
                    // no broadcast is sent for them.
                    if(isPending(key)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads<=0){
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }else if("com.dalvovik.acc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalvovik.acc.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each downloader result is handled when it belongs to the current cache file or when the
     * current map still shows the URI as downloading.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.dalvovik.acc.extra.AUDIO_CACHE_FILENAME");
            // Cache filename sent with the download request, compared with currentFilename to tell
            // results for the active cache from results for a cache file selected earlier.
            boolean active = cacheFilename!=null && cacheFilename.equals(currentFilename);

            if("com.dalvovik.acc.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUri = intent.getStringExtra("com.dalvovik.acc.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0){
                    if(active || cacheMap.isDownloading(fromUri)){
                        String toPath = intent.getStringExtra("com.dalvovik.acc.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URI pending here means its later DOWNLOADED, CANCELLED or
                        // ERROR result is counted even when it was started before the current file
                        // was selected.
                        addPending(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dalvovik.acc.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dalvovik.acc.extra.FROM_URI",fromUri);
                        broadcast.putExtra("com.dalvovik.acc.extra.TO_PATH",toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if("com.dalvovik.acc.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUri = intent.getStringExtra("com.dalvovik.acc.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0){
                    if(active||cacheMap.isDownloading(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalvovik.acc.extra.TO_PATH");

                        // A finished download is pinned and set to DOWNLOADED; the status listener
                        // stamps the change time, so the next save writes it.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.dalvovik.acc.extra.AUTOPLAY",false);
                        if(autoplay){
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dalvovik.acc.extra.AUTOPLAY_INTENT");
                            if(pendingIntent!=null ){
                                try {
                                    pendingIntent.send();
                                }catch (PendingIntent.CanceledException e){
                                }
                            }
                        }

                        if(active || isPending(fromUri)){
                            if(pendingDownloads != null){
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            sendDownloaded(fromUri,toPath);
                            activeDownloads--;
                            if(activeDownloads<=0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }else{
                            sendDownloaded(fromUri,toPath);
                        }
                    }

                    //Sync with persistent current cache
                    if(!active){
                        String path = intent.getStringExtra("com.dalvovik.acc.extra.TO_PATH");
                        if(cacheFilename!=null && !cacheFilename.isEmpty() && fromUri!=null && !fromUri.isEmpty() && path!=null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.dalvovik.acc.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.dalvovik.acc.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.dalvovik.acc.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dalvovik.acc.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }else if("com.dalvovik.acc.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUri = intent.getStringExtra("com.dalvovik.acc.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0){
                    if(active || cacheMap.isDownloading(fromUri)) {
                        //set progress
                        long progress = intent.getLongExtra("com.dalvovik.acc.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dalvovik.acc.extra.TOTAL_BYTES", 0);

                        // Shows only the last path segment, split on '/' or else '\'. For example,
                        // "/data/cache/abc.mp3" becomes "abc.mp3", and a path without separators
                        // is shown whole.
                        String filename = "";
                        String path = intent.getStringExtra("com.dalvovik.acc.extra.TO_PATH");
                        if (path != null) {
                            filename = path;
                            int partPos = filename.lastIndexOf('/');
                            if (partPos < 0) partPos = filename.lastIndexOf('\\');
                            if (partPos >= 0) {
                                filename = filename.substring(partPos + 1);
                            }
                        }

                        // The byte counts are passed to setProgress as the maximum and current
                        // values with a determinate bar. Re-posting under the same id replaces the
                        // foreground notification in place.
                        Notification note = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }else if("com.dalvovik.acc.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra("com.dalvovik.acc.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0){
                    if(active || cacheMap.isDownloading(fromUri)) {
                        // A cancelled URI keeps a CANCELLED status in the map; only pending
                        // entries change the counter.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        if(active || isPending(fromUri)){
                            if(pendingDownloads != null){
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if(activeDownloads<=0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }else if("com.dalvovik.acc.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra("com.dalvovik.acc.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0){
                    if(active || cacheMap.isDownloading(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.dalvovik.acc.extra.ERROR_MESSAGE");
                        // A downloader message is passed on in the ERROR broadcast without a FILE
                        // extra; without a message, the general sendError is used instead.
                        if(errorMessage!=null && errorMessage.length()>0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dalvovik.acc.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.dalvovik.acc.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        }else{
                            sendError();
                        }

                        if(active || isPending(fromUri)){
                            if(pendingDownloads != null){
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if(activeDownloads<=0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
