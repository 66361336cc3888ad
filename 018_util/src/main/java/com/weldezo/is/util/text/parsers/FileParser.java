/*
 * Turns path strings into File objects resolved against a base directory given at construction.
 * The constructor keeps an absolute base and records its drive through drive(), or places a
 * relative base under "." instead. parse then returns absolute paths unchanged, gives rooted but
 * not absolute paths the base's drive, and joins every other path onto the base.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileParser implements Parser<File> {

    public static final File DRIVE_ROOT = new File("/");
    private static final FileParser DEFAULT = fileParser (new File(""));
    @NotNull
    private final File base;
    // drive of an absolute base, null when there is none
    @Nullable
    private final File baseDrive;

    /**
     * baseDrive stays null for a relative base, or when the absolute base's top ancestor is "/",
     * and parse then returns rooted paths as given.
     */
    private FileParser(@NotNull File base) {
        if (base.isAbsolute()) {
            this.base = base;
            this.baseDrive = drive(base);
        } else {
            this.base = new File(new File("."), base.getPath());
            this.baseDrive = null;
        }
    }

    @NotNull
    public static FileParser fileParser() {
        return DEFAULT;
    }

    @NotNull
    public static FileParser fileParser(@NotNull File base) {
        return new FileParser(base);
    }

    @Nullable
    public static File drive(@NotNull File file) {
        assert file.isAbsolute() : file;
        File parent = topParent(file);
        if (parent.equals(DRIVE_ROOT)) {
            return null;
        }
        return parent;
    }

    /**
     * Follows getParentFile until it returns null, so "/a/b" gives "/" and a file with no parent
     * gives the file itself.
     */
    @NotNull
    public static File topParent(@NotNull File file) {
        File parent = file;
        File result = file;
        while (parent != null) {
            result = parent;
            parent = parent.getParentFile();
        }
        return result;
    }

    /**
     * Example: with relative base "data", "x.txt" becomes ./data/x.txt; with base "/srv", "/etc/p"
     * is absolute and is returned unchanged.
     */
    @Override
    @NotNull
    public File parse(@NotNull String value) throws ParsingException {
        final File file = new File(value);
        if (file.isAbsolute()) {
            return file;
        } else if (topParent(file).equals(DRIVE_ROOT)) {
            return baseDrive == null ? file : new File(baseDrive, value);
        } else {
            return new File(base, value);
        }
    }

}
