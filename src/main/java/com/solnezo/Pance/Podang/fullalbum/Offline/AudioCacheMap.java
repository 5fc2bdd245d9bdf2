package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: for each track URI, the path of its cached file, whether it is
 * downloaded, its state and its play position. Its file, in the app files dir, holds one line per
 * URI: uri TAB path TAB downloaded TAB state TAB progress.
 * The service, the saver and the updater use a map from different threads, so every access locks
 * it.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheEventListener eventListener;
    FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Adds the entries of the file; stops early when cancelled.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public synchronized void load(Context context, String file, Cancellable cancel)
            throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(file), "UTF-8"));
        try {
            String line;
            while (!cancel.isCancelled() && (line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad line in " + file + ": " + line);
                }
                CacheItem item = new CacheItem();
                item.path = fields[1].length() > 0 ? fields[1] : null;
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
                items.put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad line in " + file, e);
        } finally {
            reader.close();
        }
    }

    synchronized void save(Context context, String file) throws IOException {
        Writer writer = new OutputStreamWriter(
                context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + (item.path != null ? item.path : "") + "\t"
                        + item.downloaded + "\t" + item.state.name() + "\t" + item.progress + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Copies the other map's entries into this one; where both hold a URI, the other's wins.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), copy(entry.getValue()));
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.path = item.path;
        copy.downloaded = item.downloaded;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        if (item.state != state) {
            item.state = state;
            if (eventListener != null) {
                eventListener.onStatusChanged(uri, state);
            }
        }
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : null;
    }

    /**
     * A file left at the entry's former path is deleted, and the delete listener told.
     */
    public synchronized void setPath(final String uri, String path) {
        CacheItem item = item(uri);
        final String oldPath = item.path;
        item.path = path;
        if (oldPath != null && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean deleted) {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(uri, oldPath, deleted);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * A path in the cache folder, named after the URI, that no file and no other URI's entry holds.
     */
    public synchronized String allocatePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDir(), name);
        for (int n = 1; file.exists() || isPathTaken(uri, file.getPath()); n++) {
            file = new File(getCacheDir(), stem + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isPathTaken(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().path) && !uri.equals(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's cache folder on external storage.
     */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.solnezo.Pance.Podang.fullalbum.Offline/cache/audio").getPath();
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }
}
