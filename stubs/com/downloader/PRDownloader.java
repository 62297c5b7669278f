// Stand-in for the PRDownloader library (com.downloader), written for this app, which no registry
// here serves. Only what the app calls: download to dirPath/fileName via fileName.temp, with
// pause, resume (HTTP Range) and cancel. Callbacks run on the main looper.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Map<Integer, DownloadRequest> REQUESTS = new ConcurrentHashMap<>();

    private PRDownloader() {
    }

    public static DownloadRequest download(String url, String dirPath, String fileName) {
        return new DownloadRequest(url, new File(dirPath, fileName));
    }

    public static void pause(int id) {
        DownloadRequest r = REQUESTS.get(id);
        if (r != null) r.pause();
    }

    public static void resume(int id) {
        DownloadRequest r = REQUESTS.get(id);
        if (r != null) r.resume();
    }

    public static void cancel(int id) {
        DownloadRequest r = REQUESTS.get(id);
        if (r != null) r.cancel();
    }

    public static final class DownloadRequest {
        private enum Status { NEW, RUNNING, PAUSED, CANCELLED, DONE }

        /**
         * Ids here come from a counter, so each request gets a new id. PRDownloader instead
         * derives the id from url, dirPath and fileName, so repeating the same download gives the
         * same id.
         */
        private final int id = NEXT_ID.incrementAndGet();
        private final String url;
        private final File target, temp;
        private final Object io = new Object(); // held by a worker while it uses temp
        private OnStartOrResumeListener onStart;
        private OnPauseListener onPause;
        private OnProgressListener onProgress;
        private OnDownloadListener listener;
        private volatile Status status = Status.NEW;
        private volatile int run; // bumped by pause/resume/cancel: older workers and posts are stale
        private volatile HttpURLConnection conn;

        DownloadRequest(String url, File target) {
            this.url = url;
            this.target = target;
            this.temp = new File(target.getPath() + ".temp");
        }

        public DownloadRequest build() {
            return this;
        }

        public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener l) {
            onStart = l;
            return this;
        }

        public DownloadRequest setOnPauseListener(OnPauseListener l) {
            onPause = l;
            return this;
        }

        public DownloadRequest setOnProgressListener(OnProgressListener l) {
            onProgress = l;
            return this;
        }

        public synchronized int start(OnDownloadListener listener) {
            if (status == Status.NEW) {
                this.listener = listener;
                status = Status.RUNNING;
                REQUESTS.put(id, this);
                int g = run;
                EXECUTOR.execute(() -> work(g, false));
            }
            return id;
        }

        synchronized void pause() {
            if (status != Status.RUNNING) return;
            status = Status.PAUSED;
            int g = ++run;
            HttpURLConnection c = conn;
            if (c != null) EXECUTOR.execute(c::disconnect); // closing may touch the network
            post(g, () -> { if (onPause != null) onPause.onPause(); });
        }

        synchronized void resume() {
            if (status != Status.PAUSED) return;
            status = Status.RUNNING;
            int g = ++run;
            EXECUTOR.execute(() -> work(g, true));
        }

        synchronized void cancel() {
            if (status == Status.CANCELLED || status == Status.DONE) return;
            status = Status.CANCELLED;
            run++;
            REQUESTS.remove(id);
            HttpURLConnection c = conn;
            if (c != null) EXECUTOR.execute(c::disconnect); // closing may touch the network
            temp.delete();
        }

        private void post(int g, Runnable r) {
            MAIN.post(() -> { if (run == g) r.run(); });
        }

        private void progress(int g, long current, long total) {
            Progress p = new Progress(current, total);
            post(g, () -> { if (onProgress != null) onProgress.onProgress(p); });
        }

        private void work(int g, boolean resume) {
            synchronized (io) {
                HttpURLConnection c = null;
                try {
                    if (run != g) return;
                    long offset = resume ? temp.length() : 0;
                    c = (HttpURLConnection) new URL(url).openConnection();
                    if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
                    conn = c;
                    if (run != g) return;
                    int code = c.getResponseCode();
                    if (code / 100 != 2) {
                        finish(g, "HTTP " + code + " " + c.getResponseMessage());
                        return;
                    }
                    if (code != HttpURLConnection.HTTP_PARTIAL) offset = 0;
                    long length = -1;
                    try {
                        length = Long.parseLong(c.getHeaderField("Content-Length"));
                    } catch (NumberFormatException ignored) {
                    }
                    long total = length < 0 ? -1 : offset + length, done = offset;
                    post(g, () -> { if (onStart != null) onStart.onStartOrResume(); });
                    try (InputStream in = c.getInputStream();
                         RandomAccessFile out = new RandomAccessFile(temp, "rw")) {
                        out.setLength(offset);
                        out.seek(offset);
                        byte[] buf = new byte[16384];
                        for (int n; (n = in.read(buf)) != -1 && run == g; ) {
                            out.write(buf, 0, n);
                            done += n;
                            progress(g, done, total);
                        }
                    }
                    if (run != g) return;
                    finish(g, null);
                } catch (Exception e) {
                    finish(g, e.getMessage() != null ? e.getMessage() : e.toString());
                } finally {
                    if (c != null) c.disconnect();
                    if (status == Status.CANCELLED) temp.delete(); // written to after cancel
                }
            }
        }

        /** Ends run g: success when error is null. Does nothing if g is stale. */
        private synchronized void finish(int g, String error) {
            if (run != g) return;
            if (error == null) {
                target.delete();
                if (!temp.renameTo(target)) error = "cannot rename " + temp;
            }
            status = Status.DONE;
            REQUESTS.remove(id);
            String e = error;
            post(g, () -> {
                if (listener == null) return;
                if (e == null) listener.onDownloadComplete();
                else listener.onError(new Error(e));
            });
        }
    }
}
