// Stand-in for the PRDownloader library, written for this app (see PRDownloader.java).
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
