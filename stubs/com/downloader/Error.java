// Stand-in for the PRDownloader library, written for this app (see PRDownloader.java).
package com.downloader;

/** A failed download: the HTTP status and message, or the exception's message. */
public class Error {
    private final String serverErrorMessage;

    public Error(String serverErrorMessage) {
        this.serverErrorMessage = serverErrorMessage;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
