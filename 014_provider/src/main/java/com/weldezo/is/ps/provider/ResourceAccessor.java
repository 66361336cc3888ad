package com.weldezo.is.ps.provider;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the files of static content (videos, documents) by their catalog path.
 */
public interface ResourceAccessor {

    /**
     * The file at the path, relative to the content's root folder.
     *
     * @throws FileNotFoundException if there is none
     */
    @NotNull
    Resource getResource(@NotNull String path) throws FileNotFoundException;

    interface Resource {
        long size();

        /**
         * A new stream of the content; the caller closes it.
         */
        @NotNull
        InputStream getInput();
    }
}
