/*
 * Runs a daemon loop that takes each entry from the shared update reader and, unless the entry
 * marks a deletion, fetches the asset over HTTP. It asks the configured servers in list order
 * until one sends the asset or reports it unchanged. Each fetch sends the local file's time as
 * If-Modified-Since. The download goes into a temporary file, which is then moved over the local
 * path with the server's time. Failures are logged and the next server is tried; the loop ends
 * when the thread is interrupted.
 */
package com.weldezo.is.catalog.service.replication;

import com.weldezo.is.catalog.mongo.Update;
import com.weldezo.is.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Replicates the assets the update log names: asks each server in turn for the asset at its path from
 * the servlet servletName (AssetHttpRequestHandler), with the time of the local copy, and puts what it
 * sends, received in tmpPath, under rootPath. An asset whose entry says it was deleted is left as it is,
 * other records may use it.
 */
public class AssetReplicatorThread extends Thread {

    private static final Logger LOGGER = Logger.getLogger(AssetReplicatorThread.class.getName());

    @NotNull
    private final MongoUpdateReader updateReader;
    @NotNull
    private final List<String> servers;
    private final int connectionTimeout;
    private final int readTimeout;
    @NotNull
    private final String servletName;
    @NotNull
    private final File tmpPath;
    @NotNull
    private final File rootPath;

    public AssetReplicatorThread(@NotNull MongoUpdateReader updateReader, @NotNull List<String> servers,
                                 int connectionTimeout, int readTimeout, @NotNull String servletName,
                                 @NotNull File tmpPath, @NotNull File rootPath) {
        super("AssetReplicator");
        // A daemon thread does not keep the JVM running.
        setDaemon(true);
        this.updateReader = updateReader;
        this.servers = servers;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.servletName = servletName;
        this.tmpPath = tmpPath;
        this.rootPath = rootPath;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                // Blocks until the reader has an entry; an interrupt while waiting surfaces as
                // InterruptedException and ends run.
                Update update = updateReader.next();
                if (!update.deleted) {
                    replicate(update.path);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private void replicate(@NotNull String path) {
        for (String server : servers) {
            try {
                // A path that canonicalizes outside rootPath gives null and is refused without
                // trying any server.
                File file = AssetHttpRequestHandler.resolve(rootPath, path);
                if (file == null) {
                    LOGGER.log(Level.WARNING, "Asset path outside of the root path, not replicated: " + path);
                    return;
                }
                // A true result covers both a fresh copy and a 304; false means this server lacks
                // the asset, so the next server is asked.
                if (fetch(server, path, file)) {
                    return;
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to replicate '" + path + "' from " + server, e);
            }
        }
        // Also reached when every server failed with an IOException.
        LOGGER.log(Level.WARNING, "No server has the asset '" + path + "'");
    }

    /**
     * @return false when the server does not have the asset
     */
    private boolean fetch(@NotNull String server, @NotNull String path, @NotNull File file) throws IOException {
        // URLEncoder form-encodes, so slashes are restored and '+' becomes %20: 'fonts/My
        // Font.ttf' yields 'fonts/My%20Font.ttf'.
        URL url = new URL(server + '/' + servletName + '/' + URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("+", "%20"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);
        if (file.isFile()) {
            // Without a local file no header is sent, so a server that has the asset sends it
            // whole.
            connection.setIfModifiedSince(file.lastModified());
        }
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return true;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File tmpFile = File.createTempFile("asset", null, tmpPath);
            InputStream in = connection.getInputStream();
            try {
                FileUtil.copy(in, tmpFile);
            } finally {
                IOUtils.closeQuietly(in);
            }
            // Giving the copy the server's time makes the next If-Modified-Since compare like with
            // like; HttpURLConnection returns 0 when no Last-Modified header came.
            tmpFile.setLastModified(connection.getLastModified());
            file.getParentFile().mkdirs();
            FileUtil.move(tmpFile, file);
            LOGGER.log(Level.INFO, "Replicated '" + path + "' from " + server);
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
