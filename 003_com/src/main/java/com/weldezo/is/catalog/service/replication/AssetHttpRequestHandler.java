package com.weldezo.is.catalog.service.replication;

import com.weldezo.is.util.FileUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.HttpRequestHandler;

/**
 * The servlet the asset replicators of the other servers pull assets from (AssetReplicatorThread): GET
 * /&lt;servlet&gt;/&lt;path&gt; answers the file at path under the root path with its time, or 304 when it is not newer
 * than If-Modified-Since, or 404.
 */
public class AssetHttpRequestHandler implements HttpRequestHandler {

    @NotNull
    private final File rootPath;

    public AssetHttpRequestHandler(@NotNull File rootPath) {
        this.rootPath = rootPath;
    }

    @Override
    public void handleRequest(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
        File file = request.getPathInfo() == null ? null : resolve(rootPath, request.getPathInfo());
        if (file == null || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // HTTP times are whole seconds
        if (file.lastModified() / 1000 <= request.getDateHeader("If-Modified-Since") / 1000) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        response.setDateHeader("Last-Modified", file.lastModified());
        response.setHeader("Content-Length", String.valueOf(file.length()));
        FileUtil.copy(file, response.getOutputStream());
    }

    /**
     * The file at path under root, null when path leads out of root.
     */
    @Nullable
    static File resolve(@NotNull File root, @NotNull String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        return file.toPath().startsWith(root.getCanonicalFile().toPath()) ? file : null;
    }
}
