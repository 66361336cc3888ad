/*
 * Serves resources from files under one root folder. getResource checks that the file exists when
 * it is asked for and fails at once if it does not. The returned Resource then reads the file's
 * length and opens a new stream on every call.
 */
package com.weldezo.is.ps.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.jetbrains.annotations.NotNull;

/**
 * The static content files in a folder of this machine (the setting staticContent.rootDir).
 */
public class FileResourceAccessor implements ResourceAccessor {
    @NotNull
    private final File rootDir;

    public FileResourceAccessor(@NotNull String rootDir) {
        this.rootDir = new File(rootDir);
    }

    @NotNull
    @Override
    public Resource getResource(@NotNull String path) throws FileNotFoundException {
        // The path is resolved against rootDir.
        final File file = new File(rootDir, path);
        // isFile is false for missing paths and for directories, and both give an exception naming
        // the resolved path.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new Resource() {
            public long size() {
                return file.length();
            }

            @NotNull
            public InputStream getInput() {
                // Each call opens a new stream for the caller to close. A file removed after the
                // lookup surfaces here as an unchecked exception, because getInput declares none.
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
