package com.weldezo.is.agm.util;

import com.weldezo.is.agm.server.FXGConfig;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.util.MimeTypeEnum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

public class FXGUtils {

    private FXGUtils() {
    }

    /**
     * Encodes a value of an image server URL's query; spaces become %20.
     */
    @NotNull
    public static String ISURLEncode(@NotNull String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%28", "(").replace("%29", ")").replace("%7B", "{").replace("%7D", "}").replace("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A file name made of the MD5 digest of the bytes.
     */
    @NotNull
    public static String createMD5Filename(@NotNull byte[] data) throws NoSuchAlgorithmException {
        return createMD5String(data);
    }

    /**
     * The MD5 digest of the bytes in lower-case hex.
     */
    @NotNull
    public static String createMD5String(@NotNull byte[] data) throws NoSuchAlgorithmException {
        return new String(Hex.encodeHex(MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * The MD5 digest of the parts, one after the other, in lower-case hex.
     */
    @NotNull
    public static String createMD5String(@NotNull Vector<byte[]> parts) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return new String(Hex.encodeHex(digest.digest()));
    }

    /**
     * The content type of an AGM server's answer: text for a failure or a save report, else by the
     * format (fmt=), where no format is a raster (PNG) for a render and an FXG document otherwise.
     */
    @NotNull
    public static MimeTypeEnum getMimeTypeExt(boolean render, @NotNull String format, int responseCode, boolean saveToFile) {
        if (responseCode != 200 || saveToFile) {
            return MimeTypeEnum.TEXT_PLAIN;
        }
        final String fmt = format.toLowerCase();
        if (fmt.equals("pdf")) {
            return MimeTypeEnum.APPLICATION_PDF;
        } else if (fmt.equals("swf")) {
            return MimeTypeEnum.APPLICATION_X_SHOCKWAVE_FLASH;
        } else if (fmt.equals("jpeg") || fmt.equals("jpg")) {
            return MimeTypeEnum.IMAGE_JPEG;
        } else if (fmt.equals("gif")) {
            return MimeTypeEnum.IMAGE_GIF;
        } else if (fmt.equals("tif") || fmt.equals("tiff")) {
            return MimeTypeEnum.IMAGE_TIFF;
        } else if (fmt.equals("png") || fmt.equals("png-alpha") || (fmt.isEmpty() && render)) {
            return MimeTypeEnum.IMAGE_PNG;
        }
        return MimeTypeEnum.TEXT_XML;
    }

    /**
     * The file of an FXG document's path: under the first of the FXG file folders (fxgFilesPath) that
     * holds it, else the path itself when it is absolute.
     */
    @NotNull
    public static File findFxgFile(@NotNull String path) throws FileNotFoundException {
        for (String folder : FXGConfig.config.getFxgFilesPaths()) {
            final File file = new File(folder.trim(), path);
            if (file.isFile()) {
                return file;
            }
        }
        final File file = new File(path);
        if (file.isAbsolute() && file.isFile()) {
            return file;
        }
        throw new FileNotFoundException("No FXG document " + path + " in " + FXGConfig.config.getFxgFilesPath());
    }

    /**
     * The FXG document of a catalog record, as its file holds it.
     */
    @NotNull
    public static String readFxg(@NotNull ObjectRecord record) throws IOException {
        final String path = record.getImagePath();
        if (path == null) {
            throw new FileNotFoundException("No FXG document for " + record.getName());
        }
        return FileUtils.readFileToString(findFxgFile(path), "UTF-8");
    }
}
