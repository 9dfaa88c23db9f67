/*
 * Downloads run as tasks on a fixed pool, with one lock guarding both the set of pending downloads
 * and the set of open connections. cancelAll empties that set and disconnects; each task checks
 * the set before and after its transfer, so a cancelled download is skipped or ends without
 * further notices. Only an HTTP 200 body copied in full is renamed onto the target.
 */
package com.renleren.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files in the background, a few at a time, telling one notifier how the queue goes.
 * Each file is written under a temporary name and renamed when complete, so a file that exists
 * is whole.
 */
public final class FileDownloader {
    private static final String TAG = CodeUtils.getTag(FileDownloader.class);
    /**
     * At most three downloads transfer at once; later tasks wait in the executor's own queue.
     */
    private static final int THREADS = 3;
    /**
     * Applied to both connecting and each read, so a stalled server fails the download instead of
     * holding a pool thread.
     */
    private static final int TIMEOUT_MS = 15000;

    /** Progress of the download queue. */
    public interface FileDownloaderNotifier {
        void start(int queueSize);

        void finished();

        void canceled();

        void queueUpdate(int queueSize);

        void fileFailed(String failedFile);
    }

    /** A URL to fetch into a file; equal when they go to the same file. */
    public static class Download {
        public final String url;
        public final File file;

        public Download(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        public boolean equals(Object o) {
            // Only the target file counts, so a second URL for a file already queued is dropped
            // when added to the queue set.
            return o instanceof Download && ((Download) o).file.equals(file);
        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }

        @Override
        public String toString() {
            return url + " -> " + file;
        }
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(THREADS);
    private static final Object lock = new Object();
    /** Queued or running downloads. */
    private static final Set<Download> queue = new LinkedHashSet<>();
    private static final Set<HttpURLConnection> connections = new HashSet<>();
    /**
     * Each user reads it once into a local, so a concurrent setNotifier cannot null it between the
     * check and the call.
     */
    private static volatile FileDownloaderNotifier notifier;

    private FileDownloader() {
    }

    public static void setNotifier(FileDownloaderNotifier n) {
        notifier = n;
    }

    /** Queues the downloads (those already queued once) and starts them. */
    public static void downloadFiles(Collection<Download> downloads) {
        Set<Download> added = new LinkedHashSet<>();
        int size;
        // The reported size includes downloads queued earlier: with two pending and three passed,
        // one of them a duplicate, two tasks start and start(4) is sent.
        synchronized (lock) {
            for (Download d : downloads) {
                if (queue.add(d)) {
                    added.add(d);
                }
            }
            size = queue.size();
        }
        FileDownloaderNotifier n = notifier;
        if (n != null) {
            n.start(size);
        }
        for (final Download d : added) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    run(d);
                }

                private void run(Download d) {
                    synchronized (lock) {
                        // A download cancelled while waiting for a thread is skipped without
                        // touching the network or the notifier.
                        if (!queue.contains(d)) {
                            return; // cancelled
                        }
                    }
                    boolean ok = download(d);
                    int remaining;
                    boolean wasQueued;
                    synchronized (lock) {
                        // False when cancelAll cleared the queue mid-transfer; canceled() was
                        // already sent, so no failure or update follows.
                        wasQueued = queue.remove(d);
                        remaining = queue.size();
                    }
                    FileDownloaderNotifier n = notifier;
                    if (!wasQueued || n == null) {
                        return;
                    }
                    if (!ok) {
                        n.fileFailed(d.url);
                    }
                    n.queueUpdate(remaining);
                    // Only the task whose removal leaves the queue empty reports finished().
                    if (remaining == 0) {
                        n.finished();
                    }
                }
            });
        }
    }

    /** Drops the queue, breaks off the running downloads and tells the notifier. */
    public static void cancelAll() {
        synchronized (lock) {
            queue.clear();
            // Disconnecting happens under the lock, so no task adds or removes a connection while
            // this loop iterates.
            for (HttpURLConnection c : connections) {
                c.disconnect();
            }
            connections.clear();
        }
        FileDownloaderNotifier n = notifier;
        if (n != null) {
            n.canceled();
        }
    }

    private static boolean download(Download d) {
        // For a target a/b.mp3 the body goes to a/b.mp3.tmp, which the catch deletes on any
        // IOException.
        File tmp = new File(d.file.getPath() + ".tmp");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(d.url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            synchronized (lock) {
                // Registered before the first network wait, the response code, so cancelAll can
                // disconnect it.
                connections.add(c);
            }
            // Any status other than 200 is thrown as an IOException and handled as a failure
            // below.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            File parent = d.file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // A failed rename also counts as a failure, and the catch then deletes the temp file.
            if (!tmp.renameTo(d.file)) {
                throw new IOException("Can't rename " + tmp + " to " + d.file);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Download failed: " + d, e);
            tmp.delete();
            return false;
        } finally {
            if (c != null) {
                synchronized (lock) {
                    connections.remove(c);
                }
                c.disconnect();
            }
        }
    }
}
