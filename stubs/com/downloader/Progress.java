// Stand-in for the PRDownloader library, written for this app (see PRDownloader.java).
package com.downloader;

/** Bytes on disk so far, and the expected total (-1 when the server sends no length). */
public class Progress {
    public final long currentBytes;
    public final long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
