/*
 * Engine around one URLConnection. prepare must run before any other use, because connection stays
 * null until then.
 */
package com.alnenix.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The download engine on the platform's URLConnection; one instance per request.
 */
public class HttpConnectionImpl implements DownloadEngine {
    public URLConnection connection;

    /**
     * Opens the connection to task.url, asking for the bytes from downloadedBytes on.
     */
    public void prepare(TaskHolder task) throws IOException {
        connection = new URL(task.url).openConnection();
        // The Range header is always sent, so a fresh download asks for "bytes=0-" and a server
        // may answer 206 even then.
        connection.addRequestProperty("Range", "bytes=" + task.downloadedBytes + "-");
    }

    /**
     * The HTTP status; 0 when the connection is not HTTP.
     */
    public int getResponseCode() throws IOException {
        // A connection that is not HTTP, such as a file: url, gets 0, which is neither a redirect
        // status nor 206.
        return connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 0;
    }
}
