package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.util.Digest;

import java.io.FileNotFoundException;
import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

/**
 * The version of a video of a media set.
 */
public final class MediaSetVideoPropsUtil {

    /**
     * The MD5 of the video's path, its record's modification time and its file's length (when the
     * file is there): it changes when the record or the file does.
     */
    @NotNull
    public static byte[] computeVersionKey(@NotNull ObjectRecord videoRecord, @NotNull String videoPath,
                                           @NotNull ResourceAccessor resourceAccessor) {
        final MessageDigest digest = Digest.createMessageDigest();
        Digest.updateDigest(digest, videoPath);
        Digest.updateDigest(digest, String.valueOf(videoRecord.getLastModified()));
        final String filePath = videoRecord.getImagePath();
        if (!videoRecord.isSubstitute() && filePath != null) {
            try {
                Digest.updateDigest(digest, String.valueOf(resourceAccessor.getResource(filePath).size()));
            } catch (FileNotFoundException e) {
                // a missing file versions by the record alone
            }
        }
        return digest.digest();
    }

    private MediaSetVideoPropsUtil() {
    }
}
